/*
 * Broadcast receiver that ignores the received intent and calls the subclass's onFinish for every
 * broadcast delivered to it.
 */
package com.book.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到广播后关闭页面
 */
public abstract class FinishReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onFinish();
    }

    public abstract void onFinish();
}
