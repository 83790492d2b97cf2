package com.mivaza.book;

import android.content.Context;

import com.mivaza.book.bean.RuleJson360Bean;

public class HostRules {

    /**
     * 该 host 的 XPath 正文规则, 没有时为 ""
     */
    public static String findRule(Context context, String host) {
        String rule = "";
        int pri = Integer.MIN_VALUE;
        for (RuleJson360Bean.HostsBean hostsBean : RuleManager.getHostRules(context, host)) {
            if (hostsBean.getPri() > pri && hostsBean.getXpath() != null) {
                pri = hostsBean.getPri();
                rule = hostsBean.getXpath();
            }
        }
        return rule;
    }
}
