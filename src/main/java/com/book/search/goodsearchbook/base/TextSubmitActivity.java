/*
 * Template for screens that send one piece of text to the server. Subclasses supply a display name
 * and a submit call. On a button tap the trimmed text is checked and the call returned by submit
 * is enqueued, and the name is reused in every toast. The screen closes only after a successful
 * response.
 */
package com.book.search.goodsearchbook.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.util.AppUtil;
import com.book.search.goodsearchbook.util.ToastUtil;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 输入一段文字并提交到服务器, 如评论, 反馈
 */
public abstract class TextSubmitActivity extends BaseActivity {

    /**
     * 如 "评论", 用于提示
     */
    protected abstract String getName();

    /**
     * Must return a call that has not been enqueued or executed yet, because the tap handler
     * enqueues it.
     */
    protected abstract Call<Map> submit(String content);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        final EditText etContent = findViewById(R.id.et_content);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so no request is sent for
                // it.
                String content = etContent.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.show(TextSubmitActivity.this, getName() + "内容不能为空");
                    return;
                }
                submit(content).enqueue(new Callback<Map>() {
                    @Override
                    public void onResponse(Call<Map> call, Response<Map> response) {
                        if (AppUtil.isRequestSuccess(response.body())) {
                            ToastUtil.show(TextSubmitActivity.this, getName() + "成功");
                            finish();
                        } else {
                            ToastUtil.show(TextSubmitActivity.this, getName() + "失败");
                        }
                    }

                    @Override
                    public void onFailure(Call<Map> call, Throwable t) {
                        ToastUtil.show(TextSubmitActivity.this, getName() + "失败");
                    }
                });
            }
        });
    }
}
