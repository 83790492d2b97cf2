/*
 * Drives the 360 book detail screen against the stubbed server. It covers loading the book, its
 * sources and every chapter page, off-sale and missing ids, and the collapsible source list. It
 * also covers result handling, switching source, reading with or without a parsing rule, caching
 * to the shelf, feedback, and the ways the screen closes. State inside the activity is read
 * through its private bookBean field.
 */
package com.mivaza.book;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.book.search.AppTestBase;
import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.data.db.entry.DBChapterEntry;
import com.book.search.goodsearchbook.setting.FeedBackActivity;
import com.book.search.stub.AppHost;
import com.book.search.xsp.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivaza.book.bean.Book360Bean;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class Book360DetailsActivityTest extends AppTestBase {

    /**
     * Passes the id as the bid extra. An empty id is used later to check that nothing is
     * requested.
     */
    private static Book360DetailsActivity open360(String bid) throws Exception {
        return open(Book360DetailsActivity.class, "bid", bid);
    }

    private static Book360Bean bean(Activity activity) {
        return ReflectionHelpers.getField(activity, "bookBean");
    }

    @Test
    public void loadsInfoSourcesAndEveryChapterPage() throws Exception {
        Book360DetailsActivity activity = open360("36001");
        String screen = screen(activity);
        // Each part must appear on screen: title, author, status, category, the source count, the
        // current source marked, the second source, and the newest chapter.
        for (String part : new String[]{"云中城", "作者:北辰", "状态:连载", "分类:奇幻", "共2条", "GBK书屋 (当前)", "无规则书站", "第120章"}) {
            assertTrue(part, screen.contains(part));
        }
        // All 120 chapters are merged into one list, so the last one sits at index 119.
        assertEquals(120, bean(activity).getChaptersList().size());
        assertEquals("第120章", bean(activity).getChaptersList().get(119).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingview).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_read).isEnabled());
    }

    @Test
    public void offSaleBookAndMissingBid() throws Exception {
        Activity activity = open360("36099");
        assertEquals("该书已被下架", AppHost.latestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingview).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_read).isEnabled());
        // Counts server requests so the next open can be shown to send none for an empty bid.
        int before = AppHost.server.requests.get();
        open360("");
        assertEquals(before, AppHost.server.requests.get());
    }

    @Test
    public void moreThanFiveSourcesToggle() throws Exception {
        Activity activity = open360("36002");
        RecyclerView list = activity.findViewById(R.id.recyclerview_sourcelist);
        // Only five of six sources show until the toggle is pressed. Each press swaps its label
        // and the visible count.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("展开查看全部", text(activity, R.id.book_details_all_sourcelist));
        click(activity, "book_details_all_sourcelist");
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("收起查看部分", text(activity, R.id.book_details_all_sourcelist));
        click(activity, "book_details_all_sourcelist");
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void resultBranches() throws Exception {
        Book360DetailsActivity activity = open360("36001");
        // A code 1 result with a non-200 status toasts the server's message.
        activity.onResult(1, JsonParser.parseString("{\"status\":404,\"msg\":\"书籍不存在\"}").getAsJsonObject());
        assertEquals("书籍不存在", AppHost.latestToast());
        // A code 2 result carrying an errno reports that the chapter list failed to load.
        activity.onResult(2, JsonParser.parseString("{\"errno\":3}").getAsJsonObject());
        assertEquals("加载章节列表失败,请重试!", AppHost.latestToast());
        // A 200 status with no book data still counts as a failed lookup.
        activity.onResult(1, JsonParser.parseString("{\"status\":200}").getAsJsonObject());
        assertEquals("全网加载失败,请换源或重试!", AppHost.latestToast());
        activity.finish();
        // Once the activity is finishing, a late result is ignored and the last toast stays.
        activity.onResult(1, JsonParser.parseString("{\"status\":404,\"msg\":\"迟到的结果\"}").getAsJsonObject());
        assertEquals("全网加载失败,请换源或重试!", AppHost.latestToast());
    }

    @Test
    public void sourceRowLoadsThatSource() throws Exception {
        Activity activity = open360("36001");
        // Clicking a source row makes it current and reloads its chapter list, here six chapters
        // with the sixth shown as newest.
        click(activity, "无规则书站");
        assertTrue(screen(activity).contains("无规则书站 (当前)"));
        assertEquals("www.norule.example", bean(activity).getSource().getHost());
        assertEquals(6, bean(activity).getChaptersList().size());
        assertEquals("第6章", text(activity, R.id.tv_chapter_newest));
    }

    @Test
    public void readWithRuleOpensTheReader() throws Exception {
        // The first source has a rule, so reading opens the reader at the first chapter.
        click(open360("36001"), "btn_read");
        Activity reader = AppHost.openNext();
        assertTrue(reader instanceof Reader360Activity);
        assertTrue(screen(reader).contains("云中城, 第1章."));
    }

    @Test
    public void readWithoutRuleOffersTheWebPage() throws Exception {
        Activity activity = open360("36001");
        click(activity, "无规则书站");
        // The source without a rule gets a prompt instead. One choice opens that source's page in
        // the web view; the other closes the prompt.
        click(activity, "btn_read");
        assertTrue(screen(AppHost.latestDialog().getWindow().getDecorView()).contains("提示"));
        click(activity, "原网页阅读");
        Activity web = AppHost.openNext();
        assertTrue(web instanceof FinestWebViewActivity);
        assertEquals("http://www.norule.example/360/36001/0.html", web.getIntent().getStringExtra("url"));
        click(activity, "btn_read");
        click(activity, "换源");
        assertNull(AppHost.latestDialog());
    }

    @Test
    public void readWithNoSourcesSaysSo() throws Exception {
        Activity activity = open360("36001");
        // With the source list emptied, reading stops with a toast.
        bean(activity).setSourcesList(new ArrayList<>());
        click(activity, "btn_read");
        assertEquals("暂无可用书源", AppHost.latestToast());
    }

    @Test
    public void shelfAndDownload() throws Exception {
        Activity activity = open360("36001");
        click(activity, "btn_downlaod");
        // Caching runs in the background, so settle lets it finish before the rows are checked.
        AppHost.settle();
        assertEquals("缓存完成", text(activity, R.id.btn_downlaod));
        assertEquals("已在书架", text(activity, R.id.btn_add_bookshelf));
        DBBookEntry entry = DataSupport.where("bookid = ?", "36001").findFirst(DBBookEntry.class);
        // The shelved row keeps the current source id and its rule, and each of the 120 chapter
        // rows has a saved file path.
        assertEquals("s1", entry.getSid());
        assertEquals(23, entry.getRule().getRuleId());
        assertEquals(120, DataSupport.where("bookid = ? and chaptersavepath is not null", "36001").count(DBChapterEntry.class));
        click(activity, "btn_add_bookshelf");
        assertEquals("已加入书架", AppHost.latestToast());
    }

    @Test
    public void feedbackBackAndBroadcast() throws Exception {
        Activity activity = open360("36001");
        click(activity, "layout_download");
        Activity feedback = AppHost.openNext();
        assertTrue(feedback instanceof FeedBackActivity);
        click(feedback, "btn_submit");
        assertEquals("反馈内容不能为空", AppHost.latestToast());
        ((EditText) feedback.findViewById(R.id.et_content)).setText("第3章乱码");
        click(feedback, "btn_submit");
        // The content is posted form-encoded as UTF-8 percent escapes, after which the feedback
        // screen closes.
        assertEquals("content=%E7%AC%AC3%E7%AB%A0%E4%B9%B1%E7%A0%81", posted("app/feedback"));
        assertTrue(feedback.isFinishing());
        // The add-to-shelf broadcast makes the detail screen close itself.
        activity.sendBroadcast(new android.content.Intent("com.qudu.searchbook.addbookshelf"));
        AppHost.settle();
        assertTrue(activity.isFinishing());
        Activity other = open360("36002");
        // The back icon also closes the screen.
        click(other, "iv_back");
        assertTrue(other.isFinishing());
    }
}
