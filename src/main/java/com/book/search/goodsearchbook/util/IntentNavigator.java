package com.book.search.goodsearchbook.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.Base64;

import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.mivaza.book.Reader360Activity;

public class IntentNavigator {

    public static void startActivity(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    /**
     * 打开书架中的书
     */
    public static void openBookById(Context context, String bookId) {
        Intent intent = new Intent(context, Reader360Activity.class);
        intent.putExtra("bookid", bookId);
        context.startActivity(intent);
    }

    /**
     * 打开不在书架的书: 书以 Base64 的 Parcel 存入配置
     */
    public static void openBookEntry(Context context, DBBookEntry bookEntry, int chapterIndex) {
        Parcel parcel = Parcel.obtain();
        bookEntry.writeToParcel(parcel, 0);
        PreferenceStore.getInstance(context).setBookRead(Base64.encodeToString(parcel.marshall(), Base64.DEFAULT));
        parcel.recycle();
        Intent intent = new Intent(context, Reader360Activity.class);
        intent.putExtra("currentChapterIndex", chapterIndex);
        context.startActivity(intent);
    }
}
