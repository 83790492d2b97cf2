/*
 * Drives a reading screen on top of EReaderActivity for books whose chapters are fetched over
 * HTTP. It loads the book from the LitePal shelf by the intent's bookid, or from a Base64 Parcel
 * kept in preferences, and converts it to the engine's book. It answers the engine's download
 * requests by fetching, decoding and saving each chapter, then asks the engine to render it on the
 * GL thread. A source switch runs in stages: fetchBookInfo lists sources, confirmSwitchSource
 * requests the chosen source, onResult loads its chapters, and loadBookFromDb either reopens the
 * book at once or, for a shelved book, first messages DownloadBookService and rewrites the
 * database when ReplyHandler gets the reply. bookEntry is the shared state behind all of these,
 * kept in step with the engine's book through each chapter's saved path.
 */
package com.mivaza.book;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.data.db.entry.DBChapterEntry;
import com.book.search.goodsearchbook.download.DownloadBookService;
import com.book.search.goodsearchbook.util.BookConverter;
import com.book.search.goodsearchbook.util.BookHtmlUtil;
import com.book.search.goodsearchbook.util.CharsetDetector;
import com.book.search.goodsearchbook.util.DensityUtil;
import com.book.search.goodsearchbook.util.ErrorReporter;
import com.book.search.goodsearchbook.util.PreferenceStore;
import com.book.search.goodsearchbook.util.ToastUtil;
import com.book.search.goodsearchbook.util.api.ApiClient;
import com.book.search.xsp.R;
import com.common.log.AppLog;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qd.book.library.EngineEBookEntry;
import com.qudu.commlibrary.util.CommToast;
import com.mivaza.book.bean.Book360Bean;
import com.mivaza.book.bean.Chapter360Bean;
import com.mivaza.book.bean.Source360Bean;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.EReaderActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.SaveCallback;
import org.litepal.parser.LitePalAttr;

/**
 * Acts as its own BookInfoApi callback, but only for the request made in confirmSwitchSource; the
 * source list request in fetchBookInfo uses a separate anonymous callback.
 */
public class Reader360Activity extends EReaderActivity implements BookInfoApi.BookInfoCallback {
    /**
     * Messenger to DownloadBookService, null until onServiceConnected runs; sendSaveBookMessage,
     * sendStopMessage and onDestroy all send through it.
     */
    Messenger serviceMessenger;
    /**
     * The reply channel registered with the service, sent again in onDestroy to unregister it.
     */
    Messenger replyMessenger;
    // 当前书籍id
    String bookId = "";

    //书籍信息接口
    private BookInfoApi bookApi;
    //参数
    private String currentBookId = "";
    //返回的bean
    private Book360Bean bookInfo;
    /**
     * Reused across source lists: it is cleared before each refill, so entries from an earlier
     * reply do not pile up.
     */
    private List<Source360Bean> sourceList = new ArrayList<>();
    /**
     * Created on the first source list reply and kept for later ones.
     */
    private SourcePicker sourcePicker;

    //换源中
    boolean switchingSource = false;
    /**
     * Site and sid picked in the source picker, stored before confirmSwitchSource is called;
     * onResult and the chapter load listener read them once the chapter list arrives.
     */
    private String newSite = "";
    private String newSid = "";

    @Override
    public void onLoadNewsChapters() {
        //No News Chapter
    }


    /**
     * Shelf record for the open book and its chapter list; the click handlers, shouldDownLoad and
     * preloadChapter all index its chapters with the engine's chapter index, so its order has to
     * follow the engine book's chapters.
     */
    private DBBookEntry bookEntry;

