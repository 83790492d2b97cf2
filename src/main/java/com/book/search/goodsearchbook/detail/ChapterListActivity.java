/*
 * Screen showing the chapter titles of the book named by the bookid extra. It asks getBookDetail
 * for the book, takes the chapters list from the result map and shows each title as a text row. A
 * failure only shows a toast.
 */
package com.book.search.goodsearchbook.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.book.search.goodsearchbook.base.BaseActivity;
import com.book.search.goodsearchbook.util.AppUtil;
import com.book.search.goodsearchbook.util.ToastUtil;
import com.book.search.goodsearchbook.util.api.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 章节目录, 书籍 id 为 bookid
 */
public class ChapterListActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView listView = new ListView(this);
        setContentView(listView);
        ApiClient.getInstance(this).getBookDetail(getIntent().getStringExtra("bookid"), "").enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                if (AppUtil.isRequestSuccess(response.body())) {
                    List<String> titles = new ArrayList<>();
                    // These raw casts need result to be a map whose chapters value is a list of
                    // maps; otherwise the callback throws a ClassCastException or a
                    // NullPointerException.
                    for (Object chapter : (List) ((Map) response.body().get("result")).get("chapters")) {
                        // String.valueOf turns a missing title into the row text "null".
                        titles.add(String.valueOf(((Map) chapter).get("title")));
                    }
                    listView.setAdapter(new ArrayAdapter<>(ChapterListActivity.this, android.R.layout.simple_list_item_1, titles));
                }
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                ToastUtil.show(ChapterListActivity.this, "获取目录失败");
            }
        });
    }
}
