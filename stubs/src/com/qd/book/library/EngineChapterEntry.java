// Stand-in for the reader engine's chapter (not rebuilt): its name and the file it renders from.
package com.qd.book.library;

public class EngineChapterEntry {
    private String chapterName;
    private String chapterPath;

    public EngineChapterEntry(String chapterName, String chapterPath) {
        this.chapterName = chapterName;
        this.chapterPath = chapterPath;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getChapterPath() {
        return chapterPath;
    }

    public void setChapterPath(String chapterPath) {
        this.chapterPath = chapterPath;
    }
}
