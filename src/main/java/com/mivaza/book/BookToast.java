package com.mivaza.book;

import android.content.Context;
import android.widget.Toast;

public class BookToast {
    public static void show(Context context, String message, boolean isLong) {
        Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
