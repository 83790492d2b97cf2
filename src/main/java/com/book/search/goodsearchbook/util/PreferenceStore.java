/*
 * Stores app settings in one private SharedPreferences file through a lazily created singleton,
 * whose first caller's context opens the file. The server app info map is kept as a single JSON
 * string via Gson, and getBaseUrl and AppUtil.checkUpdate read from it. User info, boolean feature
 * and notification flags, and per-book reading time sit beside it as plain keys. Every setter uses
 * commit(), which writes synchronously on the calling thread.
 */
package com.book.search.goodsearchbook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.common.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class PreferenceStore {

    /**
     * Created on the first getInstance call and reused afterwards; later contexts passed in are
     * ignored.
     */
    private static PreferenceStore preferenceStore;

    private SharedPreferences preferences;

    public static PreferenceStore getInstance(Context context) {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(context);
        }
        return preferenceStore;
    }

    private PreferenceStore(Context context) {
        // Only the SharedPreferences is kept, not the context.
        this.preferences = context.getSharedPreferences("goodsearchbookconf", Context.MODE_PRIVATE);
    }


    /**
     * 保存配置json
     */
    public void setAppInfo(Map<String, Object> values) {
        Gson gson = new Gson();
        String json = gson.toJson(values);
        // commit() blocks until the value is written; its boolean result is ignored.
        preferences.edit().putString("appinfo", json).commit();

    }


    /**
     * 获取配置文件
     */
    public Map<String, Object> getAppInfo() {
        // The "{}" default gives an empty map rather than null when nothing is stored. With the
        // raw Map type Gson turns JSON numbers into Double, which is why checkUpdate casts
        // versionnum to double.
        String json = preferences.getString("appinfo", "{}");
        Gson gson = new Gson();
        Type type = new TypeToken<Map>() {
        }.getType();
        Map<String, Object> map = gson.fromJson(json, type);
        return map;
    }

    public void clearAppInfo() {
        // Resets to the same "{}" the getter defaults to, so later reads give an empty map and
        // getBaseUrl falls back.
        preferences.edit().putString("appinfo", "{}").commit();
    }

    public String getBaseUrl() {
        Map<String, Object> data = getAppInfo();
        Object o = data.get("baseurl");
        // Without a baseurl entry a fixed default address is returned.
        if (o == null) {
            return "http://app.novelhub.example/";
        } else {
            return o.toString();
        }
    }

    /**
     * 设置用户信息
     */
    public void setUserInfo(String values) {
        preferences.edit().putString("userinfo", values).commit();
    }

    /**
     * 获取用户信息
     */
    public String getUserInfo() {
        return preferences.getString("userinfo", "");
    }


    /**
     * 判断是否已经登录
     */
    public boolean isLoggedIn() {
        // Any non-empty stored user info counts as logged in; storing an empty string logs out.
        return !TextUtils.isEmpty(getUserInfo());
    }


    public boolean isShowEffect() {
        // Unset flags read as true, so effects and every notification switch are on until turned
        // off.
        return preferences.getBoolean("isshowtexiao", true);
    }

    public void setShowEffect(boolean isShowEffect) {
        preferences.edit().putBoolean("isshowtexiao", isShowEffect).commit();
    }

    /**
     * 是否 通知消息
     */
    public boolean isNotifyMsg() {
        return preferences.getBoolean("isnotifymsg", true);
    }

    public void setNotifyMsg(boolean isNotifyMsg) {
        preferences.edit().putBoolean("isnotifymsg", isNotifyMsg).commit();
    }

    /**
     * 是否 通知新书
     */
    public boolean isNotifyNewBook() {
        return preferences.getBoolean("isNotiFyNewBook", true);
    }

    public void setNotifyNewBook(boolean isNotify) {
        preferences.edit().putBoolean("isNotiFyNewBook", isNotify).commit();
    }

    /**
     * 是否 通知书架
     */
    public boolean isNotifyBookShelf() {
        return preferences.getBoolean("isNotiFyBookShelf", true);
    }

    public void setNotifyBookShelf(boolean isNotify) {
        preferences.edit().putBoolean("isNotiFyBookShelf", isNotify).commit();
    }

    /**
     * 是否 通知免费
     */
    public boolean isNotifyFreeBook() {
        return preferences.getBoolean("isNotiFyFreeBook", true);
    }

    public void setNotifyFreeBook(boolean isNotify) {
        preferences.edit().putBoolean("isNotiFyFreeBook", isNotify).commit();
    }

    public boolean isAutoCharge() {
        // Auto charge also defaults to on.
        return preferences.getBoolean("isAutoCharge", true);
    }

    public void setAutoCharge(boolean isAutoCharge) {
        preferences.edit().putBoolean("isAutoCharge", isAutoCharge).commit();
    }


    /**
     * 设置 注册id
     */
    public void setRegId(String regID) {
        preferences.edit().putString("regId", regID).commit();
    }

    /**
     * 是否有regid
     */
    public boolean hasRegId() {
        String regId = preferences.getString("regId", "");
        // An empty stored ID counts the same as none.
        return !TextUtils.isEmpty(regId);

    }

    /**
     * 获取首次打开
     */
    public boolean isFirstOpen() {
        return preferences.getBoolean("isfirstopen", true);
    }

    /**
     * 设置首次打开
     */
    public void setFirstOpen(boolean isFirstOpen) {
        preferences.edit().putBoolean("isfirstopen", isFirstOpen).commit();
    }


    public void setBookRead(String bookinfo) {
        preferences.edit().putString("bookread", bookinfo).commit();
    }

    public String getBookRead() {
        return preferences.getString("bookread", "");
    }

    public void addReadTime(String bookId, long addTime) {
        // Logs the old total and today's date before updating.
        AppLog.d("原阅读时长:" + getReadTime(bookId) + "day:" + FormatUtils.getToday() + "阅读时长:" + addTime);
        long oldTime = getReadTime(bookId);
        // Read time accumulates, e.g. 120 stored plus 30 gives 150; the key is the bookId itself,
        // in the same file as the other settings.
        long newTime = oldTime + addTime;
        preferences.edit().putLong(bookId, newTime).commit();
    }

    public long getReadTime(String bookId) {
        // A book with no stored time returns 0.
        return preferences.getLong(bookId, 0);
    }

    public boolean isFirstLogin() {
        // Reads true until setFirstLogin(false) is stored.
        return preferences.getBoolean("firstlogin", true);
    }

    public void setFirstLogin(boolean isFirstLogin) {
        preferences.edit().putBoolean("firstlogin", isFirstLogin).commit();
    }


}
