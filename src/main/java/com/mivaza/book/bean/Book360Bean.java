package com.mivaza.book.bean;

import java.util.List;

public class Book360Bean {
    private String bookid;
    private String title;
    private String author;
    private String brief;
    private String cover;
    private String status;
    private String catrgory;
    private String token;
    private Source360Bean source;
    private List<Source360Bean> sourcesList;
    private List<Chapter360Bean> chaptersList;
    private int chapterCount;
    private Chapter360Bean newschapter;
    private String newschaptertime;

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCatrgory() {
        return catrgory;
    }

    public void setCatrgory(String catrgory) {
        this.catrgory = catrgory;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Source360Bean getSource() {
        return source;
    }

    public void setSource(Source360Bean source) {
        this.source = source;
    }

    public List<Source360Bean> getSourcesList() {
        return sourcesList;
    }

    public void setSourcesList(List<Source360Bean> sourcesList) {
        this.sourcesList = sourcesList;
    }

    public List<Chapter360Bean> getChaptersList() {
        return chaptersList;
    }

    public void setChaptersList(List<Chapter360Bean> chaptersList) {
        this.chaptersList = chaptersList;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public Chapter360Bean getNewschapter() {
        return newschapter;
    }

    public void setNewschapter(Chapter360Bean newschapter) {
        this.newschapter = newschapter;
    }

    public void setNewschaptertime(String newschaptertime) {
        this.newschaptertime = newschaptertime;
    }
}
