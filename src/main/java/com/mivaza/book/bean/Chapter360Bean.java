package com.mivaza.book.bean;

public class Chapter360Bean {
    private String cid;
    private int index;
    private String title;
    private String url;
    private int vip;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }
}
