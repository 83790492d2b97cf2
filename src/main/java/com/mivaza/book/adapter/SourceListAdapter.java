package com.mivaza.book.adapter;

import android.content.Context;

import com.book.search.xsp.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mivaza.book.bean.Source360Bean;

/**
 * 书源列表, 标出当前书源
 */
public class SourceListAdapter extends BaseQuickAdapter<Source360Bean, BaseViewHolder> {

    private String currentHost;

    public SourceListAdapter(Context context) {
        super(R.layout.item_source);
    }

    public void setCurrentHost(String host) {
        currentHost = host;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, Source360Bean item) {
        helper.setText(R.id.tv_source_name, item.getName() + (item.getHost().equals(currentHost) ? " (当前)" : ""))
                .setText(R.id.tv_source_chapter, item.getNewchapter());
    }
}
