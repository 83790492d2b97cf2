/*
 * Chapter record from the server with getters only; BookConverter.toChapterEntries copies its five
 * fields into database chapter entries.
 */
package com.book.search.goodsearchbook.data.bean;

/**
 * 服务器返回的章节
 */
public class ChapterBean {
    private String bookid;
    private int index;
    private String title;
    private String url;
    /**
     * Copied into the database entry's size, where 0 marks a chapter that the downloader skips.
     */
    private int size;

    public String getBookid() {
        return bookid;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }
}
