/*
 * Shows two popups from an Activity. The first is a dimmed, cancellable tip shown from an anchor
 * view that reports the bean count a finished task earned. The second is a new-user gift dialog
 * whose positive button opens ActivityTask.
 */
package com.book.search.goodsearchbook.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.activity.ActivityTask;
import com.meetic.marypopup.MaryPopup;

public class PopupUtil {
    public static void showTaskSuccessTip(Activity context, int beanCount, View anchor) {
        // Inflated without a parent; the same view object is handed to the popup, so filling its
        // text after show() still updates what is displayed.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_view_tip, null);
        // 在锚点控件处弹出提示
        MaryPopup.with(context)
                .cancellable(true)
                .blackOverlayColor(Color.parseColor("#60000000"))
                .backgroundColor(Color.TRANSPARENT)
                .content(view)
                .e(true)
                .b(false)
                .c(false)
                .from(anchor)
                .show();
        TextView tvNumber = (TextView) view.findViewById(R.id.popview_tip_text);
        String textValue = context.getText(R.string.pop_task_success_tip).toString();
        // The string resource must hold one %s, which receives the count as text, e.g. 5 becomes
        // "5".
        textValue = String.format(textValue, beanCount + "");
        tvNumber.setText(textValue);
    }

    public static void showNewUserGift(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .customView(R.layout.popup_login_tip, false)
                .negativeText("给朕退下")
                .title("新手大礼包")
                .titleColorRes(R.color.app_theme_color)
                .titleGravity(GravityEnum.CENTER)
                .negativeColorRes(R.color.color_book_brief)
                .positiveColorRes(R.color.app_theme_color)
                .positiveText("朕去瞅瞅")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only the positive button has a callback; the negative button has no
                        // handler of its own.
                        IntentNavigator.startActivity(activity, ActivityTask.class);

                    }
                }).build().show();
    }
}
