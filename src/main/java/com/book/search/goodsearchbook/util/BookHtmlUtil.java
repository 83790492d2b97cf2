/*
 * Cleans scraped chapter HTML and stores chapters and rule data as local files. extractText
 * selects content with an XPath rule via Xsoup. applyHostRules sorts the rule sets RuleManager
 * returns for a host by priority and passes the top one to applyRules, which runs its include and
 * exclude steps in list order through removeBetween and removeMatches. saveChapterFile splits text
 * into styled paragraphs and writes them to the file from getChapterFile; that path comes from
 * getBookDir and getBookRootDir under the app's files directory, which create folders on demand.
 * saveRuleJson writes rule JSON to the cache on a background thread.
 */
package com.book.search.goodsearchbook.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.common.log.AppLog;
import com.mivaza.book.BookToast;
import com.mivaza.book.RuleManager;
import com.mivaza.book.bean.RuleJson360Bean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.codecraft.xsoup.Xsoup;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.safety.Whitelist;

public class BookHtmlUtil {


    /**
     * Empty html returns an empty string and empty rules return html untouched. Otherwise the
     * XPath result replaces the input, and any parse or evaluation exception turns it into an
     * empty string.
     */
    public static String extractText(String html, String rules, boolean isDel) {
        if (TextUtils.isEmpty(html)) {
            AppLog.d("html == 为空");
            html = "";
        } else if (TextUtils.isEmpty(rules)) {
            AppLog.d("解析规则 为空");
        } else {
            String ruleConent;
            try {
                Document body = Jsoup.parse(html);
                // html() joins the inner HTML of every matched element, so several matches are
                // concatenated.
                ruleConent = Xsoup.compile(rules).evaluate(body).getElements().html();
                if (isDel) {
                    Document document = Jsoup.parse(ruleConent);
                    Elements as = document.getElementsByTag("a");
                    for (Element e : as) {
                        AppLog.d(e.outerHtml());
                        // Each link's markup is removed, and each pass also removes the first "&"
                        // and the first "amp;" anywhere in the text, not necessarily next to that
                        // link.
                        ruleConent = ruleConent.replace(e.outerHtml(), "").replaceFirst("&", "").replaceFirst("amp;", "");
                    }
                    ruleConent = ruleConent.replace("热门:", "");
                }
            } catch (Exception e) {
                ruleConent = "";
            }
            // Paragraph and line-break tags become two spaces so paragraph boundaries survive as
            // whitespace; &nbsp; entities are removed entirely.
            html = ruleConent.replaceAll("<p>", "  ")
                    .replaceAll("</p>", "  ")
                    .replaceAll("<br>", "  ")
                    .replaceAll("&nbsp;", "");
        }
        return html;
    }

