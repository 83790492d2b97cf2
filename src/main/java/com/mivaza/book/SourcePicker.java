package com.mivaza.book;

import android.app.Activity;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mivaza.book.bean.Source360Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 换源对话框
 */
public class SourcePicker {

    public interface SourceSelectListener {
        void onSelected(String site, String sid);
    }

    public void show(Activity activity, final List<Source360Bean> sources, String currentSite, final SourceSelectListener listener) {
        List<String> names = new ArrayList<>();
        for (Source360Bean source : sources) {
            names.add(source.getName() + (source.getHost().equals(currentSite) ? " (当前)" : "") + "  " + source.getNewchapter());
        }
        new MaterialDialog.Builder(activity)
                .title("选择书源")
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        listener.onSelected(sources.get(position).getHost(), sources.get(position).getSid());
                    }
                })
                .show();
    }
}
