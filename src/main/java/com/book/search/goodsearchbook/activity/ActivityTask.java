/*
 * Screen showing the server's task list as plain text rows in a ListView built in code. The list
 * stays empty until getTasks answers with a body that AppUtil.isRequestSuccess accepts, and a
 * network failure shows a toast instead.
 */
package com.book.search.goodsearchbook.activity;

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
 * 任务列表
 */
public class ActivityTask extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the callback below can fill it once the request returns.
        final ListView listView = new ListView(this);
        setContentView(listView);
        ApiClient.getInstance(this).getTasks().enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                if (AppUtil.isRequestSuccess(response.body())) {
                    List<String> tasks = new ArrayList<>();
                    for (Map task : (List<Map>) response.body().get("result")) {
                        // Each row is the title, two spaces and a plus sign before the reward
                        // truncated to an int; e.g. title "Read" with reward 5.0 gives "Read  +5".
                        tasks.add(task.get("title") + "  +" + ((Number) task.get("reward")).intValue());
                    }
                    listView.setAdapter(new ArrayAdapter<>(ActivityTask.this, android.R.layout.simple_list_item_1, tasks));
                }
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                ToastUtil.show(ActivityTask.this, "获取任务失败");
            }
        });
    }
}
