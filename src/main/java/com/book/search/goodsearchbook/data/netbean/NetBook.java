/*
 * Book record as the server returns it, with read-only getters and no setters, so its fields can
 * only be filled reflectively, for example by Gson. Nested Category and Source objects hold the
 * category name and the source site's name and base URL.
 */
package com.book.search.goodsearchbook.data.netbean;

/**
 * 服务器返回的书籍信息
 */
public class NetBook {
    private String bookid;
    private String name;
    private String author;
    private String cover;
    private String brief;
    private String tags;
    private int finish;
    private int readnum;
    private int auth;
    /**
     * A long, so counts above the int range still fit.
     */
    private long words;
    private int bookratingstarnum;
    private String newestchaptertitle;
    /**
     * Kept as the raw string from the server, and nothing here parses it into a time.
     */
    private String newestchapterupdatetime;
    private Category category;
    private Source source;

    public String getBookid() {
        return bookid;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getCover() {
        return cover;
    }

    public String getBrief() {
        return brief;
    }

    public String getTags() {
        return tags;
    }

    public int getFinish() {
        return finish;
    }

    public int getReadnum() {
        return readnum;
    }

    public int getAuth() {
        return auth;
    }

    public long getWords() {
        return words;
    }

    public int getBookratingstarnum() {
        return bookratingstarnum;
    }

    public String getNewestchaptertitle() {
        return newestchaptertitle;
    }

    public String getNewestchapterupdatetime() {
        return newestchapterupdatetime;
    }

    public Category getCategory() {
        return category;
    }

    public Source getSource() {
        return source;
    }

    public static class Category {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * Its base URL feeds BookConverter.toDBBookEntry, which stores only the host of that URL as
     * the shelf entry's site.
     */
    public static class Source {
        private String name;
        private String baseurl;

        public String getName() {
            return name;
        }

        public String getBaseurl() {
            return baseurl;
        }
    }
}
