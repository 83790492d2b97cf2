/*
 * Feedback screen built on TextSubmitActivity that sends the trimmed text with ApiClient.feedback
 * and names itself in toasts.
 */
package com.book.search.goodsearchbook.setting;

import com.book.search.goodsearchbook.base.TextSubmitActivity;
import com.book.search.goodsearchbook.util.api.ApiClient;

import java.util.Map;

import retrofit2.Call;

/**
 * 意见反馈
 */
public class FeedBackActivity extends TextSubmitActivity {

    @Override
    protected String getName() {
        return "反馈";
    }

    @Override
    protected Call<Map> submit(String content) {
        return ApiClient.getInstance(this).feedback(content);
    }
}
