package com.book.search.goodsearchbook.util;

import android.content.Context;

import com.book.search.goodsearchbook.util.api.ApiClient;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 章节报错
 */
public class ErrorReporter {
    public static void report(final Context context, String bookName, String author, String chapterName, String site) {
        Map<String, String> error = new HashMap<>();
        error.put("bookname", bookName);
        error.put("author", author);
        error.put("chaptername", chapterName);
        error.put("site", site);
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), new Gson().toJson(error));
        ApiClient.getInstance(context).post("app/book/error", body).enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                ToastUtil.show(context, AppUtil.isRequestSuccess(response.body()) ? "报错成功,感谢反馈" : "报错失败");
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                ToastUtil.show(context, "报错失败");
            }
        });
    }
}
