package com.mivaza.book;

import android.content.Context;

import com.mivaza.book.bean.RuleJson360Bean;

public class HostRules {

    /**
     * 该 host 的 XPath 正文规则, 没有时为 ""
     */
    public static String findRule(Context context, String host) {
        RuleJson360Bean.HostsBean hostsBean = findHost(context, host);
        return hostsBean == null ? "" : hostsBean.getXpath();
    }

    /**
     * 该 host 有 XPath 规则的各项中优先级最高的一项, 没有时为 null
     */
    public static RuleJson360Bean.HostsBean findHost(Context context, String host) {
        RuleJson360Bean.HostsBean found = null;
        for (RuleJson360Bean.HostsBean hostsBean : RuleManager.getHostRules(context, host)) {
            if (hostsBean.getXpath() != null && (found == null || hostsBean.getPri() > found.getPri())) {
                found = hostsBean;
            }
        }
        return found;
    }
}
