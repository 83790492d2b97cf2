package com.book.search.goodsearchbook.util.api;

import android.content.Context;

import com.book.search.goodsearchbook.ReaderApplication;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 应用服务器接口, 地址为 ApiHelper.getServerUrl
 */
public interface ApiClient {

    static ApiClient getInstance() {
        return getInstance(ReaderApplication.getInstance());
    }

    static ApiClient getInstance(Context context) {
        return ApiHelper.getClient(context);
    }

    static ApiClient getService(Context context) {
        return ApiHelper.getClient(context);
    }

    /**
     * 书籍信息和详情
     */
    @GET("app/book/info")
    Call<Map> getBookInfo(@Query("bookid") String bookId);

    @GET("app/book/detail")
    Call<Map> getBookDetail(@Query("bookid") String bookId, @Query("userid") String userId);

    /**
     * 360 书籍是否下架, body {"bid":...}; result 1 是已下架
     */
    @POST("app/book/check360")
    Call<JsonObject> getBookInfo(@Body RequestBody body);

    @FormUrlEncoded
    @POST("app/bookshelf/add")
    Call<Map> addShelfRecord(@Field("bookid") String bookId);

    @GET("app/config")
    Call<Map> getAppInfo();

    @GET("app/book/rules")
    Call<ResponseBody> getRuleJson();

    @GET("app/book/tag")
    Call<Map> getTagBooks(@Query("tag") String tag);

    @GET("app/comment/list")
    Call<Map> getComments(@Query("bookid") String bookId);

    @FormUrlEncoded
    @POST("app/comment/add")
    Call<Map> addComment(@Field("bookid") String bookId, @Field("content") String content);

    @GET("app/usercenter/tasks")
    Call<Map> getTasks();

    @FormUrlEncoded
    @POST("app/feedback")
    Call<Map> feedback(@Field("content") String content);

    /**
     * 任意地址, 如章节网页
     */
    @GET
    Call<ResponseBody> get(@Url String url);

    @POST
    Call<Map> post(@Url String path, @Body RequestBody body);
}