    /**
     * On connect, registers a reply Messenger with the service; the service's replies then reach
     * ReplyHandler.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder);
            try {
                // Message code 0 carries the reply Messenger in replyTo, which is how the service
                // learns where to answer.
                Message msg = Message.obtain(null, 0);
                // Service connection callbacks run on the main thread, so this Handler binds to
                // the main looper and replies are handled there.
                replyMessenger = new Messenger(new ReplyHandler());
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // If the send fails, the reply channel is not registered and ReplyHandler receives
                // nothing.
                AppLog.log(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // engineRain is set from the effect preference before super.onCreate runs: 1 when effects
        // are on, 0 otherwise.
        engineRain = PreferenceStore.getInstance(this).isShowEffect() ? 1 : 0;
        super.onCreate(savedInstanceState);
        //查看原网页
        eReaderViewTvOrginWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The engine's current chapter index selects the chapter in bookEntry whose source
                // URL is opened in FinestWebView.
                int index = jniIntf.getCurrentChapterIndex();
                String orginUrl = bookEntry.getChapters().get(index).getChapterUrl();
                new FinestWebView.Builder(Reader360Activity.this)
                        .titleDefault("查看原网页")
                        .a(5)
                        .b(false)
                        .b(0)
                        .d(DensityUtil.dpToPx(Reader360Activity.this, 4.0F))
                        .c(R.color.color_book_public)
                        .g(false)
                        .a(false)
                        .c(false)
                        .e(false)
                        .f(false)
                        .d(false)
                        .show(orginUrl);
            }
        });

        eReaderViewTvOrginWebsite.setVisibility(View.VISIBLE);
        eReaderViewTvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the book's name, author, current chapter name and site.
                ErrorReporter.report(Reader360Activity.this, bookEntry.getBookname(), bookEntry.getBookAuthor(), bookEntry.getChapters().get(jniIntf.getCurrentChapterIndex()).getChapterName(), bookEntry.getSite());
            }
        });
        eReaderViewTvOrginUrl.setVisibility(View.VISIBLE);
        eReaderViewSource.setVisibility(View.VISIBLE);
        isShowAD = true;

        eReaderViewSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menus close and a loading view shows before the request; the source list
                // reply in fetchBookInfo's callback dismisses it.
                dismissMenus();
                showLoadingView("正在加载书源..");
                fetchBookInfo(bookEntry.getSid(), bookEntry.getSite());
            }
        });

        // BIND_AUTO_CREATE starts the service if needed; the Messenger link is only usable after
        // onServiceConnected.
        bindService(new Intent(this, DownloadBookService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void popupMenus() {
        // The base menu pops up first, then the URL label is filled on the UI thread with the
        // current chapter's source URL.
        super.popupMenus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //加载URL
                int index = jniIntf.getCurrentChapterIndex();
                String url = bookEntry.getChapters().get(index).getChapterUrl();
                eReaderViewTvOrginUrl.setText(url);
            }
        });
    }

    @Override
    public void exitRead() {
        // While a source switch is under way the reader will not exit, since ReplyHandler may
        // still be rewriting the shelf rows.
        if (switchingSource) {
            CommToast.show(this, "正在切换书源，请稍等");
        } else {
            try {
                // Point LitePal back at goodsearchbook_db before querying, in case another database
                // is in use.
                if (LitePalAttr.getInstance().getDbName() != "goodsearchbook_db") {
                    LitePalDB litePalDB = LitePalDB.fromDefault("goodsearchbook_db");
                    LitePal.use(litePalDB);
                }
                // A shelved book exits straight through the base class; otherwise the user is
                // asked whether to shelve it first.
                if (DataSupport.isExist(DBBookEntry.class, "bookid = ?", book.getBookid())) {
                    super.exitRead();
                } else {
                    //弹出提示是否要放入书架
                    new BottomDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setContent("为了更方便找到书,是否把书放入书架.")
                            .setPositiveText("放入书架")
                            .setPositiveBackgroundColorResource(R.color.app_theme_color)
                            .setPositiveTextColorResource(android.R.color.white)
                            .onPositive(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(BottomDialog dialog) {
                                    dialog.dismiss();
                                    avloadingTitleTV.setText("正在放入书架");
                                    showLoadingView("正在放入书架");
                                    // addBookShelf saves the book and, once its chapters are
                                    // written, exits through the base class.
                                    addBookShelf();
                                }
                            })
                            .setNegativeText("就不放")
                            .setNegativeTextColor(Color.BLACK)
                            .onNegative(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(BottomDialog dialog) {
                                    dialog.dismiss();
                                    // Declining leaves the book off the shelf and asks the engine
                                    // to exit on the GL thread.
                                    runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            jniIntf.exitRead();

                                        }
                                    });
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                // Any failure here is only printed, and the reader stays open.
                e.printStackTrace();

            }
        }

    }

    /**
     * 章节下载
     *
     * @param bookId
     * @param chapterIndex
     */
    @Override
    public void shouldDownLoad(final String bookId, final int chapterIndex, final int offset) {
        // Called by the engine for a chapter to show. It posts a loading view, then either renders
        // a locally built page for an empty chapter or downloads the chapter page, decodes it,
        // saves it and renders the saved path at offset. Each failure offers a retry through
        // showRetryDialog, which calls this method again with the same arguments.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingView("正在加载请稍后..");
            }
        });
        final DBChapterEntry chapter = bookEntry.getChapters().get(chapterIndex);
        // A size of 0 marks a chapter with no page to fetch, so its content is built locally and
        // no request is made.
        if (chapter.getSize() == 0) {
            //空章节的处理
            final String content = BookHtmlUtil.getChapterFile(this, chapter.getBookId(), chapterIndex).toString();
            BookHtmlUtil.writeHtmlToPath(chapter.getChapterName(), content);
            // The title page is shown as the chapter, after the loading view posted above goes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingView();
                }
            });
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Here the engine gets the content string itself, whereas the downloaded
                    // branch passes the saved path.
                    jniIntf.renderChapter(chapterIndex, content, offset);
                }
            });
        } else {
            AppLog.log(chapter.getChapterUrl());
            // Retrofit on Android delivers these callbacks on the main thread, so the dialogs
            // below can be shown directly.
            ApiClient.getInstance().get(chapter.getChapterUrl()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    dismissLoadingView();
                    showRetryDialog("网络请求失败", bookId, chapterIndex, offset);
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The loading view goes before the outcome is known; each failure below shows
                    // a dialog instead.
                    dismissLoadingView();
                    if (response != null && response.isSuccessful()) {
                        try {
                            // The charset comes from the response's Content-Type when it names
                            // one; for example text/html; charset=gbk gives GBK, while a bare
                            // text/html leaves it null and CharsetDetector guesses from the bytes.
                            Charset detectedCharset = response.body().contentType() == null ? null : response.body().contentType().charset();
                            //字节码
                            byte[] bytes = response.body().bytes();
                            //具体字符编码类型
                            if (detectedCharset == null) {
                                detectedCharset = Charset.forName(CharsetDetector.detect(bytes));
                            }
                            String result = new String(bytes, detectedCharset);
                            // The chapter URL's host selects which host rules applyHostRules
                            // applies to the decoded page.
                            Uri uri = Uri.parse(chapter.getChapterUrl());
                            //需要在这里处理规则
                            result = BookHtmlUtil.applyHostRules(Reader360Activity.this, result, uri.getHost());
                            // Saved under the book id and the chapter's own index; an empty
                            // returned path counts as failure.
                            String path = BookHtmlUtil.saveChapterFile(Cocos2dxActivity.getContext(), bookEntry.getBookId(), chapter.getChapterIndex(), chapter.getChapterName(), result);
                            if (!TextUtils.isEmpty(path)) {
                                // The path is recorded on bookEntry's chapter, on its database row
                                // for shelved books, and on the engine book's chapter, keeping the
                                // three in step.
                                bookEntry.getChapters().get(chapterIndex).setChapterSavePath(path);
                                // Only a saved shelf entry has a row to update.
                                if (bookEntry.isSaved()) {
                                    saveChapterUrl(bookEntry.getChapters().get(chapterIndex));
                                }
                                book.getChapters().get(chapterIndex).setChapterPath(path);
                                runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        jniIntf.renderChapter(chapterIndex, path, offset);
                                    }
                                });
                                //开启预加载
                                if (engineConfig.autoPreloadNextChapter()) {
                                    // Only the next chapter is preloaded; preloadChapter ignores
                                    // an index past the end.
                                    preloadChapter(bookId, chapterIndex + 1);
                                }
                            } else {
                                // Reached when the page could not be saved to a file.
                                showRetryDialog("本章转码阅读失败", bookId, chapterIndex, offset);
                            }
                        } catch (IOException e) {
                            // Reading the body failed; the same retry applies as for a network
                            // failure.
                            showRetryDialog("网络请求失败", bookId, chapterIndex, offset);
                        }
                    } else {
                        showRetryDialog("网络请求失败", bookId, chapterIndex, offset);
                    }
                }
            });
        }
    }


    @Override
    public void buyChapter(String bookId, int chapterIndex, int offset, int indexOfChapter) {

    }

    /**
     * Acts only when no shelf row has this bookid: it stamps add and update times, sets status 0,
     * saves the book, then saves its chapters asynchronously.
     */
    @Override
    public void addBookShelf() {
        AppLog.log("360书籍添加到数据库..");
        if (LitePalAttr.getInstance().getDbName() != "goodsearchbook_db") {
            LitePalDB litePalDB = LitePalDB.fromDefault("goodsearchbook_db");
            LitePal.use(litePalDB);
        }
        if (!DataSupport.isExist(DBBookEntry.class, "bookid = ?", bookEntry.getBookId())) {
            bookEntry.setBookAddTime(System.currentTimeMillis());
            bookEntry.setBooknowstatus(0);
            bookEntry.setBookUpdateTime(System.currentTimeMillis());
            // save returns false when the book row could not be written.
            if (bookEntry.save()) {
                DataSupport.saveAllAsync(bookEntry.getChapters()).listen(new SaveCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        dismissLoadingView();
                        // Runs whether or not the chapter save succeeded; calling the base class
                        // skips this class's exitRead, so the shelf prompt is not shown again.
                        Reader360Activity.super.exitRead();
                    }
                });
                //发射广播
                Intent intent = new Intent("com.qudu.searchbook.addbookshelf");
                // The broadcast goes out as soon as the book row is saved, before the chapter save
                // finishes.
                intent.putExtra("finish", 1);//通知书架完成添加
                sendBroadcast(intent);
            } else {
                dismissLoadingView();
                // On a failed book save no chapters are saved and the reader stays open.
                ToastUtil.show(this, "加入书架失败");
            }
        }
    }


    /**
     * Downloads chapter chapterIndex in the background with no loading view or dialog; failures
     * are only logged.
     */
    public void preloadChapter(final String bookId, int chapterIndex) {

        // Example: with 10 chapters, preloading after chapter 9 asks for index 10, which fails
        // this check, so no request is made.
        if (chapterIndex < bookEntry.getChapters().size()) {
            // Chapters of size 0 are skipped, as shouldDownLoad builds them locally.
            if (bookEntry.getChapters().get(chapterIndex).getSize() > 0) {
                final DBChapterEntry chapter = bookEntry.getChapters().get(chapterIndex);
                ApiClient.getInstance().get(chapter.getChapterUrl()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A failed status ends the preload without touching either model.
                        if (!response.isSuccessful()) {
                            AppLog.log("获取预加载章节失败");
                            return;
                        }
                        AppLog.log("获取章节成功..");
                        try {
                            // As in shouldDownLoad, the header's charset wins and the bytes are
                            // detected when it gives none.
                            MediaType type = response.body().contentType();
                            byte[] bytes = response.body().bytes();
                            Charset charset = type == null ? null : type.charset();
                            String result = new String(bytes, charset != null ? charset : Charset.forName(CharsetDetector.detect(bytes)));
                            // Unlike shouldDownLoad, the text is extracted with the book's own
                            // rule content, passing true only when the rule id is 23.
                            result = BookHtmlUtil.extractText(result, bookEntry.getRule().getRuleContent(), bookEntry.getRule().getRuleId() == 23);
                            String path = BookHtmlUtil.saveChapterFile(Cocos2dxActivity.getContext(), bookEntry.getBookId(), chapter.getChapterIndex(), chapter.getChapterName(), result);
                            if (!TextUtils.isEmpty(path)) {
                                bookEntry.getChapters().get(chapterIndex).setChapterSavePath(path);
                                if (bookEntry.isSaved()) {
                                    saveChapterUrl(bookEntry.getChapters().get(chapterIndex));
                                }
                                // Recorded the same way as in shouldDownLoad, so a later request
                                // for this chapter has the saved path on both models.
                                book.getChapters().get(chapterIndex).setChapterPath(path);
                            } else {
                                AppLog.log("获取预加载章节失败..");
                            }
                        } catch (IOException e) {
                            AppLog.log(e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        AppLog.log("获取预加载章节失败");
                    }
                });
            }
        }
    }

    /**
     * Loads the book to read. With a bookid extra, the shelf row is read at once and its chapters
     * are read asynchronously before prepareBook runs; with none, the book is rebuilt from a
     * Base64-encoded Parcel in preferences and prepareBook runs at once.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.FROYO)
    public void initEngineBook() {
        //判断数据库中是否存在bookid = bookid的书
        bookId = getIntent().getStringExtra("bookid");
        if (!TextUtils.isEmpty(bookId)) {
            try {
                // findFirst gives null when no shelf row has this bookid.
                bookEntry = DataSupport.where("bookid=?", bookId).findFirst(DBBookEntry.class);
                eReaderLoadingView.setVisibility(View.VISIBLE);
                avloadingTitleTV.setText("正在初始化书籍,请稍后..");
                DataSupport.where("bookid = ?", bookId).order("chapterindex").findAsync(DBChapterEntry.class).listen(new FindMultiCallback() {
                    @Override
                    public <T> void onFinish(List<T> list) {
                        // The loading view hides as soon as the chapter query finishes.
                        eReaderLoadingView.setVisibility(View.GONE);
                        avloadingTitleTV.setText("正在加载章节请稍后..");
                        // With no shelf row for bookid, bookEntry stays null and prepareBook shows
                        // the init error dialog.
                        if (bookEntry != null) {
                            // The query ordered rows by chapterindex, so list positions follow
                            // chapter order.
                            bookEntry.setChapters((List<DBChapterEntry>) list);
                            bookEntry.setBookUpdateTime(System.currentTimeMillis());
                        }
                        prepareBook();
                    }
                });
            } catch (Exception e) {
                // On an exception the entry is cleared.
                bookEntry = null;
            }
        } else {
            String str = PreferenceStore.getInstance(this).getBookRead();
            // The preference string is Base64 of a marshalled Parcel; unmarshall leaves the read
            // position at the end of the data, so it is reset to 0 before CREATOR reads it.
            byte[] buffer = Base64.decode(str, Base64.DEFAULT);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(buffer, 0, buffer.length);
            parcel.setDataPosition(0);
            bookEntry = DBBookEntry.CREATOR.createFromParcel(parcel);
            // The Parcel goes back to the pool once the entry is built.
            parcel.recycle();
            prepareBook();
        }
    }

    /**
     * 初始化书籍
     */
    private void prepareBook() {
        // Chapter to open from the intent; 0 when absent, in which case the converted book keeps
        // its own current chapter.
        int currentChapterIndex = getIntent().getIntExtra("currentChapterIndex", 0);
        if (bookEntry == null) {
            // Without a book entry the reader cannot start; the dialog finishes the activity.
            new MaterialDialog.Builder(this).title("提示").theme(Theme.LIGHT).content("请正确初始化阅读书籍").positiveText("确定").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }).show();
        } else {
            //转化book
            book = BookConverter.toEngineBook(bookEntry, false);
            if (currentChapterIndex != 0) {
                //跳转章节
                book.setCurrentChapterIndex(currentChapterIndex);
            }
            // A converted book without a bookid is rejected the same way, since shelf lookups and
            // saves here all key on bookid.
            if (book == null || TextUtils.isEmpty(book.getBookid())) {
                new MaterialDialog.Builder(this).title("提示").theme(Theme.LIGHT).content("请初始化阅读书籍,需要正确的bookid").positiveText("确定").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                }).show();
            } else {
                // Only a book with an id reaches the base class's reading setup.
                initreadEnv();
            }
        }
    }

    /**
     * 按章节地址更新数据库中的章节
     */
    private void saveChapterUrl(DBChapterEntry chapterEntry) {
        // Writes the chapter entry to the stored rows whose chapterUrl equals its own URL, which
        // is how a newly saved path reaches the shelf; the URL is what identifies the row.
        if (LitePalAttr.getInstance().getDbName() != "goodsearchbook_db") {
            LitePalDB litePalDB = LitePalDB.fromDefault("goodsearchbook_db");
            LitePal.use(litePalDB);
        }
        chapterEntry.updateAll("chapterUrl = ?", chapterEntry.getChapterUrl());
    }

    @Override
    public void acrossChapter(int fromChapterIdx, int toChapterIdx) {

    }

    @Override
    public void autoChargeUpdate(final int status) {
        //上报自动购买状态
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted from the UI thread with the shelf book id and the status the engine
                // reported.
                postBookStatus(Cocos2dxActivity.getContext(), "app/usercenter/autocharge", bookEntry.getBookId(), status);
            }
        });
    }


    /**
     * Posts a JSON object with bookid and status to path, for example bookid b1 and status 1; the
     * reply is only logged.
     */
    private void postBookStatus(Context context, String path, String bookId, int status) {
        Map<String, Object> result = new HashMap<>();
        Gson gson = new GsonBuilder().setLenient().create();
        result.put("bookid", bookId);
        result.put("status", status);
        String param = gson.toJson(result);
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), param);
        ApiClient.getInstance(context).post(path, body).enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                AppLog.log(response.body());
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                AppLog.log(t.toString());
            }
        });
    }

    @Override
    public void shitsChapter() {
        //章节消息
    }


    /**
     * Tells the server the book was read to the end, sending the intent's bookId under bookid in a
     * JSON object; the reply is only logged.
     */
    @Override
    public void readOverBook() {
        Map<String, Object> result = new HashMap<>();
        Gson gson = new GsonBuilder().setLenient().create();
        result.put("bookid", bookId);
        String param = gson.toJson(result);
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), param);
        ApiClient.getInstance(this).post("app/usercenter/readover", body).enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                AppLog.log(response.body());
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                AppLog.log(t.toString());
            }
        });
    }

    // 直接退出
    @Override
    public boolean onBacked() {
        return true;
    }


    /**
     * Saves the reading position when the app goes to the background, only for a shelved book and
     * only when auto-save is on. After switchDB, an existing engine record gets its chapter, char
     * offset and node columns updated; otherwise the engine book is saved with the position set on
     * it.
     */
    @Override
    public void onBackGround() {
        if (null != book && engineConfig.isSaveBookAuto()) {
            if (LitePalAttr.getInstance().getDbName() != "goodsearchbook_db") {
                LitePalDB litePalDB = LitePalDB.fromDefault("goodsearchbook_db");
                LitePal.use(litePalDB);
            }
            if (DataSupport.isExist(DBBookEntry.class, "bookid = ?", book.getBookid())) {
                switchDB();
                // Position data lives in EngineEBookEntry rows, separate from the shelf row
                // checked above.
                if (DataSupport.isExist(EngineEBookEntry.class, "bookid = ?", book.getBookid())) {
                    //判断是用什么来进行保存
                    book.setCurrentNodeIndex(jniIntf.getCurrentNodePos());
                    book.setCurrentCharOffset(jniIntf.getCurrentCharOffset());
                    ContentValues values = new ContentValues();
                    values.put("currentchapterindex", jniIntf.getCurrentChapterIndex());
                    values.put("currentcharoffset", jniIntf.getCurrentCharOffset());
                    values.put("currentnodeindex", jniIntf.getCurrentNodePos());
                    // result counts the updated rows; 0 means no row matched.
                    int result = DataSupport.updateAll(EngineEBookEntry.class, values, "bookid = ?", book.getBookid());
                    Log.e("ENGINE:", (result > 0) ? "保存成功" : "保存失败");
                } else {
                    book.setCurrentNodeIndex(jniIntf.getCurrentNodePos());
                    book.setCurrentCharOffset(jniIntf.getCurrentCharOffset());
                    book.setCurrentChapterIndex(jniIntf.getCurrentChapterIndex());
                    boolean isSaved = book.save();
                    if (isSaved) {
                        Log.e("ENGINE:", "保存成功");
                    } else {
                        Log.e("ENGINE:", "保存失败");
                    }
                }
                // Back to goodsearchbook_db, so the next shelf query finds the shelf.
                LitePal.use(LitePalDB.fromDefault("goodsearchbook_db"));
            }
        }
    }

    /**
     * Offers a retry of shouldDownLoad with the same arguments; the negative button only closes
     * the dialog and leaves the chapter unloaded.
     */
    private void showRetryDialog(String title, final String bookId, final int chapterIndex, final int offset) {
        new MaterialDialog.Builder(this).theme(Theme.LIGHT).positiveText("重试").positiveColorRes(R.color.color_book_title).negativeText("取消").content(title + ",请重试或者选择换源").title("提示").onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // shouldDownLoad posts its own loading view again.
                shouldDownLoad(bookId, chapterIndex, offset);
                dialog.dismiss();
            }
        }).build().show();
    }


    /**
     * Requests book information for the current source and handles replies in its own callback:
     * model type 1 fills book details and the current source, type 3 fills sourceList and shows
     * the picker, type 2 fills the chapter list. api.request takes site before sid, the reverse of
     * this method's parameters.
     */
    public void fetchBookInfo(String sid, String site) {
        // 开始获取数据
        currentBookId = bookEntry.getBookId();
        BookInfoApi api = new BookInfoApi(
                this,
                new BookInfoApi.BookInfoCallback() {
                    @Override
                    public void onResult(int modelType, JsonObject responseBody) {
                        // A new bean is made for every reply, so it holds only what that one reply
                        // filled in; after a type 3 reply it carries the source list but no title.
                        bookInfo = new Book360Bean();
                        // 解析书籍信息
                        if (modelType == 1) {
                            // Status 200 marks success; any other status shows the server's msg
                            // and hides the loading view.
                            if (responseBody.get("status").getAsInt() == 200) {
                                bookInfo.setAuthor(responseBody.get("author").getAsString());
                                bookInfo.setBrief(responseBody.get("brief").getAsString());
                                bookInfo.setCover(responseBody.get("cover").getAsString());
                                bookInfo.setStatus(responseBody.get("bookstatus").getAsString());
                                bookInfo.setCatrgory(responseBody.get("category").getAsString());
                                bookInfo.setTitle(responseBody.get("name").getAsString());
                                bookInfo.setToken(responseBody.get("token").getAsString());

                                Source360Bean source = new Source360Bean();
                                source.setHost(responseBody.get("sourcesite").getAsString());
                                source.setName(responseBody.get("sourcename").getAsString());
                                source.setSid(responseBody.get("sourceid").getAsString());
                                bookInfo.setSource(source);
                            } else {
                                AppLog.log(responseBody.get("msg").getAsString());
                                ToastUtil.show(Reader360Activity.this, responseBody.get("msg").getAsString());
                                dismissLoadingView();
                            }
                        }

                        // 解析源列表
                        if (modelType == 3) {

                            if (responseBody.get("status").getAsInt() == 200) {
                                JsonArray sourcesArray = responseBody.getAsJsonArray("sourcelist");
                                if (sourcesArray != null) {
                                    sourceList.clear();

                                    for (int j = 0; j < sourcesArray.size(); j++) {
                                        JsonObject res = sourcesArray.get(j).getAsJsonObject();

                                        Source360Bean source = new Source360Bean();
                                        source.setHost(res.get("sourcesite").getAsString());
                                        source.setName(res.get("sourcename").getAsString());
                                        source.setSid(res.get("sourceid").getAsString());
                                        source.setNewchapter(res.get("sourcenewchapter").getAsString());
                                        source.setUpdatetime(res.get("sourceupdatetime").getAsString());
                                        sourceList.add(source);
                                    }
                                    // 赋值替换
                                    bookInfo.setSourcesList(sourceList);
                                    if (sourcePicker == null) {
                                        sourcePicker = new SourcePicker();
                                    }

                                    dismissLoadingView();
                                    // The picker gets the current site; a pick stores site and sid
                                    // in newSite and newSid before confirmSwitchSource asks for
                                    // confirmation.
                                    sourcePicker.show(Reader360Activity.this, sourceList, bookEntry.getSite(), new SourcePicker.SourceSelectListener() {
                                        @Override
                                        public void onSelected(String site, String sid) {
                                            //更换源
                                            newSite = site;
                                            newSid = sid;
                                            confirmSwitchSource(sid, site);
                                        }
                                    });
                                }
                            } else {
                                AppLog.log(responseBody.get("msg").getAsString());
                                ToastUtil.show(Reader360Activity.this, responseBody.get("msg").getAsString());
                                dismissLoadingView();
                            }
                        }

                        // 解析章节信息
                        if (modelType == 2) {
                            // For chapter data, success is errno 0 rather than status 200.
                            if (responseBody.get("errno").getAsInt() == 0) {
                                JsonObject resultObject = responseBody.get("data").getAsJsonObject();
                                if (resultObject != null) {
                                    // The count is stored as reported, apart from how many chapter
                                    // entries are parsed below.
                                    int chaptersCount = resultObject.get("count").getAsInt();
                                    bookInfo.setChapterCount(chaptersCount);
                                    JsonArray chapterArray = resultObject.get("chapters").getAsJsonArray();
                                    if (chapterArray != null) {
                                        List<Chapter360Bean> chapters = new ArrayList<>();
                                        for (int i = 0; i < chapterArray.size(); i++) {
                                            JsonObject res = chapterArray.get(i).getAsJsonObject();
                                            if (res != null) {
                                                Chapter360Bean chapter = new Chapter360Bean();
                                                chapter.setCid(res.get("cid").getAsString());
                                                chapter.setIndex(res.get("index").getAsInt());
                                                chapter.setTitle(res.get("title").getAsString());
                                                chapter.setUrl(res.get("url").getAsString());
                                                chapter.setVip(res.get("vip").getAsInt());
                                                chapters.add(chapter);
                                            }
                                        }
                                        // 赋值替换
                                        bookInfo.setChaptersList(chapters);
                                    }
                                }
                            } else {
                                AppLog.log(responseBody.toString());
                                // On error only a toast is shown; the loading view is left as it
                                // is.
                                ToastUtil.show(Reader360Activity.this, "ERROR CODE : " + responseBody.get("errno").getAsInt());
                            }
                        }

                    }

                }
        );
        api.request(currentBookId, site, sid);
    }

    /**
     * 确定换源
     *
     * @param sid
     * @param site
     */
    public void confirmSwitchSource(final String sid, final String site) {
        // Asks before switching, since switching clears cached data. On confirm, the chosen source
        // is requested through bookApi, created once with this activity as its callback, so the
        // reply arrives in onResult.
        new BottomDialog.Builder(this)
                .setTitle("提示")
                .setContent("切换书源会将当前已经缓存的数据清除掉,确定换源吗?")
                .setPositiveText("确定")
                .setPositiveBackgroundColorResource(R.color.app_theme_color)
                .setPositiveTextColorResource(android.R.color.white)
                .onPositive(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        dialog.dismiss();
                        showLoadingView("正在换源请稍等..");
                        currentBookId = bookEntry.getBookId();
                        if (bookApi == null) {
                            bookApi = new BookInfoApi(Reader360Activity.this, Reader360Activity.this);
                        }
                        bookApi.request(currentBookId, site, sid);
                    }
                })
                .setNegativeText("取消")
                .setNegativeTextColor(Color.BLACK)
                .onNegative(new BottomDialog.ButtonCallback() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();

    }


    /**
     * Handles only model type 2 replies from bookApi. On errno 0 it reads the chapter count and
     * has BookChaptersLoader load that many chapters for the chosen site and sid; once they
     * arrive, bookEntry takes the new sid, site and chapters, and loadBookFromDb applies the
     * switch.
     */
    @Override
    public void onResult(int modelType, JsonObject responseBody) {
        if (modelType == 2) {
            if (responseBody.get("errno").getAsInt() == 0) {
                JsonObject resultObject = responseBody.get("data").getAsJsonObject();
                if (resultObject != null) {
                    int chaptersCount = resultObject.get("count").getAsInt();
                    BookChaptersLoader loader = BookChaptersLoader.create(new BookChaptersLoader.ChapterLoadListener() {
                        @Override
                        public void onChaptersLoaded(String bookId, List<Chapter360Bean> chapters) {
                            //加载之后切换书源,存入数据库中
                            switchingSource = true;
                            avloadingTitleTV.setText("正在加载请稍等...");
                            ToastUtil.show(Reader360Activity.this, "切换书源成功");
                            bookEntry.setSid(newSid);
                            bookEntry.setSite(newSite);
                            // Replaces the chapter list in memory only; for shelved books the
                            // database rows change later in ReplyHandler.
                            bookEntry.setChapters(BookConverter.toOnlineChapters(bookId, chapters));
                            loadBookFromDb();
                        }
                    });
                    // Loads chaptersCount chapters for this bookid from the newly chosen site and
                    // sid.
                    loader.load(chaptersCount, bookEntry.getBookId(), newSite, newSid);
                }
            } else {
                AppLog.log(responseBody.toString());
                ToastUtil.show(Reader360Activity.this, "ERROR CODE : " + responseBody.get("errno").getAsInt());
            }
        }
    }


    /**
     * Applies a switched source: a shelved book first goes through DownloadBookService and is
     * reopened after ReplyHandler rewrites its rows; an unshelved book is reopened at once and the
     * switch ends here.
     */
    public void loadBookFromDb() {
        if (LitePalAttr.getInstance().getDbName() != "goodsearchbook_db") {
            LitePalDB litePalDB = LitePalDB.fromDefault("goodsearchbook_db");
            LitePal.use(litePalDB);
        }
        if (DataSupport.isExist(DBBookEntry.class, "bookid = ?", book.getBookid())) {
            //书架中的书交给下载服务处理,回复后再更新数据库
            sendSaveBookMessage();
        } else {
            // Nothing is stored for an unshelved book, so the switch is over.
            switchingSource = false;
            openBookAtCurrentChapter();
        }
    }

    /**
     * Sends message code -3 carrying the bookid; the service's reply with the same code starts the
     * database rewrite in ReplyHandler.
     */
    private void sendSaveBookMessage() {
        try {
            Message msg = Message.obtain(null, -3);
            Bundle args = new Bundle();
            args.putString("bookid", book.getBookid());
            msg.setData(args);
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            AppLog.log(e);
        }
    }

    /**
     * Sends message code -4 with no data, once the rewritten chapters have been saved.
     */
    private void sendStopMessage() {
        try {
            Message msg = Message.obtain(null, -4);
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            AppLog.log(e);
        }
    }

    /**
     * Hands the new chapter list to the engine and jumps to the current chapter index, clamped to
     * the last chapter of the new list. Example: reading chapter 120 when the new source has 100
     * chapters gives index 99; the jump runs on the GL thread with both positions 0.
     */
    private void openBookAtCurrentChapter() {
        book.setChapters(BookConverter.toEngineChapters(bookEntry.getChapters()));
        final int index = jniIntf.getCurrentChapterIndex() > bookEntry.getChapters().size() - 1 ? bookEntry.getChapters().size() - 1 : jniIntf.getCurrentChapterIndex();
        // The engine gets its own converted list, apart from the one set on book.
        jniIntf.initOnLineBookChapters(BookConverter.toEngineChapters(bookEntry.getChapters()));
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jniIntf.gotoChapter(index, 0, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The reply handler is unregistered so that the service stops holding this activity, and
        // the service is unbound before the base class tears down.
        if (serviceMessenger != null) {
            DownloadBookService.send(serviceMessenger, 1, null, replyMessenger);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Receives replies from DownloadBookService on the main looper; only code -3 is acted on.
     */
    class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -3: {
                    // For code -3, the shelf row takes the new sid and site with stateDownload
                    // reset to 0, the old chapter rows are deleted, and the new list is saved
                    // asynchronously.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("sid", bookEntry.getSid());
                    contentValues.put("site", bookEntry.getSite());
                    contentValues.put("stateDownload", 0);
                    DataSupport.updateAll(DBBookEntry.class, contentValues, "bookid = ?", book.getBookid());
                    // Deleting before saving keeps old and new chapter rows from mixing under one
                    // bookid.
                    DataSupport.deleteAll(DBChapterEntry.class, "bookid = ?", book.getBookid());
                    DataSupport.saveAllAsync(bookEntry.getChapters()).listen(new SaveCallback() {
                        @Override
                        public void onFinish(boolean success) {
                            AppLog.log("success:" + success);
                            // The switch flag clears and the stop message goes out even when
                            // saving failed; the book is reopened only on success.
                            switchingSource = false;
                            sendStopMessage();
                            if (success) {
                                openBookAtCurrentChapter();
                            }
                        }
                    });
                }
                // The break sits after the case block, so it still ends case -3.
                break;
            }
        }
    }

}
