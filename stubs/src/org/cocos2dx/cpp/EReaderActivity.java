// Stand-in for the native reader engine's activity (a renderer, not rebuilt). It does only the
// engine's part: it asks the app for the current chapter (shouldDownLoad), shows a rendered
// chapter file's text, keeps the current index and offsets, and calls the app's callbacks.
// Its views carry their names as tags; 上一章/下一章 turn chapters, 自动购买 is the auto-buy switch.
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.qd.book.library.EngineChapterEntry;
import com.qd.book.library.EngineEBookEntry;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.litepal.LitePal;
import org.litepal.LitePalDB;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public abstract class EReaderActivity extends Cocos2dxActivity {

    public static final String ENGINE_DB = "ereader_db";

    protected EngineEBookEntry book;
    protected int engineRain;
    protected boolean isShowAD;
    protected final EngineConfig engineConfig = new EngineConfig();
    protected final JniInterface jniIntf = new JniInterface();
    protected TextView eReaderViewTvOrginWebsite, eReaderViewTvError, eReaderViewTvOrginUrl, eReaderViewSource,
            avloadingTitleTV, eReaderContent;
    protected View eReaderLoadingView;
    private LinearLayout menus;

    public abstract void onLoadNewsChapters();

    public abstract void shouldDownLoad(String bookId, int chapterIndex, int offset);

    public abstract void buyChapter(String bookId, int chapterIndex, int offset, int indexOfChapter);

    public abstract void addBookShelf();

    public abstract void initEngineBook();

    public abstract void acrossChapter(int fromChapterIdx, int toChapterIdx);

    public abstract void autoChargeUpdate(int status);

    public abstract void shitsChapter();

    public abstract void readOverBook();

    public abstract boolean onBacked();

    public abstract void onBackGround();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView menuButton = view(root, "e_reader_menu", "菜单");
        menuButton.setOnClickListener(v -> popupMenus());
        menus = new LinearLayout(this);
        menus.setOrientation(LinearLayout.VERTICAL);
        menus.setVisibility(View.GONE);
        root.addView(menus);
        eReaderViewTvOrginUrl = view(menus, "e_reader_view_tv_orgin_url", "");
        eReaderViewTvOrginWebsite = view(menus, "e_reader_view_tv_orgin_website", "查看原网页");
        eReaderViewTvError = view(menus, "e_reader_view_tv_error", "报错");
        eReaderViewSource = view(menus, "e_reader_view_source", "换源");
        Switch autoCharge = new Switch(this);
        autoCharge.setTag("e_reader_auto_charge");
        autoCharge.setText("自动购买");
        autoCharge.setOnCheckedChangeListener((button, checked) -> autoChargeUpdate(checked ? 1 : 0));
        menus.addView(autoCharge);
        view(menus, "e_reader_back", "返回").setOnClickListener(v -> exitRead());
        view(root, "e_reader_prev", "上一章").setOnClickListener(v -> turnChapter(-1));
        view(root, "e_reader_next", "下一章").setOnClickListener(v -> turnChapter(1));
        eReaderLoadingView = avloadingTitleTV = view(root, "e_reader_loading", "");
        ScrollView scroll = new ScrollView(this);
        eReaderContent = new TextView(this);
        eReaderContent.setTag("e_reader_content");
        scroll.addView(eReaderContent);
        root.addView(scroll);
        setContentView(root);
        initEngineBook();
    }

    private TextView view(LinearLayout parent, String tag, String text) {
        TextView view = new TextView(this);
        view.setTag(tag);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    /** Starts reading at the book's current chapter. */
    public void initreadEnv() {
        jniIntf.currentChapterIndex = book.getCurrentChapterIndex();
        shouldDownLoad(book.getBookid(), jniIntf.currentChapterIndex, book.getCurrentCharOffset());
    }

    /** Turns a chapter back or on; on past the last chapter, the book is read over. */
    private void turnChapter(int step) {
        int from = jniIntf.currentChapterIndex, to = from + step;
        if (to >= book.getChapters().size()) {
            readOverBook();
        } else if (to >= 0) {
            acrossChapter(from, to);
            jniIntf.gotoChapter(to, 0, 0);
        }
    }

    public void popupMenus() {
        menus.setVisibility(View.VISIBLE);
    }

    public void dismissMenus() {
        menus.setVisibility(View.GONE);
    }

    public void showLoadingView(String title) {
        avloadingTitleTV.setText(title);
        eReaderLoadingView.setVisibility(View.VISIBLE);
    }

    public void dismissLoadingView() {
        eReaderLoadingView.setVisibility(View.GONE);
    }

    /** Ends reading and the screen. */
    public void exitRead() {
        finish();
    }

    /** Points LitePal at the engine's own database. */
    public static void switchDB() {
        LitePal.use(LitePalDB.fromDefault(ENGINE_DB));
    }

    @Override
    public void onBackPressed() {
        if (onBacked()) {
            exitRead();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onBackGround();
    }

    public static class EngineConfig {
        public boolean autoPreloadNextChapter() {
            return true;
        }

        public boolean isSaveBookAuto() {
            return true;
        }
    }

    /** What the app calls of the native engine. */
    public class JniInterface {
        private int currentChapterIndex, currentNodePos, currentCharOffset;

        public int getCurrentChapterIndex() {
            return currentChapterIndex;
        }

        public int getCurrentNodePos() {
            return currentNodePos;
        }

        public int getCurrentCharOffset() {
            return currentCharOffset;
        }

        public void exitRead() {
            finish();
        }

        /** Shows the text of the chapter file at path. */
        public void renderChapter(int chapterIndex, String path, int offset) {
            currentChapterIndex = chapterIndex;
            currentCharOffset = offset;
            currentNodePos = 0;
            try {
                String html = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
                eReaderContent.setText(Html.fromHtml(html));
            } catch (IOException e) {
                eReaderContent.setText("");
            }
        }

        public void initOnLineBookChapters(List<EngineChapterEntry> chapters) {
            book.setChapters(chapters);
        }

        /** Renders a chapter that has its file, else asks the app for it. */
        public void gotoChapter(int chapterIndex, int nodeIndex, int offset) {
            String path = book.getChapters().get(chapterIndex).getChapterPath();
            if (path != null && new java.io.File(path).length() > 0) {
                renderChapter(chapterIndex, path, offset);
            } else {
                currentChapterIndex = chapterIndex;
                shouldDownLoad(book.getBookid(), chapterIndex, offset);
            }
        }
    }
}
