/*
 * Grid adapter for recommended books that shows each book's name. A click listener registered at
 * construction opens the detail screen for the tapped book.
 */
package com.book.search.goodsearchbook.bookstore.topic;

import android.content.Context;
import android.view.View;

import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.data.netbean.NetBook;
import com.book.search.goodsearchbook.detail.BookDetailActivity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 推荐书籍, 点击打开详情
 */
public class TopicGridAdapter extends BaseQuickAdapter<NetBook, BaseViewHolder> {

    public TopicGridAdapter(final Context context) {
        super(R.layout.item_book_grid);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position indexes the adapter's current data, so it follows any list set
                // later through setData.
                BookDetailActivity.launch(context, getData().get(position).getBookid(), true);
            }
        });
    }

    /**
     * Replaces the whole list rather than appending to it.
     */
    public void setData(List<NetBook> books) {
        setNewData(books);
    }

    @Override
    protected void convert(BaseViewHolder helper, NetBook item) {
        helper.setText(R.id.tv_book_name, item.getName());
    }
}
