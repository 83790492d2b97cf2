package com.book.search.goodsearchbook.util.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.util.PreferenceStore;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiHelper {

    private static ApiClient client;

    public static String getServerUrl(Context context) {
        return PreferenceStore.getInstance(context).getBaseUrl() + "api";
    }

    /**
     * 秒
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * md5(appkey + time)
     */
    public static String getSign(Context context, String time) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((context.getString(R.string.APPKEY) + time).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized ApiClient getClient(Context context) {
        if (client == null) {
            final Handler main = new Handler(Looper.getMainLooper());
            client = new Retrofit.Builder()
                    .baseUrl(getServerUrl(context) + "/")
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            main.post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiClient.class);
        }
        return client;
    }
}
