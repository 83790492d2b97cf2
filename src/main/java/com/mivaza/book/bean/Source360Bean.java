package com.mivaza.book.bean;

public class Source360Bean {
    private String host;
    private String name;
    private String sid;
    private String newchapter;
    private String updatetime;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getNewchapter() {
        return newchapter;
    }

    public void setNewchapter(String newchapter) {
        this.newchapter = newchapter;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
