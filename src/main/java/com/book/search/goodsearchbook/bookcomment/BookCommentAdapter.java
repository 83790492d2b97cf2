/*
 * Comment list adapter that inflates item_comment for each row and fills the user and content text
 * views from each bean.
 */
package com.book.search.goodsearchbook.bookcomment;

import android.content.Context;

import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.data.netbean.NetBookCommentBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class BookCommentAdapter extends BaseQuickAdapter<NetBookCommentBean, BaseViewHolder> {

    public BookCommentAdapter(Context context) {
        super(R.layout.item_comment);
    }

    @Override
    protected void convert(BaseViewHolder helper, NetBookCommentBean item) {
        // Both values are taken straight from the bean, with no formatting.
        helper.setText(R.id.tv_comment_user, item.getNickname())
                .setText(R.id.tv_comment_content, item.getContent());
    }
}
