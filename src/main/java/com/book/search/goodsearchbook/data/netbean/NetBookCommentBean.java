/*
 * Read-only comment record holding the author's nickname and the text, shown by
 * BookCommentAdapter.
 */
package com.book.search.goodsearchbook.data.netbean;

/**
 * 书籍评论
 */
public class NetBookCommentBean {
    private String nickname;
    private String content;

    public String getNickname() {
        return nickname;
    }

    public String getContent() {
        return content;
    }
}
