package com.book.search.goodsearchbook.bookcomment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.EditText;

import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.base.BaseActivity;
import com.book.search.goodsearchbook.util.AppUtil;
import com.book.search.goodsearchbook.util.ToastUtil;
import com.book.search.goodsearchbook.util.api.ApiClient;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 写评论
 */
public class ActivityBookComment extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        final EditText etContent = findViewById(R.id.et_content);
        findViewById(R.id.btn_submit).setOnClickListener(v -> {
            String content = etContent.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtil.show(this, "评论内容不能为空");
                return;
            }
            ApiClient.getInstance(this).addComment(getIntent().getStringExtra("bookid"), content).enqueue(new Callback<Map>() {
                @Override
                public void onResponse(Call<Map> call, Response<Map> response) {
                    if (AppUtil.isRequestSuccess(response.body())) {
                        ToastUtil.show(ActivityBookComment.this, "评论成功");
                        finish();
                    } else {
                        ToastUtil.show(ActivityBookComment.this, "评论失败");
                    }
                }

                @Override
                public void onFailure(Call<Map> call, Throwable t) {
                    ToastUtil.show(ActivityBookComment.this, "评论失败");
                }
            });
        });
    }
}
