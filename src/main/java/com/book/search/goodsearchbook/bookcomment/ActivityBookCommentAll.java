/*
 * Screen listing all comments of the book named by the bookid intent extra, in a RecyclerView
 * built in code. The request result is converted into typed comment beans and handed to the
 * adapter, which replaces its data. A failure only shows a toast.
 */
package com.book.search.goodsearchbook.bookcomment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.book.search.goodsearchbook.base.BaseActivity;
import com.book.search.goodsearchbook.data.netbean.NetBookCommentBean;
import com.book.search.goodsearchbook.util.AppUtil;
import com.book.search.goodsearchbook.util.ToastUtil;
import com.book.search.goodsearchbook.util.api.ApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 书籍的全部评论
 */
public class ActivityBookCommentAll extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Final so the callback can give it data after the view is already on screen.
        final BookCommentAdapter adapter = new BookCommentAdapter(this);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        ApiClient.getInstance(this).getComments(getIntent().getStringExtra("bookid")).enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                if (AppUtil.isRequestSuccess(response.body())) {
                    // The body is already parsed into generic maps and lists, so result is turned
                    // back into JSON text and then parsed again into beans.
                    String json = new Gson().toJson(response.body().get("result"));
                    // The TypeToken subclass keeps the List element type that erasure would
                    // otherwise drop, so Gson builds NetBookCommentBean objects instead of maps.
                    adapter.setNewData(new Gson().<List<NetBookCommentBean>>fromJson(json, new TypeToken<List<NetBookCommentBean>>() {
                    }.getType()));
                }
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                ToastUtil.show(ActivityBookCommentAll.this, "获取评论失败");
            }
        });
    }
}
