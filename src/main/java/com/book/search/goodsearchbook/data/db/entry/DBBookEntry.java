/*
 * Bookshelf book stored through LitePal and passed between components as a Parcelable. Parceling
 * writes the whole object, chapter list included, as one Gson JSON string, and CREATOR reads it
 * back the same way, so both sides depend on the fields staying Gson-compatible. The reading rule
 * is kept as two fields, ruleId and ruleContent, which are set together and read back as an
 * immutable Rule pair.
 */
package com.book.search.goodsearchbook.data.db.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架书籍, 以 Parcel 传给阅读页
 */
public class DBBookEntry extends DataSupport implements Parcelable {
    private String bookId;
    private String bookname;
    private String bookAuthor;
    private String cover;
    private String site;
    private String sid;
    private long bookAddTime;
    private long bookUpdateTime;
    private int booknowstatus;
    private int stateDownload;
    /**
     * 章节正文的 XPath 规则及其 id
     */
    private int ruleId;
    private String ruleContent;
    /**
     * Starts empty, so getChapters returns a list even before setChapters is called.
     */
    private List<DBChapterEntry> chapters = new ArrayList<>();

    public static final Creator<DBBookEntry> CREATOR = new Creator<DBBookEntry>() {
        @Override
        public DBBookEntry createFromParcel(Parcel in) {
            // Must read exactly the one string that writeToParcel wrote, or the parcel's data is
            // misread.
            return new Gson().fromJson(in.readString(), DBBookEntry.class);
        }

        @Override
        public DBBookEntry[] newArray(int size) {
            return new DBBookEntry[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setBookAddTime(long bookAddTime) {
        this.bookAddTime = bookAddTime;
    }

    public void setBookUpdateTime(long bookUpdateTime) {
        this.bookUpdateTime = bookUpdateTime;
    }

    public void setBooknowstatus(int booknowstatus) {
        this.booknowstatus = booknowstatus;
    }

    public int getStateDownload() {
        return stateDownload;
    }

    /**
     * Sets both parts in one call, so the id and the content always describe the same rule.
     */
    public void setRule(int ruleId, String ruleContent) {
        this.ruleId = ruleId;
        this.ruleContent = ruleContent;
    }

    /**
     * Builds a new Rule on each call, holding 0 and null when no rule was set. A later setRule
     * does not change a Rule already returned.
     */
    public Rule getRule() {
        return new Rule(ruleId, ruleContent);
    }

    public List<DBChapterEntry> getChapters() {
        return chapters;
    }

    public void setChapters(List<DBChapterEntry> chapters) {
        this.chapters = chapters;
    }

    public static class Rule {
        private final int ruleId;
        private final String ruleContent;

        /**
         * Package-private, so code outside this package gets a Rule only through getRule.
         */
        Rule(int ruleId, String ruleContent) {
            this.ruleId = ruleId;
            this.ruleContent = ruleContent;
        }

        public int getRuleId() {
            return ruleId;
        }

        public String getRuleContent() {
            return ruleContent;
        }
    }
}
