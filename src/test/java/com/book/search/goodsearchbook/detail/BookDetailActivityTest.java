package com.book.search.goodsearchbook.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.book.search.AppTestBase;
import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.bookcomment.ActivityBookComment;
import com.book.search.goodsearchbook.bookcomment.ActivityBookCommentAll;
import com.book.search.goodsearchbook.bookstore.tag.TagBookListActivity;
import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.data.db.entry.DBChapterEntry;
import com.book.search.stub.AppHost;
import com.mivaza.book.Reader360Activity;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import at.blogc.android.views.ExpandableTextView;
import me.gujun.android.taggroup.TagGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookDetailActivityTest extends AppTestBase {

    private static Activity launch(String bookId) throws Exception {
        BookDetailActivity.launch(caller(), bookId, true);
        return AppHost.openNext();
    }

    @Test
    public void opensByIdAndShowsBookTagsAndComments() throws Exception {
        String screen = screen(launch("1001"));
        for (String part : new String[]{"山海行记", "作者:青岚", "状态:连载中", "在读人数:1520人", "玄幻\n冒险\n热血", "8分",
                "35.6万字", "授权方:", "第四章 空章", "7条评论", "书友甲", "[全部评论] enabled", "长街夜话", "[开始阅读] enabled"}) {
            assertTrue(part, screen.contains(part));
        }
    }

    @Test
    public void bookWithoutTagsRatingOrCommentsShowsSourceAndEmptyView() throws Exception {
        Activity activity = launch("1003");
        assertEquals(View.GONE, activity.findViewById(R.id.tagGroup).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_ratingBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_details_none_comment_view).getVisibility());
        assertEquals("0条评论", text(activity, R.id.book_comment_nums_tv));
        assertEquals("来源:", text(activity, R.id.book_details_bottom_more_info_source_title));
        assertEquals("http://www.gbkbook.example/", text(activity, R.id.tv_source));
    }

    @Test
    public void unknownBookKeepsActionsDisabled() throws Exception {
        Activity activity = launch("9999");
        assertFalse(activity.findViewById(R.id.btn_read).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingview).getVisibility());
        click(activity, "book_details_none_comment_view");
        assertNull(AppHost.openNext());
    }

    @Test
    public void opensFromBookinfoExtraThenFetchesDetail() throws Exception {
        String json = "{\"bookid\":\"1002\",\"name\":\"长街夜话\",\"author\":\"白石\",\"finish\":1,\"tags\":\"都市\","
                + "\"newestchapterupdatetime\":\"x\",\"category\":{\"name\":\"都市\"},\"source\":{\"baseurl\":\"http://www.utf8book.example/\"}}";
        Activity activity = AppHost.open(BookDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookDetailActivity.class).putExtra("bookinfo", json));
        assertEquals("状态:已完结", text(activity, R.id.tv_status));
        assertEquals("1条评论", text(activity, R.id.book_comment_nums_tv));
        assertTrue(activity.findViewById(R.id.btn_read).isEnabled());
    }

    @Test
    public void readOpensTheReaderOnChapterOne() throws Exception {
        click(launch("1001"), "btn_read");
        Activity reader = AppHost.openNext();
        assertTrue(reader instanceof Reader360Activity);
        assertTrue(screen(reader).contains("天刚亮, 林舟背起行囊出了村口."));
        assertFalse(screen(reader).contains("广告"));
    }

    @Test
    public void addToShelfSavesBookAndChaptersOnce() throws Exception {
        Activity activity = launch("1002");
        click(activity, "btn_add_bookshelf");
        assertEquals(1, DataSupport.where("bookid = ?", "1002").count(DBBookEntry.class));
        assertEquals(2, DataSupport.where("bookid = ?", "1002").count(DBChapterEntry.class));
        assertEquals("已在书架", text(activity, R.id.btn_add_bookshelf));
        assertFalse(activity.findViewById(R.id.btn_add_bookshelf).isEnabled());
        assertEquals("bookid=1002", posted("app/bookshelf/add"));
        click(activity, "btn_add_bookshelf");
        assertEquals("已加入书架", AppHost.latestToast());
        click(activity, "btn_read");
        assertEquals("1002", AppHost.openNext().getIntent().getStringExtra("bookid"));
    }

    @Test
    public void downloadCachesEveryChapterWithHostRules() throws Exception {
        Activity activity = launch("1001");
        click(activity, "btn_downlaod");
        AppHost.settle();
        assertEquals("缓存完成", text(activity, R.id.btn_downlaod));
        assertEquals(3, DataSupport.where("bookid = ?", "1001").findFirst(DBBookEntry.class).getStateDownload());
        List<DBChapterEntry> chapters = DataSupport.where("bookid = ?", "1001").order("chapterindex").find(DBChapterEntry.class);
        String page = new String(Files.readAllBytes(new File(chapters.get(1).getChapterSavePath()).toPath()), "UTF-8");
        assertTrue(page.contains("大河宽阔, 渡船只有一条."));
        assertFalse(page.contains("广告") || page.contains("首页") || page.contains("script"));
    }

    @Test
    public void downloadErrorReenablesTheButton() throws Exception {
        Activity activity = launch("1003");
        click(activity, "btn_downlaod");
        AppHost.settle();
        assertEquals("缓存出错", text(activity, R.id.btn_downlaod));
        assertTrue(activity.findViewById(R.id.btn_downlaod).isEnabled());
        // The retry goes to the service already bound: Android connects a bound connection once.
        int binds = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        int requests = AppHost.server.requests.get();
        click(activity, "btn_downlaod");
        AppHost.settle();
        assertEquals(binds, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(AppHost.server.requests.get() > requests);
        assertEquals("缓存出错", text(activity, R.id.btn_downlaod));
    }

    @Test
    public void storedBookGetsOnlyNewChaptersAppended() throws Exception {
        new DBChapterEntry("1001", 0, "第一章 离家", "u0", 1).save();
        new DBChapterEntry("1001", 1, "第二章 渡河", "u1", 1).save();
        launch("1001");
        List<DBChapterEntry> chapters = DataSupport.where("bookid = ?", "1001").order("chapterindex").find(DBChapterEntry.class);
        assertEquals(4, chapters.size());
        assertEquals("第三章 入山", chapters.get(2).getChapterName());
        launch("1002");
        assertEquals(0, DataSupport.where("bookid = ?", "1002").count(DBChapterEntry.class));
    }

    @Test
    public void chapterRowTagAndRecommendationOpenTheirScreens() throws Exception {
        Activity activity = launch("1001");
        click(activity, "layout_chapter");
        assertTrue(screen(AppHost.openNext()).contains("第三章 入山"));
        ((TagGroup) activity.findViewById(R.id.tagGroup)).getChildAt(2).performClick();
        Activity tagList = AppHost.openNext();
        assertTrue(tagList instanceof TagBookListActivity);
        assertEquals("山海行记  青岚", screen(tagList));
        click(tagList, "山海行记");
        assertEquals("山海行记", text(AppHost.openNext(), R.id.tv_bookname));
        click(activity, "星港来信");
        assertEquals("星港来信", text(AppHost.openNext(), R.id.tv_bookname));
    }

    @Test
    public void allCommentsAndPostingAComment() throws Exception {
        click(launch("1001"), "book_details_all_comment");
        Activity all = AppHost.openNext();
        assertTrue(all instanceof ActivityBookCommentAll);
        assertEquals(7, ((android.support.v7.widget.RecyclerView) ((android.view.ViewGroup) all.findViewById(android.R.id.content))
                .getChildAt(0)).getAdapter().getItemCount());
        click(launch("1003"), "book_details_none_comment_view");
        Activity write = AppHost.openNext();
        assertTrue(write instanceof ActivityBookComment);
        click(write, "btn_submit");
        assertEquals("评论内容不能为空", AppHost.latestToast());
        ((android.widget.EditText) write.findViewById(R.id.et_content)).setText("信写得真好");
        click(write, "btn_submit");
        assertTrue(write.isFinishing());
        assertTrue(screen(launch("1003")).contains("1条评论\n读者\n信写得真好"));
    }

    @Test
    public void briefFinishAndBroadcast() throws Exception {
        Activity activity = launch("1001");
        ExpandableTextView brief = activity.findViewById(R.id.tv_brief);
        click(activity, "tv_brief");
        assertTrue(brief.isExpanded());
        click(activity, "finish_btn");
        assertTrue(activity.isFinishing());
        Activity other = launch("1002");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.qudu.searchbook.addbookshelf"));
        AppHost.settle();
        assertTrue(other.isFinishing());
    }
}
