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

    /** Dismisses the dialog. */
    public void b() {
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

        public Builder a(String text) {
            title.setText(text);
            return this;
        }

        public Builder b(String text) {
            content.setText(text);
            return this;
        }

        public Builder c(String text) {
            positive.setText(text);
            return this;
        }

        public Builder d(String text) {
            negative.setText(text);
            return this;
        }

        /** Background colour resource of the positive button. */
        public Builder a(int colorRes) {
            positive.setBackgroundColor(context.getResources().getColor(colorRes));
            return this;
        }

        /** Text colour resource of the positive button. */
        public Builder b(int colorRes) {
            positive.setTextColor(context.getResources().getColor(colorRes));
            return this;
        }

        /** Text colour of the negative button. */
        public Builder c(int color) {
            negative.setTextColor(color);
            return this;
        }

        public Builder a(ButtonCallback callback) {
            positive.setOnClickListener(v -> callback.onClick(bottomDialog));
            return this;
        }

        public Builder b(ButtonCallback callback) {
            negative.setOnClickListener(v -> callback.onClick(bottomDialog));
            return this;
        }

        /** Builds and shows the dialog. */
        public BottomDialog b() {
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
