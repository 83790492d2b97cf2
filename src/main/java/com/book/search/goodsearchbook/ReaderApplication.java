/*
 * Application subclass that publishes itself through a static getter, initializes LitePal and
 * starts two asynchronous startup requests through ApiClient. The app-info result is saved to
 * PreferenceStore only when AppUtil.isRequestSuccess accepts the body. The rule JSON text goes to
 * BookHtmlUtil.saveRuleJson only on a successful HTTP status. A failure of either request is only
 * logged, and since both are enqueued, startup never waits on the network.
 */
package com.book.search.goodsearchbook;

import android.app.Application;

import com.book.search.goodsearchbook.util.AppUtil;
import com.book.search.goodsearchbook.util.BookHtmlUtil;
import com.book.search.goodsearchbook.util.PreferenceStore;
import com.book.search.goodsearchbook.util.api.ApiClient;
import com.common.log.AppLog;

import org.litepal.LitePal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReaderApplication extends Application {

    private static ReaderApplication instance;
    /**
     * 书籍状态, 如 1 = 已加入书架
     */
    private static final Map<String, Integer> bookStates = new HashMap<>();

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static ReaderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the requests below, so their callbacks and any later caller can reach the
        // application through getInstance.
        instance = this;
        LitePal.initialize(this);
        // 应用配置
        ApiClient.getInstance(this).getAppInfo().enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                if (AppUtil.isRequestSuccess(response.body())) {
                    // The result value is cast unchecked to a string-keyed map, so a result that
                    // is not a map throws ClassCastException in this callback.
                    PreferenceStore.getInstance(ReaderApplication.this).setAppInfo((Map<String, Object>) response.body().get("result"));
                }
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                AppLog.log(t);
            }
        });
        // 360 转码规则
        ApiClient.getInstance(this).getRuleJson().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx status is silently ignored, and an IOException from reading the
                    // body text is logged.
                    if (response.isSuccessful()) {
                        BookHtmlUtil.saveRuleJson(ReaderApplication.this, response.body().string());
                    }
                } catch (IOException e) {
                    AppLog.log(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppLog.log(t);
            }
        });
    }

    /**
     * Overwrites any earlier state stored for the same book id.
     */
    public static void setBookState(String bookId, int state) {
        bookStates.put(bookId, state);
    }
}
