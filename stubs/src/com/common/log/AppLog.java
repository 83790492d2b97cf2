// Stand-in for the maker's logging library: writes to Android's log.
package com.common.log;

import android.util.Log;

public class AppLog {
    public static void d(String message) {
        Log.d("AppLog", message);
    }

    public static void log(Object message) {
        Log.d("AppLog", String.valueOf(message));
    }
}
