/*
 * Static helpers shared across the app: reading the status of a parsed response map, mapping a
 * book status code to a label, comparing cached app info against the installed version to offer an
 * update, giving TabLayout tabs equal width through reflection, and building the time/sign/appkey
 * bundle for signed requests. checkUpdate reads what PreferenceStore has cached.
 * setTabIndicatorPadding converts dips through getDisplayMetrics, so it needs an Activity context.
 */
package com.book.search.goodsearchbook.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.util.api.ApiHelper;
import com.qudu.commlibrary.util.CommToast;

import java.lang.reflect.Field;
import java.util.Map;

public class AppUtil {


    /**
     * 请求是否成功
     */
    public static boolean isRequestSuccess(Map data) {
        // The status value must be a Double, the type Gson gives JSON numbers in an untyped map. A
        // null map returns false, while a map without status unboxes null and throws
        // NullPointerException.
        return data != null && ((Double) data.get("status") == 200);
    }

    /**
     * 获取状态文本
     */
    public static String getStatusText(int status) {
        // Only 0 yields the ongoing label; every other code, negatives included, yields the
        // completed label.
        String statusText;
        if (status == 0) {
            statusText = "连载中";
        } else {
            statusText = "已完结";
        }
        return statusText;
    }

    /**
     * 检查更新
     */
    public static void checkUpdate(Context context, boolean isHint) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        // getAppInfo returns an empty map when nothing is cached, so a missing versionnum falls
        // through to the up-to-date branch.
        final Map<String, Object> data = preferenceStore.getAppInfo();
        Object oVersion = data.get("versionnum");
        // versionnum is read as a double and compared with the installed version code, e.g. 12.0
        // against 11 shows the upgrade dialog.
        if (oVersion != null && (double) oVersion > VersionUtil.getVersionCode(context)) {
            new MaterialDialog.Builder(context)
                    .title("检测到新版本 v" + data.get("version"))
                    .content(String.valueOf(data.get("brief")))
                    .titleColorRes(R.color.color_book_title)
                    .positiveColorRes(R.color.color_book_title)
                    .positiveText("升级")
                    .negativeColorRes(R.color.color_book_brief)
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            String downLoadUrl = ApiHelper.getServerUrl(context);
                            // Drops everything from the last '/' on, so "a/b/c" becomes "a/b"
                            // before apkpath is appended; a server URL with no '/' makes
                            // substring(0, -1) throw.
                            downLoadUrl = downLoadUrl.substring(0, downLoadUrl.lastIndexOf('/'));
                            String apkpathval = String.valueOf(data.get("apkpath"));
                            // The composed download address is only shown in a toast; nothing is
                            // downloaded here.
                            CommToast.show(context, downLoadUrl + apkpathval);
                        }
                    }).show();

        } else if (!isHint) {
            new MaterialDialog.Builder(context)
                    .title("提示")
                    .content("已经是最新版本")
                    .titleColorRes(R.color.color_book_title)
                    .positiveColorRes(R.color.color_book_title)
                    .positiveText("确定")
                    .show();

        }
    }

    /**
     * 设置tabLayout 指示宽度
     */
    public static void setTabIndicatorPadding(Context context, TabLayout tabs, int leftDip, int rightDip) {
        Class<?> tabLayout = TabLayout.class;
        Field tabStrip = null;
        try {
            // mTabStrip is a private field of the support TabLayout that holds the tab views; if
            // the library lacks it, the method logs and leaves the tabs unchanged.
            tabStrip = tabLayout.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        }

        tabStrip.setAccessible(true);
        LinearLayout llTab = null;
        try {
            llTab = (LinearLayout) tabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Dips become pixels by density with truncation, e.g. 10 dip at density 2.75 gives 27 px.
        int left = (int) (getDisplayMetrics(context).density * leftDip);
        int right = (int) (getDisplayMetrics(context).density * rightDip);
        for (int i = 0; i < llTab.getChildCount(); i++) {
            View child = llTab.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 gives every tab an equal share of the strip, and the margins
            // shrink each tab and the indicator drawn under it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }

    /**
     * The context is cast to Activity, so an application or service context throws
     * ClassCastException.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * 签名获取 appkey 时间
     *
     * @return bundle
     */
    @NonNull
    public static Bundle buildSignBundle(Context context) {
        Bundle bundle = new Bundle();
        // One timestamp is used both for the time field and as input to getSign, so the sent time
        // and the signature agree.
        String time = ApiHelper.getTimestamp();
        bundle.putString("time", time);
        bundle.putString("sign", ApiHelper.getSign(context, time));
        bundle.putString("appkey", context.getString(R.string.APPKEY));
        return bundle;
    }

    public static String[] splitWords(String keyword) {
        // Trims, returns an empty array for blank input, and otherwise splits on whitespace runs,
        // e.g. "  red  fox " gives ["red", "fox"]; a null keyword throws NullPointerException.
        return TextUtils.isEmpty(keyword.trim()) ? new String[0] : keyword.trim().split("\\s+");
    }


}
