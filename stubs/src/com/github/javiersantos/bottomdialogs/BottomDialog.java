// Stand-in for the BottomDialogs library (not served): a dialog at the bottom of the screen with a
// title, a text and two buttons, built with the builder calls this app makes.
package com.github.javiersantos.bottomdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomDialog {

    public interface ButtonCallback {
        void onClick(BottomDialog dialog);
    }

    private Dialog dialog;

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private final TextView title, content;
        private final Button positive, negative;
        private final BottomDialog bottomDialog = new BottomDialog();

        public Builder(Context context) {
            this.context = context;
            title = new TextView(context);
            content = new TextView(context);
            positive = new Button(context);
            negative = new Button(context);
        }

        public Builder setTitle(String text) {
            title.setText(text);
            return this;
        }

        public Builder setContent(String text) {
            content.setText(text);
            return this;
        }

        public Builder setPositiveText(String text) {
            positive.setText(text);
            return this;
        }

        public Builder setNegativeText(String text) {
            negative.setText(text);
            return this;
        }

        public Builder setPositiveBackgroundColorResource(int colorRes) {
            positive.setBackgroundColor(context.getResources().getColor(colorRes));
            return this;
        }

        public Builder setPositiveTextColorResource(int colorRes) {
            positive.setTextColor(context.getResources().getColor(colorRes));
            return this;
        }

        public Builder setNegativeTextColor(int color) {
            negative.setTextColor(color);
            return this;
        }

        public Builder onPositive(ButtonCallback callback) {
            // Only calls the callback and leaves the dialog open, unlike BottomDialogs, which by
            // default also dismisses it after a button's callback; the negative button below works
            // the same way.
            positive.setOnClickListener(v -> callback.onClick(bottomDialog));
            return this;
        }

        public Builder onNegative(ButtonCallback callback) {
            negative.setOnClickListener(v -> callback.onClick(bottomDialog));
            return this;
        }

        /** Builds and shows the dialog. */
        public BottomDialog show() {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(title);
            layout.addView(content);
            layout.addView(positive);
            layout.addView(negative);
            bottomDialog.dialog = new Dialog(context);
            bottomDialog.dialog.setContentView(layout);
            bottomDialog.dialog.getWindow().setGravity(Gravity.BOTTOM);
            bottomDialog.dialog.show();
            return bottomDialog;
        }
    }
}
