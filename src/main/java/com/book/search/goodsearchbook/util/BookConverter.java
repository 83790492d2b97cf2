/*
 * Static converters between the app's book models. Server beans and 360 beans become database
 * entries, and database entries become reading-engine books. The database conversions also pick
 * the chapter-text rule by host through HostRules. toEngineBook briefly switches LitePal to the
 * engine's database to read a saved reading position, then switches back to the app database.
 */
package com.book.search.goodsearchbook.util;

import android.net.Uri;

import com.book.search.goodsearchbook.ReaderApplication;
import com.book.search.goodsearchbook.data.bean.ChapterBean;
import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.data.db.entry.DBChapterEntry;
import com.book.search.goodsearchbook.data.netbean.NetBook;
import com.mivaza.book.HostRules;
import com.mivaza.book.bean.Book360Bean;
import com.mivaza.book.bean.Chapter360Bean;
import com.mivaza.book.bean.RuleJson360Bean;
import com.qd.book.library.EngineChapterEntry;
import com.qd.book.library.EngineEBookEntry;

import org.cocos2dx.cpp.EReaderActivity;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

public class BookConverter {

    /**
     * Produces one entry per bean in the same order, with save paths left null.
     */
    public static List<DBChapterEntry> toChapterEntries(List<ChapterBean> chapters) {
        List<DBChapterEntry> entries = new ArrayList<>();
        for (ChapterBean chapter : chapters) {
            entries.add(new DBChapterEntry(chapter.getBookid(), chapter.getIndex(), chapter.getTitle(), chapter.getUrl(), chapter.getSize()));
        }
        return entries;
    }

    public static DBBookEntry toDBBookEntry(NetBook book) {
        DBBookEntry entry = new DBBookEntry();
        entry.setBookId(book.getBookid());
        entry.setBookname(book.getName());
        entry.setBookAuthor(book.getAuthor());
        entry.setCover(book.getCover());
        entry.setSite(Uri.parse(book.getSource().getBaseurl()).getHost());
        setRule(entry, entry.getSite());
        return entry;
    }

    public static DBBookEntry toDbEntry(Book360Bean book) {
        DBBookEntry entry = new DBBookEntry();
        entry.setBookId(book.getBookid());
        entry.setBookname(book.getTitle());
        entry.setBookAuthor(book.getAuthor());
        entry.setCover(book.getCover());
        entry.setSite(book.getSource().getHost());
        entry.setSid(book.getSource().getSid());
        entry.setChapters(toOnlineChapters(book.getBookid(), book.getChaptersList()));
        // The rule host comes from the first chapter URL, not from the source host, so the chapter
        // list must have at least one entry or get(0) throws.
        setRule(entry, Uri.parse(book.getChaptersList().get(0).getUrl()).getHost());
        return entry;
    }

    /**
     * 章节正文规则: HostRules 为该 host 选出的规则
     */
    private static void setRule(DBBookEntry entry, String host) {
        RuleJson360Bean.HostsBean hostsBean = HostRules.findHost(ReaderApplication.getInstance(), host);
        // When no host matches, the rule stays unset, and getRule then reports id 0 and null
        // content.
        if (hostsBean != null) {
            entry.setRule(hostsBean.getRuleid(), hostsBean.getXpath());
        }
    }

    public static List<DBChapterEntry> toOnlineChapters(String bookId, List<Chapter360Bean> chapters) {
        List<DBChapterEntry> entries = new ArrayList<>();
        for (int i = 0; i < chapters.size(); i++) {
            // Indexes are list positions counted from 0, and size 1 keeps DownloadBookService from
            // skipping these chapters as empty.
            entries.add(new DBChapterEntry(bookId, i, chapters.get(i).getTitle(), chapters.get(i).getUrl(), 1));
        }
        return entries;
    }

    /**
     * 阅读引擎的书, 从引擎数据库中保存的阅读位置继续
     */
    public static EngineEBookEntry toEngineBook(DBBookEntry entry, boolean isLocal) {
        EngineEBookEntry book = new EngineEBookEntry();
        book.setBookid(entry.getBookId());
        book.setBookname(entry.getBookname());
        book.setChapters(toEngineChapters(entry.getChapters()));
        // Order matters here: the query below runs against the engine database, and LitePal.use
        // must follow it so that later queries reach the app database again.
        EReaderActivity.switchDB();
        EngineEBookEntry saved = DataSupport.where("bookid = ?", entry.getBookId()).findFirst(EngineEBookEntry.class);
        LitePal.use(LitePalDB.fromDefault("goodsearchbook_db"));
        // A saved position beyond the current chapter list is ignored; e.g. saved index 120 with
        // 100 chapters leaves the position unset.
        if (saved != null && saved.getCurrentChapterIndex() < book.getChapters().size()) {
            book.setCurrentChapterIndex(saved.getCurrentChapterIndex());
            book.setCurrentCharOffset(saved.getCurrentCharOffset());
        }
        return book;
    }

    public static List<EngineChapterEntry> toEngineChapters(List<DBChapterEntry> chapters) {
        List<EngineChapterEntry> engineChapters = new ArrayList<>();
        for (DBChapterEntry chapter : chapters) {
            // A chapter that has not been downloaded passes a null save path to the engine.
            engineChapters.add(new EngineChapterEntry(chapter.getChapterName(), chapter.getChapterSavePath()));
        }
        return engineChapters;
    }
}
