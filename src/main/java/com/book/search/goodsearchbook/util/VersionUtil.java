package com.book.search.goodsearchbook.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {
    /**
     * 清单中的 versionCode
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
