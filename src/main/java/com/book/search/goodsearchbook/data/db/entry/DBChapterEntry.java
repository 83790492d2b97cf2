/*
 * Database row for one chapter of a bookshelf book, identified by book id and chapter index. The
 * save path is set once the chapter file is written and stays null until then.
 */
package com.book.search.goodsearchbook.data.db.entry;

import org.litepal.crud.DataSupport;

/**
 * 书架书籍的章节
 */
public class DBChapterEntry extends DataSupport {
    private String bookId;
    private int chapterIndex;
    private String chapterName;
    private String chapterUrl;
    /**
     * 0 是空章节, 不请求网络
     */
    private int size;
    private String chapterSavePath;

    /**
     * No-argument constructor for instances created reflectively, as LitePal does when it loads
     * rows.
     */
    public DBChapterEntry() {
    }

    /**
     * Leaves chapterSavePath null, to be filled in later.
     */
    public DBChapterEntry(String bookId, int chapterIndex, String chapterName, String chapterUrl, int size) {
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
        this.chapterName = chapterName;
        this.chapterUrl = chapterUrl;
        this.size = size;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public int getSize() {
        return size;
    }

    public String getChapterSavePath() {
        return chapterSavePath;
    }

    public void setChapterSavePath(String chapterSavePath) {
        this.chapterSavePath = chapterSavePath;
    }
}
