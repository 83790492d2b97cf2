/*
 * Exercises the app utilities and the preference store against the stubbed app host. It covers the
 * update check and its dialogs, tab margins, the request signature, small parsing helpers, the
 * task popups, and values that must still be there after the host is reset. Dialogs and toasts are
 * read back through AppHost, and visible text through the test base's screen helper.
 */
package com.book.search.goodsearchbook.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;

import com.book.search.AppTestBase;
import com.book.search.goodsearchbook.activity.ActivityTask;
import com.book.search.stub.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilTest extends AppTestBase {

    /**
     * Formats the digest as hex padded to 32 digits, so a hash with leading zero bytes still
     * matches a 32-character sign.
     */
    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Renders the text of the most recent dialog's window.
     */
    private static String dialog() {
        return screen(AppHost.latestDialog().getWindow().getDecorView());
    }

    @Test
    public void checkUpdateOffersTheNewVersionFromTheServerSettings() throws Exception {
        Activity activity = caller();
        // The server settings offer a newer version, so a dialog shows its version and notes.
        // Pressing the upgrade button toasts the download link.
        AppUtil.checkUpdate(activity, true);
        assertTrue(dialog().contains("检测到新版本 v1.1.0\n新增书源切换, 修复缓存问题"));
        click(activity, "升级");
        assertEquals("http://app.novelhub.example/apk/goodsearchbook-1.1.0.apk", AppHost.latestToast());
    }

    @Test
    public void checkUpdateWhenUpToDate() throws Exception {
        Activity activity = caller();
        // With the stored app info cleared there is no newer version. A true flag shows nothing,
        // while a false flag shows the up-to-date dialog.
        PreferenceStore.getInstance(activity).clearAppInfo();
        AppUtil.checkUpdate(activity, true);
        assertNull(AppHost.latestDialog());
        AppUtil.checkUpdate(activity, false);
        assertTrue(dialog().contains("已经是最新版本"));
    }

    @Test
    public void tabIndicatorPaddingSetsEachTabsMargins() throws Exception {
        Activity activity = Robolectric.setupActivity(com.book.search.goodsearchbook.base.BaseActivity.class);
        TabLayout tabs = new TabLayout(activity) {
            // A subclass: mTabStrip is declared on TabLayout itself.
        };
        tabs.addTab(tabs.newTab().setText("书架"));
        tabs.addTab(tabs.newTab().setText("书城"));
        AppUtil.setTabIndicatorPadding(activity, tabs, 10, 20);
        // mTabStrip is private, so it is read by reflection to reach each tab view's layout
        // params.
        Field strip = TabLayout.class.getDeclaredField("mTabStrip");
        strip.setAccessible(true);
        float density = activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < 2; i++) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((LinearLayout) strip.get(tabs)).getChildAt(i).getLayoutParams();
            // Margins are given in dp and converted as density times dp, cut to an int. At density
            // 1.5, 10 and 20 would become 15 and 30.
            assertEquals((int) (density * 10), params.leftMargin);
            assertEquals((int) (density * 20), params.rightMargin);
        }
    }

    @Test
    public void signBundleAndSmallRules() throws Exception {
        Bundle bundle = AppUtil.buildSignBundle(RuntimeEnvironment.getApplication());
        assertEquals("goodsearchbook-android", bundle.getString("appkey"));
        // The sign is the MD5 of the app key followed by the time value placed in the same bundle.
        assertEquals(md5("goodsearchbook-android" + bundle.getString("time")), bundle.getString("sign"));
        Map<String, Object> data = new HashMap<>();
        // Status is a Double, the form a JSON number takes when parsed into a map. 200 counts as
        // success; 404 and a null map do not.
        data.put("status", 200.0);
        assertTrue(AppUtil.isRequestSuccess(data));
        data.put("status", 404.0);
        assertFalse(AppUtil.isRequestSuccess(data));
        assertFalse(AppUtil.isRequestSuccess(null));
        assertEquals("连载中", AppUtil.getStatusText(0));
        assertEquals("已完结", AppUtil.getStatusText(1));
        // Leading, trailing and repeated spaces are dropped. A string of only spaces gives an
        // empty array.
        assertArrayEquals(new String[]{"玄幻", "冒险"}, AppUtil.splitWords(" 玄幻  冒险 "));
        assertEquals(0, AppUtil.splitWords("  ").length);
    }

    @Test
    public void popups() throws Exception {
        Activity activity = caller();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        PopupUtil.showTaskSuccessTip(activity, 10, anchor);
        // The task tip is shown over the anchor in the activity's own view tree, not as a dialog.
        assertTrue(screen(activity).contains("任务完成, 获得10书豆"));
        PopupUtil.showNewUserGift(activity);
        assertTrue(dialog().contains("新手大礼包"));
        // The gift dialog's button opens the task screen, which lists the daily check-in reward.
        click(activity, "朕去瞅瞅");
        Activity tasks = AppHost.openNext();
        assertTrue(tasks instanceof ActivityTask);
        assertTrue(screen(tasks).contains("每日签到  +10"));
    }

    @Test
    public void preferencesPersistAcrossInstances() throws Exception {
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("http://app.novelhub.example/", store.getBaseUrl());
        Map<String, Object> info = new HashMap<>();
        info.put("baseurl", "http://other.example/");
        store.setAppInfo(info);
        store.setAutoCharge(false);
        assertFalse(store.isLoggedIn());
        store.setUserInfo("{\"uid\":1}");
        store.addReadTime("1001", 30);
        store.addReadTime("1001", 45);
        // After the host is reset, the store is fetched again and must still return every value
        // set above.
        AppHost.setUp();
        store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("http://other.example/", store.getBaseUrl());
        assertFalse(store.isAutoCharge());
        assertTrue(store.isLoggedIn());
        // Read times add up per book id: 30 + 45 = 75.
        assertEquals(75, store.getReadTime("1001"));
        store.clearAppInfo();
        assertTrue(store.getAppInfo().isEmpty());
    }
}
