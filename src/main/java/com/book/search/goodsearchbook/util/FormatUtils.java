package com.book.search.goodsearchbook.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {

    /**
     * 毫秒时间戳 → yyyy-MM-dd HH:mm
     */
    public static String formatTimestamp(String millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(millis)));
    }

    /**
     * 字数, 万以上如 12.3万字
     */
    public static String formatWordCount(long words) {
        return words >= 10000 ? String.format(Locale.CHINA, "%.1f万字", words / 10000.0) : words + "字";
    }

    public static String getToday() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
