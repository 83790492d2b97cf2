/*
 * Screen listing the books that carry one tag, started through launch with that tag as an extra.
 * The tag becomes the window title and the query for getTagBooks. Once the result is accepted,
 * each book appears as a name-and-author row, and tapping a row opens BookDetailActivity for that
 * book. A failure only shows a toast.
 */
package com.book.search.goodsearchbook.bookstore.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.book.search.goodsearchbook.base.BaseActivity;
import com.book.search.goodsearchbook.detail.BookDetailActivity;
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
 * 带某标签的书籍
 */
public class TagBookListActivity extends BaseActivity {

    /**
     * Puts the tag under the tag extra, which onCreate reads for both the title and the query.
     */
    public static void launch(Context context, String tag) {
        Intent intent = new Intent(context, TagBookListActivity.class);
        intent.putExtra("tag", tag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView listView = new ListView(this);
        setContentView(listView);
        setTitle(getIntent().getStringExtra("tag"));
        ApiClient.getInstance(this).getTagBooks(getIntent().getStringExtra("tag")).enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                if (AppUtil.isRequestSuccess(response.body())) {
                    // Kept final so the click listener reads the same list the rows were built
                    // from, and row positions match list indexes because names is filled in the
                    // same order.
                    final List<Map> books = (List<Map>) response.body().get("result");
                    List<String> names = new ArrayList<>();
                    for (Map book : books) {
                        // String concatenation turns a missing field into "null"; e.g. name "A"
                        // and author "B" give "A  B".
                        names.add(book.get("name") + "  " + book.get("author"));
                    }
                    listView.setAdapter(new ArrayAdapter<>(TagBookListActivity.this, android.R.layout.simple_list_item_1, names));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The bookid value must be a String in the map, otherwise the cast
                            // throws.
                            BookDetailActivity.launch(TagBookListActivity.this, (String) books.get(position).get("bookid"), true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                ToastUtil.show(TagBookListActivity.this, "获取书籍失败");
            }
        });
    }
}
