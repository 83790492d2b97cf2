// Stand-in for the maker's common library toast: a plain short Toast.
package com.qudu.commlibrary.util;

import android.content.Context;
import android.widget.Toast;

public class CommToast {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