    public static String saveChapterFile(Context context, String bookId, long chapterId, String title, String content) {
        // getChapterFile has already created the file, and FileWriter truncates it, so an existing
        // chapter is overwritten.
        File chapterFile = getChapterFile(context, bookId, chapterId);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(chapterFile))) {
            StringBuffer stringBuffer = new StringBuffer("<?xml version=")
                    .append("\"")
                    .append("1.0")
                    .append("\"")
                    .append(" encoding=")
                    .append("\"")
                    .append("utf-8")
                    .append("\"")
                    .append("?>")
                    .append("<html><body>")
                    .append("<h1>");
            String titleDiv = """
                    <div>
                        <div style="margin: 5px 0;">
                            <div style="padding-bottom: 5px;">
                                <div style="border-bottom-width: 2px; border-bottom-style: solid; border-bottom-color: #059D7F; margin: 0px 0px 10px; padding-left: 8px;">
                                    <div style="color: #059D7F; line-height: 35px; font-weight: bold;">
                                        <span style="vertical-align: bottom; display: inline-block;  "> <h4>%s</h4> </span>
                                    </div>
                                </div>
                            </div>
                        </div>
                    </div>""";
            // The title is HTML-escaped before formatting, and because it is a format argument a
            // '%' in it is harmless.
            stringBuffer.append(String.format(titleDiv, TextUtils.htmlEncode(title)));
            stringBuffer.append("</h1>\n");
            bw.write(stringBuffer.toString());
            bw.write("<hr>\n");
            // A null content throws NullPointerException here, which the IOException handler does
            // not catch.
            content = content.trim();
            // Separators are tried in order and the first one present wins: ideographic double
            // spaces, blank CRLF lines, newline-newline-tab, single newlines, <br>, then runs of
            // four, three, two and one spaces. For example "a  b c" has no newline and no
            // three-space run, so it splits on two spaces into "a" and "b c".
            if (content.contains("\u3000\u3000")) {
                String[] s = content.split("\u3000\u3000");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("\r\n\r\n")) {
                String[] s = content.split("\r\n\r\n");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("\n\n\t")) {
                String[] s = content.split("\n\n\t");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("\n")) {
                String[] s = content.split("\n");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("<br>")) {
                // Each <br> becomes four spaces before splitting, so runs of four spaces already
                // in the text also split paragraphs.
                content = content.replaceAll("<br>", "    ");
                String[] s = content.split("    ");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("\u3000\u3000 ")) {
                String[] s = content.split("\u3000\u3000");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("    ")) {
                String[] s = content.split("    ");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("   ")) {
                String[] s = content.split("   ");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains("  ")) {
                String[] s = content.split("  ");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else if (content.contains(" ")) {
                String[] s = content.split(" ");
                for (String s1 : s) {
                    bw.write("<p style=\"letter-spacing: 5px; \">" + cleanParagraph(s1) + "</p>\n");
                }
            } else {
                // Text with no separator at all is written as a single cleaned block without a <p>
                // wrapper.
                bw.write(cleanParagraph(content));
            }
            bw.write("</body></html>");
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the caller gets null instead of a path, and the file may be left
            // empty or partly written.
            return null;
        }
        return chapterFile.getAbsolutePath();
    }

    private static String cleanParagraph(String fragment) {
        // The relaxed whitelist keeps common formatting tags and drops the rest, such as scripts
        // and event attributes, from each paragraph.
        return Jsoup.clean(fragment, Whitelist.relaxed());
    }


    /**
     * 根据 host 对应的转码规则处理章节内容.
     *
     * @param context 上下文
     * @param html    要处理的内容
     * @param host    处理规则中的host
     * @return 处理后的内容
     */
    public static String applyHostRules(Context context, String html, String host) {
        // Empty html returns an empty string. An empty host shows a toast and returns html
        // unchanged, and a host with no rules also leaves html unchanged.
        if (TextUtils.isEmpty(html)) {
            AppLog.d("html == 为空");
            html = "";
        } else if (TextUtils.isEmpty(host)) {
            AppLog.d("host为空");
            BookToast.show(context, host + "转码规则不存在", false);
        } else {
            ArrayList<RuleJson360Bean.HostsBean> list = RuleManager.getHostRules(context, host);
            if (list != null && list.size() > 0) {
                // Sorts descending by priority (host2 minus host1), so priorities 3 and 8 put the
                // 8 first, and only that rule set is applied.
                Collections.sort(list, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareHosts((RuleJson360Bean.HostsBean) o1, (RuleJson360Bean.HostsBean) o2);
                    }

                    public int compareHosts(RuleJson360Bean.HostsBean host1, RuleJson360Bean.HostsBean host2) {
                        return host2.getPri() - host1.getPri();
                    }
                });
                html = applyRules(html, list.get(0));
            }
        }
        return html;
    }

    private static String applyRules(String html, RuleJson360Bean.HostsBean hostsBean) {
        if (hostsBean != null) {
            List<RuleJson360Bean.HostsBean.RulesBean> rulesBeans = hostsBean.getRules();
            if (rulesBeans != null && !rulesBeans.isEmpty()) {
                for (int index = 0; index < rulesBeans.size(); index++) {
                    RuleJson360Bean.HostsBean.RulesBean rule = rulesBeans.get(index);
                    // Rules run in list order, each on the previous result; names other than the
                    // three handled here are ignored.
                    switch (rule.getName()) {
                        case "include between":
                            //获取正则
                            int start = 0;
                            // Params hold regex strings: index 0 is the start marker and index 1
                            // the end marker.
                            Pattern patternStart = Pattern.compile((String) rule.getParams().get(0));
                            Matcher m = patternStart.matcher(html);
                            if (m.find()) {
                                // Content starts right after the start marker, or at 0 when the
                                // marker is absent.
                                start = m.end();
                            }
                            int end = -1;
                            Pattern patternEnd = Pattern.compile((String) rule.getParams().get(1));
                            Matcher mend = patternEnd.matcher(html);
                            // The end marker is searched from start, so it must follow the start
                            // marker.
                            if (mend.find(start)) {
                                end = mend.start();
                            }
                            // Keeps only the text between the markers, e.g. "xSTARTbodyENDy" with
                            // START and END gives start 6, end 10 and "body"; with no end match
                            // end stays -1 and html is left as it is.
                            if (end >= start) {
                                html = html.substring(start, end);
                            }
                            break;
                        case "exclude match":
                            if (!TextUtils.isEmpty(html)) {
                                // Param 0 is the regex and param 1 the removal count; any
                                // non-number removes every match.
                                html = removeMatches(html, (String) rule.getParams().get(0), (String) rule.getParams().get(1));
                            }
                            break;
                        case "exclude between":
                            if (!TextUtils.isEmpty(html)) {
                                // Param 2 is the repeat count: a number repeats the removal, "n"
                                // repeats until no start/end pair remains, and any other text
                                // removes once.
                                String times = (String) rule.getParams().get(2);
                                try {
                                    int num = Integer.parseInt(times);
                                    int i = 0;
                                    while (!TextUtils.isEmpty(html)) {
                                        html = removeBetween(html, (String) rule.getParams().get(0), (String) rule.getParams().get(1));
                                        // The count is checked after removing, so a count of 0 or
                                        // less still removes one span.
                                        i++;
                                        if (i >= num) {
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    if (times.equals("n")) {
                                        boolean b = true;
                                        while (b) {
                                            if (TextUtils.isEmpty(html)) {
                                                break;
                                            }
                                            html = removeBetween(html, (String) rule.getParams().get(0), (String) rule.getParams().get(1));
                                            // After each removal the start marker is searched
                                            // again and, if found, an end marker after it; the
                                            // loop stops when either is missing.
                                            Pattern patternStart2 = Pattern.compile((String) rule.getParams().get(0));
                                            Matcher m2 = patternStart2.matcher(html);
                                            if (m2.find()) {
                                                int end2 = m2.end();
                                                Pattern patternEnd2 = Pattern.compile((String) rule.getParams().get(1));
                                                Matcher mend2 = patternEnd2.matcher(html);
                                                b = mend2.find(end2);
                                            } else {
                                                b = false;
                                            }
                                        }
                                    } else
                                        html = removeBetween(html, (String) rule.getParams().get(0), (String) rule.getParams().get(1));
                                }
                            }
                            break;
                    }
                }
                // Same tag-to-space normalization as extractText, plus the self-closing <br/> and
                // <br /> forms; it runs only when the host has at least one rule.
                if (!TextUtils.isEmpty(html)) {
                    html = html.replaceAll("<p>", "  ")
                            .replaceAll("</p>", "  ")
                            .replaceAll("<br>", "  ")
                            .replaceAll("((<br\\s+)/>|(<br\\s?/>))+", "  ")
                            .replaceAll("&nbsp;", "");
                }
            }
        }
        return html;
    }

    /**
     * Cuts one span from the start of the first start match through the end of the first end match
     * at or after it, e.g. "a<x>b</x>c" with "<x>" and "</x>" gives start 1, end 9 and "ac". With
     * no start match the text is returned unchanged and the failure is logged; with no end match
     * endLast stays 0, which also leaves the text unchanged.
     */
    private static String removeBetween(String html, String startRegex, String endRegex) {
        int start = -1;
        int end = 0;
        Pattern patternStart = Pattern.compile(startRegex);
        Matcher m = patternStart.matcher(html);
        if (m.find()) {
            start = m.start();
            end = m.end();
        }
        int endLast = 0;
        Pattern patternEnd = Pattern.compile(endRegex);
        Matcher mend = patternEnd.matcher(html);
        if (mend.find(end)) {
            endLast = mend.end();
        }
        if (start >= 0 && endLast >= start) {
            html = html.substring(0, start) + html.substring(endLast);
        } else {
            AppLog.d("剔除中间的失败");
        }
        return html;
    }

    /**
     * Removes the first match repeatedly, rescanning the shortened text each time, up to times
     * removals. If times is not an integer, such as "n", matches are removed until none remains or
     * the text is empty.
     */
    private static String removeMatches(String html, String regex, String times) {
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(html);
        try {
            int num = Integer.parseInt(times);
            int i = 0;
            while (m.find() && i < num) {
                html = m.replaceFirst("");
                m = pattern.matcher(html);
                i++;
            }
        } catch (Exception e) {
            while (m.find() && !TextUtils.isEmpty(html)) {
                html = m.replaceFirst("");
                m = pattern.matcher(html);
            }
        }
        return html;
    }

    @NonNull
    public static File getChapterFile(Context context, String bookId, long chapterId) {
        File file = new File(getBookDir(context, bookId), chapterId + ".html");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getBookDir(Context context, String bookId) {
        File file = new File(getBookRootDir(context) + File.separator + bookId);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getBookRootDir(Context context) {
        // Root for all stored books inside the app's private files directory; the mkdirs result is
        // not checked.
        File file = new File(context.getFilesDir() + File.separator + "book");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }


    /**
     * Writes content as-is to dirName/fileName.html under the book root and returns the path even
     * when writing failed.
     */
    public static String saveHtmlFile(Context context, String dirName, String fileName, String content) {
        File root = new File(getBookRootDir(context) + File.separator + dirName);
        File file = new File(root, fileName + ".html");
        try {
            if (!root.exists()) {
                root.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                bw.write(content);
                bw.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * 保存到 cache
     */
    public static void saveRuleJson(final Context context, final String content) {
        // The write runs on a new thread, so the method returns before the file exists and callers
        // get no completion signal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File root = new File(context.getCacheDir() + File.separator + "rulejson");
                File file = new File(context.getCacheDir() + File.separator + "rulejson", "book360rule.json");
                try {
                    if (!root.exists()) {
                        root.mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                        bw.write(content);
                        bw.flush();
                    }
                } catch (IOException e) {
                    // A failed write deletes the file so a truncated rule file is not left in the
                    // cache.
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Wraps content in the heading block and writes a full HTML document; returns false for an
     * empty path or any I/O failure.
     */
    public static boolean writeHtmlToPath(String content, String filePath) {
        boolean isSuccess;
        if (TextUtils.isEmpty(filePath)) {
            Log.e("TAG", "文件路径为空");
            isSuccess = false;
        } else {
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("TAG", "创建文件失败.");
                    isSuccess = false;
                    return isSuccess;
                }
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath))) {
                StringBuffer stringBuffer = new StringBuffer("<?xml version=")
                        .append("\"")
                        .append("1.0")
                        .append("\"")
                        .append(" encoding=")
                        .append("\"")
                        .append("utf-8")
                        .append("\"")
                        .append("?>")
                        .append("<html><body>")
                        .append("<h1>");
                // Unlike in saveChapterFile, the text goes into the markup without HTML escaping.
                String titleDiv = wrapTitle(content);
                String html = stringBuffer.append(titleDiv)
                        .append("</h1></body></html>")
                        .toString();
                bw.write(html);
                bw.flush();
                isSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    public static String wrapTitle(String title) {
        String titleDiv = """
                <div>
                    <div style="margin: 5px 0;">
                        <div style="padding-bottom: 5px;">
                            <div style="border-bottom-width: 2px; border-bottom-style: solid; border-bottom-color: #059D7F; margin: 0px 0px 10px; padding-left: 8px;">
                                <div style="color: #059D7F; line-height: 35px; font-weight: bold;">
                                    <span style="vertical-align: bottom; display: inline-block;  "> <h4>%s</h4> </span>
                                </div>
                            </div>
                        </div>
                    </div>
                </div>""";
        // The title is a format argument, so '%' characters in it do not affect formatting.
        return String.format(titleDiv, title);
    }
}
