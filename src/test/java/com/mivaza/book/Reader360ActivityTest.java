/*
 * Drives the 360 reader through its entry paths: from an app book's detail screen, by book id and
 * chapter, and from the 360 detail screen for source switching. It checks chapter loading,
 * preloading and saved chapter files, failure and retry dialogs, and menu actions. It also checks
 * source switching for shelved and unshelved books, the exit prompt, saving the read position in
 * the engine's own database, and chapter turning with its read-over post. Private reader state is
 * read through the bookEntry and switchingSource fields.
 */
package com.mivaza.book;

import android.app.Activity;
import android.content.Intent;

import com.book.search.AppTestBase;
import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.data.db.entry.DBChapterEntry;
import com.book.search.goodsearchbook.detail.BookDetailActivity;
import com.book.search.stub.AppHost;
import com.qd.book.library.EngineEBookEntry;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.cocos2dx.cpp.EReaderActivity;
import org.junit.Test;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class Reader360ActivityTest extends AppTestBase {

    /** Opens the detail screen of an app book, optionally shelves it, and presses read. */
    private static Reader360Activity read(String bookId, boolean shelf) throws Exception {
        BookDetailActivity.launch(caller(), bookId, true);
        Activity detail = AppHost.openNext();
        if (shelf) {
            click(detail, "btn_add_bookshelf");
        }
        click(detail, "btn_read");
        return (Reader360Activity) AppHost.openNext();
    }

    /**
     * Starts the reader directly with bookid and currentChapterIndex extras, the way a shelved
     * book is opened.
     */
    private static Reader360Activity openById(String bookId, int chapter) throws Exception {
        return AppHost.open(Reader360Activity.class, new Intent(RuntimeEnvironment.getApplication(), Reader360Activity.class)
                .putExtra("bookid", bookId).putExtra("currentChapterIndex", chapter));
    }

    private static DBBookEntry entry(Activity reader) {
        return ReflectionHelpers.getField(reader, "bookEntry");
    }

    private static String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void shelfBookOpensByIdAtTheGivenChapter() throws Exception {
        // The book is shelved and the first reader closed, so the id-based open finds its rows.
        read("1001", true).finish();
        Reader360Activity reader = openById("1001", 2);
        assertTrue(screen(reader).contains("山路崎岖, 云雾很浓."));
        // The entry holds all four chapters, and the chapter just shown has a saved file path in
        // its database row.
        assertEquals(4, entry(reader).getChapters().size());
        assertEquals("第四章 空章", entry(reader).getChapters().get(3).getChapterName());
        assertNotNull(DataSupport.where("bookid = ? and chapterindex = 2", "1001").findFirst(DBChapterEntry.class).getChapterSavePath());
    }

    @Test
    public void noBookShowsTheDialogWhoseOkCloses() throws Exception {
        // An empty id leaves no book to read. A dialog says so, and its OK button closes the
        // reader.
        Reader360Activity reader = openById("", 0);
        assertTrue(screen(AppHost.latestDialog().getWindow().getDecorView()).contains("请正确初始化阅读书籍"));
        click(reader, "确定");
        assertTrue(reader.isFinishing());
    }

    @Test
    public void nextChapterIsPreloadedWithTheXPathRule() throws Exception {
        Reader360Activity reader = read("1002", false);
        assertTrue(screen(reader).contains("老街的灯一盏盏亮起."));
        // Showing chapter 0 also fetches chapter 1 and saves it after applying the host's XPath,
        // which strips the page's navigation text.
        String preloaded = file(entry(reader).getChapters().get(1).getChapterSavePath());
        assertTrue(preloaded.contains("雨下了一整夜."));
        assertFalse(preloaded.contains("首页"));
        // A page whose header names no charset is detected; a page the server fails is skipped.
        assertTrue(file(entry(read("1001", false)).getChapters().get(1).getChapterSavePath()).contains("大河宽阔, 渡船只有一条."));
        read("1003", true).finish();
        assertTrue(screen(openById("1003", 1)).contains("飞船偏离了航线."));
    }

    @Test
    public void emptyChapterIsWrittenAsItsTitle() throws Exception {
        read("1001", true).finish();
        String screen = screen(openById("1001", 3));
        // Chapter 3 has no content, so its file holds only the title heading. The reader shows
        // that title rather than a loading state.
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book/1001/3.html").getPath();
        assertTrue(file(path).contains("<h4>第四章 空章</h4>"));
        assertTrue(screen.contains("第四章 空章"));
        assertFalse(screen.contains("正在加载"));
    }

    @Test
    public void failedChapterOffersRetry() throws Exception {
        read("1003", true).finish();
        Reader360Activity reader = openById("1003", 2);
        assertTrue(screen(AppHost.latestDialog().getWindow().getDecorView()).contains("网络请求失败,请重试或者选择换源"));
        // Retry sends exactly one more request. That request fails again, so a dialog is still
        // showing afterwards.
        int before = AppHost.server.requests.get();
        click(reader, "重试");
        assertEquals(before + 1, AppHost.server.requests.get());
        assertNotNull(AppHost.latestDialog());
    }

    @Test
    public void menusShowUrlOriginalPageAndReportErrors() throws Exception {
        Reader360Activity reader = read("1001", false);
        click(reader, "e_reader_menu");
        // The menu shows the current chapter's source URL, and the original-page item opens that
        // same URL in the web view.
        assertTrue(screen(reader).contains("http://www.gbkbook.example/book/1001/0.html"));
        click(reader, "e_reader_view_tv_orgin_website");
        Activity web = AppHost.openNext();
        assertTrue(web instanceof FinestWebViewActivity);
        assertEquals("http://www.gbkbook.example/book/1001/0.html", web.getIntent().getStringExtra("url"));
        click(reader, "e_reader_view_tv_error");
        // The error report carries the book name, author, chapter name and site host, and a toast
        // thanks the user.
        String report = posted("app/book/error");
        for (String part : new String[]{"山海行记", "青岚", "第一章 离家", "www.gbkbook.example"}) {
            assertTrue(part, report.contains(part));
        }
        assertEquals("报错成功,感谢反馈", AppHost.latestToast());
    }

    /**
     * Reads book 36001 from its 360 detail page. It then opens the reader's source menu, picks the
     * source without a rule and confirms.
     */
    private static Reader360Activity switchSource(boolean shelf) throws Exception {
        Activity detail = open(Book360DetailsActivity.class, "bid", "36001");
        if (shelf) {
            click(detail, "btn_add_bookshelf");
        }
        click(detail, "btn_read");
        Reader360Activity reader = (Reader360Activity) AppHost.openNext();
        click(reader, "e_reader_view_source");
        click(reader, "无规则书站");
        click(reader, "确定");
        return reader;
    }

    @Test
    public void switchingSourceOfABookNotOnTheShelf() throws Exception {
        Reader360Activity reader = switchSource(false);
        assertEquals("切换书源成功", AppHost.latestToast());
        // An unshelved book switches in memory: the entry takes the new source id and its six
        // chapters.
        assertEquals("s2", entry(reader).getSid());
        assertEquals(6, entry(reader).getChapters().size());
        assertTrue(screen(reader).contains("无规则书站"));
    }

    @Test
    public void switchingSourceOfAShelfBookRewritesItsRows() throws Exception {
        Reader360Activity reader = switchSource(true);
        // For a shelved book the database rewrite runs in the background. After settle, the book
        // row has the new source and site, the chapter rows are replaced by the new six, and the
        // switching flag is clear.
        AppHost.settle();
        DBBookEntry row = DataSupport.where("bookid = ?", "36001").findFirst(DBBookEntry.class);
        assertEquals("s2", row.getSid());
        assertEquals("www.norule.example", row.getSite());
        List<DBChapterEntry> chapters = DataSupport.where("bookid = ?", "36001").find(DBChapterEntry.class);
        assertEquals(6, chapters.size());
        assertTrue(chapters.get(0).getChapterUrl().startsWith("http://www.norule.example/"));
        assertFalse((Boolean) ReflectionHelpers.getField(reader, "switchingSource"));
    }

    @Test
    public void exitAsksToShelveABookNotOnTheShelf() throws Exception {
        List<Intent> broadcasts = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Reader360Activity reader = read("1002", false);
        // While a switch is running, back is refused with a toast.
        ReflectionHelpers.setField(reader, "switchingSource", true);
        reader.onBackPressed();
        assertEquals("正在切换书源，请稍等", AppHost.latestToast());
        ReflectionHelpers.setField(reader, "switchingSource", false);
        reader.onBackPressed();
        // Choosing to shelve saves the book with its two chapters, sends the add-to-shelf
        // broadcast and closes the reader.
        click(reader, "放入书架");
        assertTrue(reader.isFinishing());
        assertEquals(2, DataSupport.where("bookid = ?", "1002").count(DBChapterEntry.class));
        assertEquals("com.qudu.searchbook.addbookshelf", broadcasts.get(broadcasts.size() - 1).getAction());
        Reader360Activity other = read("1003", false);
        other.onBackPressed();
        // Declining closes the reader without creating a book row.
        click(other, "就不放");
        assertTrue(other.isFinishing());
        assertFalse(DataSupport.isExist(DBBookEntry.class, "bookid = ?", "1003"));
        Reader360Activity shelved = openById("1002", 0);
        // A book already on the shelf closes on back with no prompt.
        shelved.onBackPressed();
        assertTrue(shelved.isFinishing());
    }

    @Test
    public void positionIsSavedInTheEngineDatabaseAndResumed() throws Exception {
        read("1001", true).finish();
        // A controller is kept so pause can be driven by hand, and pausing is what stores the
        // position.
        ActivityController<Reader360Activity> controller = Robolectric.buildActivity(Reader360Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Reader360Activity.class).putExtra("bookid", "1001").putExtra("currentChapterIndex", 2)).setup();
        AppHost.settle();
        controller.pause().resume();
        controller.pause();
        assertTrue(DataSupport.isExist(DBBookEntry.class, "bookid = ?", "1001"));
        // The position is kept in the engine database. switchDB selects it for this lookup, and
        // LitePal is pointed back at the app database so the following reads use the app tables
        // again.
        EReaderActivity.switchDB();
        EngineEBookEntry saved = DataSupport.where("bookid = ?", "1001").findFirst(EngineEBookEntry.class);
        LitePal.use(LitePalDB.fromDefault("goodsearchbook_db"));
        assertEquals(2, saved.getCurrentChapterIndex());
        // Opening with index 0 still resumes at the saved chapter 2.
        assertTrue(screen(openById("1001", 0)).contains("山路崎岖, 云雾很浓."));
    }

    @Test
    public void turningChaptersShowsEachAndPastTheLastReadsOver() throws Exception {
        Reader360Activity reader = read("1002", true);
        // Counts posts so that turning between chapters can be shown to post nothing.
        int posts = AppHost.server.posted.size();
        // Prev on the first chapter stays on it.
        click(reader, "e_reader_prev");
        assertTrue(screen(reader).contains("老街的灯一盏盏亮起."));
        click(reader, "e_reader_next");
        assertTrue(screen(reader).contains("雨下了一整夜."));
        assertFalse(screen(reader).contains("老街的灯一盏盏亮起."));
        click(reader, "e_reader_prev");
        assertTrue(screen(reader).contains("老街的灯一盏盏亮起."));
        assertEquals(posts, AppHost.server.posted.size());
        click(reader, "e_reader_next");
        // Book 1002 has two chapters. The first next returns to chapter 1; the second goes past
        // the last and posts a read-over for the book.
        click(reader, "e_reader_next");
        assertEquals("{\"bookid\":\"1002\"}", posted("app/usercenter/readover"));
    }

    @Test
    public void autoChargeSwitchPostsItsState() throws Exception {
        Reader360Activity reader = read("1001", true);
        click(reader, "e_reader_menu");
        // Each press flips auto charge and posts the new state: 1, then 0.
        click(reader, "e_reader_auto_charge");
        assertEquals("{\"bookid\":\"1001\",\"status\":1}", posted("app/usercenter/autocharge"));
        click(reader, "e_reader_auto_charge");
        assertEquals("{\"bookid\":\"1001\",\"status\":0}", posted("app/usercenter/autocharge"));
    }
}
