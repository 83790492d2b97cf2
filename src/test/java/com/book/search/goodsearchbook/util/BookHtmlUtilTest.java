/*
 * Checks the HTML helpers for book pages: XPath text extraction, chapter pages split into
 * paragraphs, plain and titled HTML files, and host cleanup rules. The rule test first saves a
 * rule JSON and waits until RuleManager returns the host. Only then does it call HostRules and
 * applyHostRules, since both depend on those saved rules.
 */
package com.book.search.goodsearchbook.util;

import android.content.Context;

import com.book.search.AppTestBase;
import com.mivaza.book.HostRules;
import com.mivaza.book.RuleManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BookHtmlUtilTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a written file back as UTF-8, so the Chinese text in a page can be compared directly.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void extractTextByXPath() {
        String html = "<html><body><div id=\"c\"><p>第一段</p><a href=\"/x\">热门:广告</a>第二段&nbsp;</div></body></html>";
        // An empty page gives an empty string. An empty XPath returns the page unchanged. A
        // malformed XPath gives an empty string rather than throwing.
        assertEquals("", BookHtmlUtil.extractText("", "//div", false));
        assertEquals(html, BookHtmlUtil.extractText(html, "", false));
        assertEquals("", BookHtmlUtil.extractText(html, "//div[@id=", false));
        String kept = BookHtmlUtil.extractText(html, "//div[@id='c']", false);
        assertTrue(kept.contains("第一段") && kept.contains("热门:广告"));
        // With the flag set, the anchor's text is removed, while the text around it in the same
        // div stays.
        String dropped = BookHtmlUtil.extractText(html, "//div[@id='c']", true);
        assertTrue(dropped.contains("第一段") && dropped.contains("第二段"));
        assertFalse(dropped.contains("广告"));
    }

    @Test
    public void chapterFileSplitsParagraphsOnEachSeparator() throws Exception {
        // Each sample joins two words with one separator: two ideographic spaces, a CRLF blank
        // line, a blank line then a tab, one newline, a br tag, or a run of four down to one
        // space. Every sample must give two p elements.
        String[] contents = {"甲\u3000\u3000乙", "甲\r\n\r\n乙", "甲\n\n\t乙", "甲\n乙", "甲<br>乙", "甲    乙", "甲   乙", "甲  乙", "甲 乙"};
        for (String content : contents) {
            String page = read(BookHtmlUtil.saveChapterFile(context, "b1", 7, "Chapter <1>", content));
            assertTrue(content, page.contains("<p style=\"letter-spacing: 5px; \">甲</p>\n<p style=\"letter-spacing: 5px; \">乙</p>"));
            // The title is HTML-escaped and placed in an h4.
            assertTrue(page.contains("<h4>Chapter &lt;1&gt;</h4>"));
        }
        // Text with no separator is not wrapped in a paragraph and sits right before the closing
        // tags.
        assertTrue(read(BookHtmlUtil.saveChapterFile(context, "b1", 8, "t", "整段")).endsWith("整段</body></html>"));
    }

    @Test
    public void htmlFilesAndTitles() throws Exception {
        assertEquals("<p>x</p>", read(BookHtmlUtil.saveHtmlFile(context, "d", "f", "<p>x</p>")));
        assertFalse(BookHtmlUtil.writeHtmlToPath("标题", ""));
        File file = new File(context.getFilesDir(), "t.html");
        assertTrue(BookHtmlUtil.writeHtmlToPath("标题", file.getPath()));
        assertTrue(read(file.getPath()).contains(BookHtmlUtil.wrapTitle("标题")));
        assertTrue(BookHtmlUtil.wrapTitle("标题").contains("<h4>标题</h4>"));
    }

    @Test
    public void hostRulesFromTheSavedRuleJson() throws Exception {
        BookHtmlUtil.saveRuleJson(context, "{\"hosts\":[{\"host\":\"a.example\",\"pri\":1,\"ruleid\":4,\"xpath\":\"//low\",\"rules\":[]},"
                + "{\"host\":\"a.example\",\"pri\":3,\"ruleid\":9,\"xpath\":\"//p\",\"rules\":["
                + "{\"name\":\"include between\",\"params\":[\"<main>\",\"</main>\"]},"
                + "{\"name\":\"exclude match\",\"params\":[\"AD\\\\d\",\"1\"]},"
                + "{\"name\":\"exclude between\",\"params\":[\"\\\\[\",\"\\\\]\",\"1\"]},"
                + "{\"name\":\"exclude between\",\"params\":[\"\\\\{\",\"\\\\}\",\"n\"]}]}]}");
        // saveRuleJson writes on its own thread: wait for its file, up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (RuleManager.getHostRules(context, "a.example").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, RuleManager.getHostRules(context, "a.example").size());
        // findRule gives the XPath of the priority 3 entry, and an empty string for a host with no
        // rules.
        assertEquals("//p", HostRules.findRule(context, "a.example"));
        assertEquals("", HostRules.findRule(context, "b.example"));
        String html = "head<main>一AD1二AD2[x]三[y]四{z}五{w}六<br>七</main>tail";
        // Trace: include between keeps only the text inside main. Exclude match with count 1 drops
        // AD1 but keeps AD2. The square-bracket rule with count 1 drops [x] but keeps [y]. The
        // brace rule with n drops both {z} and {w}. The br tag becomes two spaces.
        assertEquals("一二AD2三[y]四五六  七", BookHtmlUtil.applyHostRules(context, html, "a.example"));
        assertEquals(html, BookHtmlUtil.applyHostRules(context, html, "b.example"));
        // Without both markers "include between" keeps the text; without its start, "exclude between" removes nothing.
        assertEquals("一二", BookHtmlUtil.applyHostRules(context, "一AD1二", "a.example"));
        assertEquals("一]二", BookHtmlUtil.applyHostRules(context, "<main>一]二</main>", "a.example"));
    }
}
