package com.mivaza.book.bean;

import java.util.List;

/**
 * 360 转码规则: 每个 host 的正则规则, 及正文的 XPath 规则和它的 id
 */
public class RuleJson360Bean {
    private List<HostsBean> hosts;

    public List<HostsBean> getHosts() {
        return hosts;
    }

    public static class HostsBean {
        private String host;
        private int pri;
        private int ruleid;
        private String xpath;
        private List<RulesBean> rules;

        public String getHost() {
            return host;
        }

        public int getPri() {
            return pri;
        }

        public int getRuleid() {
            return ruleid;
        }

        public String getXpath() {
            return xpath;
        }

        public List<RulesBean> getRules() {
            return rules;
        }

        public static class RulesBean {
            private String name;
            private List<Object> params;

            public String getName() {
                return name;
            }

            public List<Object> getParams() {
                return params;
            }
        }
    }
}
