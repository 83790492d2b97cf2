package com.mivaza.book;

import android.content.Context;

import com.google.gson.Gson;
import com.mivaza.book.bean.RuleJson360Bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * 读取 BookHtmlUtil.saveRuleJson 缓存的 360 转码规则
 */
public class RuleManager {

    /**
     * 该 host 的全部规则, 无缓存或无规则时为空
     */
    public static ArrayList<RuleJson360Bean.HostsBean> getHostRules(Context context, String host) {
        ArrayList<RuleJson360Bean.HostsBean> list = new ArrayList<>();
        File file = new File(context.getCacheDir() + File.separator + "rulejson", "book360rule.json");
        try {
            RuleJson360Bean rules;
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                rules = new Gson().fromJson(reader, RuleJson360Bean.class);
            } finally {
                reader.close();
            }
            for (RuleJson360Bean.HostsBean hostsBean : rules.getHosts()) {
                if (hostsBean.getHost().equals(host)) {
                    list.add(hostsBean);
                }
            }
        } catch (IOException | RuntimeException e) {
            return list;
        }
        return list;
    }
}
