package com.mivaza.book;

import android.content.Context;
import android.net.Uri;

import com.book.search.goodsearchbook.util.api.ApiClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 360 书籍接口. 结果依次交给 BookInfoCallback: 1 书籍信息, 3 书源列表, 2 章节(第一页)
 */
public class BookInfoApi {

    public interface BookInfoCallback {
        void onResult(int modelType, JsonObject responseBody);
    }

    public static final String API = "http://api.reader.m.so.com/mbook/index.php?m=mbook&c=index&src=sohome";

    private final Context context;
    private final String url;
    private final BookInfoCallback callback;
    private Call<ResponseBody> call;
    private boolean cancelled;

    public BookInfoApi(Context context, String url, BookInfoCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    public BookInfoApi(Context context, BookInfoCallback callback) {
        this(context, null, callback);
    }

    public static String chaptersUrl(String bookId, String site, String sid, int start, int num) {
        return API + "&a=chapters&bid=" + bookId + "&site=" + Uri.encode(site) + "&sid=" + Uri.encode(sid)
                + "&start=" + start + "&num=" + num;
    }

    /**
     * 默认书源的书籍信息, 书源列表, 章节
     */
    public void load() {
        String bookId = Uri.parse(url).getQueryParameter("bid");
        run(0, url, API + "&a=sourcelist&bid=" + bookId, chaptersUrl(bookId, "", "", 0, BookChaptersLoader.PAGE_SIZE));
    }

    public void loadSource(String bookId, String site, String sid) {
        request(bookId, site, sid);
    }

    /**
     * 指定书源的书籍信息, 书源列表, 章节
     */
    public void request(String bookId, String site, String sid) {
        run(0, API + "&a=detail&bid=" + bookId + "&site=" + Uri.encode(site) + "&sid=" + Uri.encode(sid),
                API + "&a=sourcelist&bid=" + bookId, chaptersUrl(bookId, site, sid, 0, BookChaptersLoader.PAGE_SIZE));
    }

    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    private void run(final int step, final String... urls) {
        final int[] types = {1, 3, 2};
        if (step >= urls.length || cancelled) {
            return;
        }
        call = ApiClient.getInstance(context).get(urls[step]);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    callback.onResult(types[step], JsonParser.parseString(response.body().string()).getAsJsonObject());
                    run(step + 1, urls);
                } catch (Exception e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!cancelled) {
                    JsonObject failure = new JsonObject();
                    failure.addProperty("status", 500);
                    failure.addProperty("errno", -1);
                    failure.addProperty("msg", "网络请求失败");
                    callback.onResult(types[step], failure);
                }
            }
        });
    }
}
