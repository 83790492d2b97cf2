/*
 * Comment-writing screen that reuses TextSubmitActivity's input and toast handling and posts the
 * text with ApiClient.addComment.
 */
package com.book.search.goodsearchbook.bookcomment;

import com.book.search.goodsearchbook.base.TextSubmitActivity;
import com.book.search.goodsearchbook.util.api.ApiClient;

import java.util.Map;

import retrofit2.Call;

/**
 * 写评论, 书籍 id 为 bookid
 */
public class ActivityBookComment extends TextSubmitActivity {

    @Override
    protected String getName() {
        return "评论";
    }

    @Override
    protected Call<Map> submit(String content) {
        // The book id is read from the intent on each submit, and a missing extra passes null.
        return ApiClient.getInstance(this).addComment(getIntent().getStringExtra("bookid"), content);
    }
}
