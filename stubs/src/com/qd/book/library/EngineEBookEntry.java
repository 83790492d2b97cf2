// Stand-in for the reader engine's book (not rebuilt): the reading position is stored in the
// engine's own database; the chapters are kept in memory.
package com.qd.book.library;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

public class EngineEBookEntry extends DataSupport {
    private String bookid;
    private String bookname;
    private int currentChapterIndex;
    private int currentNodeIndex;
    private int currentCharOffset;
    private transient List<EngineChapterEntry> chapters = new ArrayList<>();

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public int getCurrentChapterIndex() {
        return currentChapterIndex;
    }

    public void setCurrentChapterIndex(int currentChapterIndex) {
        this.currentChapterIndex = currentChapterIndex;
    }

    public int getCurrentCharOffset() {
        return currentCharOffset;
    }

    public void setCurrentNodeIndex(int currentNodeIndex) {
        this.currentNodeIndex = currentNodeIndex;
    }

    public void setCurrentCharOffset(int currentCharOffset) {
        this.currentCharOffset = currentCharOffset;
    }

    public List<EngineChapterEntry> getChapters() {
        return chapters;
    }

    public void setChapters(List<EngineChapterEntry> chapters) {
        this.chapters = chapters;
    }
}
