/*
 * Drives a book detail screen from a server check, a set of BookInfoApi callbacks and a chapter
 * loader. All of these fill one shared Book360Bean. onResult stores book info, sources and chapter
 * data in bookBean and then calls the matching show method to render it. Chapter data starts
 * BookChaptersLoader, and its listener unlocks the read, bookshelf and download buttons. Those
 * buttons save a DBBookEntry with LitePal, open the reader, or bind DownloadBookService and
 * exchange Messenger messages with it. onDestroy releases the service, the broadcast receiver and
 * the loader in turn.
 */
package com.mivaza.book;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.book.search.FinishReceiver;
import com.book.search.goodsearchbook.ReaderApplication;
import com.book.search.goodsearchbook.base.BaseActivity;
import com.book.search.goodsearchbook.util.api.ApiClient;
import com.book.search.goodsearchbook.util.BookConverter;
import com.book.search.goodsearchbook.util.DensityUtil;
import com.book.search.goodsearchbook.util.IntentNavigator;
import com.book.search.goodsearchbook.util.PreferenceStore;
import com.book.search.goodsearchbook.util.ToastUtil;
import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.download.DownloadBookService;
import com.book.search.goodsearchbook.setting.FeedBackActivity;
import com.book.search.xsp.R;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.common.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qudu.commlibrary.util.CommToast;
import com.mivaza.book.adapter.SourceListAdapter;
import com.mivaza.book.bean.Book360Bean;
import com.mivaza.book.bean.Chapter360Bean;
import com.mivaza.book.bean.Source360Bean;
import com.thefinestartist.finestwebview.FinestWebView;
import com.wang.avi.AVLoadingIndicatorView;

import jp.wasabeef.glide.transformations.BlurTransformation;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

/**
 * Detail screen for the book whose id arrives in the "bid" extra. It first asks ApiClient whether
 * the book is still available, then loads details through BookInfoApi. BookInfoApi reports back
 * through onResult with type 1 (book info), 3 (source list) or 2 (chapter info). The three
 * bottom buttons stay disabled until loadChapters delivers a chapter list.
 */
public class Book360DetailsActivity extends BaseActivity implements BookInfoApi.BookInfoCallback {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title_toolbar)
    TextView tvTitleToolbar;
    @BindView(R.id.tv_bookname)
    TextView tvBookname;
    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.tv_author)
    TextView tvAuthor;
    @BindView(R.id.bg_bookcover)
    ImageView bgBookcover;
    @BindView(R.id.iv_bookcover)
    ImageView ivBookcover;
    @BindView(R.id.item_bookcover)
    PercentRelativeLayout itemBookcover;
    @BindView(R.id.tv_brief)
    ExpandableTextView tvBrief;
    @BindView(R.id.book_details_source)
    TextView bookDetailsSource;
    @BindView(R.id.book_details_category)
    TextView bookDetailsCategory;
    @BindView(R.id.text_book_comment_title)
    TextView textBookCommentTitle;
    @BindView(R.id.book_details_all_sourcelist)
    TextView bookDetailsAllSourcelist;
    @BindView(R.id.book_source_nums_tv)
    TextView bookSourceNumsTv;
    @BindView(R.id.recyclerview_sourcelist)
    RecyclerView recyclerviewSourcelist;
    @BindView(R.id.tv_chapter_newest)
    TextView tvChapterLast;
    @BindView(R.id.layout_chapter)
    RelativeLayout layoutChapter;
    @BindView(R.id.btn_read)
    Button btnRead;
    @BindView(R.id.layout_bottom_tool)
    LinearLayout layoutBottomTool;
    @BindView(R.id.shadow_top)
    ImageView shadowTop;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.e_reader_avloding_view)
    AVLoadingIndicatorView eReaderAvlodingView;
    @BindView(R.id.e_reader_avloding_view_tip)
    TextView loadingtip;
    @BindView(R.id.loadingview)
    RelativeLayout loadingview;
    @BindView(R.id.activity_detail_thumb_aplha)
    View activityDetailThumbAplha;
    @BindView(R.id.btn_downlaod)
    Button btnDownlaod;
    @BindView(R.id.btn_add_bookshelf)
    Button btnAddBookshelf;
    @BindView(R.id.scrollview)
    NestedScrollView scrollview;
    @BindView(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDestroy uses it to
     * decide whether to unregister replyMessenger.
     */
    Messenger serviceMessenger;
    /**
     * The reply channel registered with the service, sent again to unregister it.
     */
    Messenger replyMessenger;
    /**
     * Set once bindService succeeds; onDestroy uses it to decide whether to unbind.
     */
    boolean serviceBound;

    private String[] loadingTips =
            {
                    " ~ 很快就可以了 ~ ", " ~ 努力加载中 ~ ", " ~ 等我啊,嘘嘘一会就来 ~ ", " ~ 用上吃奶的劲去加载 ~ ",
                    " ~ 什么书啊这么多章节 ~ ", " ~ 这个可能会多等一会 ~ "
            };



    /**
     * Closes this screen when the "com.qudu.searchbook.addbookshelf" broadcast arrives. It is
     * registered at the end of onCreate and unregistered in onDestroy.
     */
    private FinishReceiver finishReceiver;

    /**
     * Created in initViews. It shows either the whole source list or its first five entries, so a
     * row position is also an index into bookBean's source list.
     */
    private SourceListAdapter sourceAdapter;

    /**
     * Taken from the "bid" extra. It starts as an empty string so the TextUtils.isEmpty check in
     * onCreate covers a missing extra as well.
     */
    private String bookId = "";
    /**
     * Created only in the successful ApiClient branch of onCreate, holding just the id; onResult
     * fills in the rest. The download and bookshelf handlers read it without a null check, and
     * they can only be reached after enableAllButtons, which runs after this is set.
     */
    private Book360Bean bookBean;

    /**
     * Stays null if the ApiClient check fails or rejects the book, so the source-click listener
     * and onDestroy test it before use.
     */
    private BookInfoApi sourceLoader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_360_detail);
        ButterKnife.bind(this);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Runs before any request is sent, so the buttons are already disabled and the loading
        // view shown when results start arriving.
        initViews();

        bookId = getIntent().getStringExtra("bid");
        // With no id, no request is made and the loading view from initViews stays visible.
        if (!TextUtils.isEmpty(bookId)) {

            // The request body is a one-key JSON object; for example, bid "123" is serialized to
            // {"bid":"123"}.
            Map<String, String> book360=new HashMap<>();
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            book360.put("bid",bookId);
            String mapListString=gson.toJson(book360);

            // The body is sent as UTF-8 JSON, matching the string built just above.
            RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),mapListString);

                // The call is asynchronous; Retrofit on Android delivers onResponse and onFailure
                // on the main thread, which is why the views can be touched directly inside them.
                ApiClient.getService(this).getBookInfo(body).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // A non-successful HTTP response falls through with no toast and no change
                        // to the loading view.
                        if(response!=null&&response.isSuccessful()) {
                            // Only the pair status 200 and result 1 takes the toast branch. Any
                            // other body, including one whose status is not 200, goes on to load
                            // the details.
                            if (response.body().get("status").getAsInt() == 200 && response.body().get("result").getAsInt() == 1) {
                                ToastUtil.show(Book360DetailsActivity.this, "该书已被下架");
                                if (loadingview.getVisibility() == View.VISIBLE) {
                                    loadingview.setVisibility(View.GONE);
                                }
                            } else {
                                // A fresh bean holds only the id at this point; the onResult types
                                // 1, 3 and 2 fill in its other fields.
                                bookBean = new Book360Bean();
                                bookBean.setBookid(bookId);
                                String url = "http://api.reader.m.so.com/mbook/index.php?m=mbook&c=index&a=detail&src=sohome&bid=" + bookId;
                                // This activity serves as both the context and the callback that
                                // receives onResult.
                                sourceLoader = new BookInfoApi(Book360DetailsActivity.this, url, Book360DetailsActivity.this);
                                sourceLoader.load();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network or parse failures show a toast and hide the loading view,
                        // leaving the buttons disabled.
                        ToastUtil.show(Book360DetailsActivity.this, "网络请求失败");
                        if (loadingview.getVisibility() == View.VISIBLE) {
                            loadingview.setVisibility(View.GONE);
                        }
                    }

                });
        }

        // The anonymous FinishReceiver only finishes the activity, and the cleanup in onDestroy
        // follows from that.
        finishReceiver = new FinishReceiver() {
            @Override
            public void onFinish() {
                finish();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qudu.searchbook.addbookshelf");
        registerReceiver(finishReceiver, intentFilter);
    }

    /**
     * Sets up the screen's starting state: buttons disabled, loading view shown, a transparent
     * toolbar title, a scroll-driven toolbar fade, and the source list with its click handler.
     */
    private void initViews() {
        coordinatorLayout.setFitsSystemWindows(false);
        disableAllButtons();
        loadingview.setVisibility(View.VISIBLE);
        loadingtip.setText("努力加载书信息");
        tvTitleToolbar.setAlpha(0);
        // Gives the overlay over the blurred cover a fixed alpha of 200 out of 255.
        activityDetailThumbAplha.getBackground().setAlpha(200);
        shadowTop.setVisibility(View.INVISIBLE);
        scrollview.setSmoothScrollingEnabled(true);
        // Fades the toolbar from transparent to opaque white over the first threshold pixels of
        // scroll, and shows the top shadow once the scroll goes past that point.
        scrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            float ratio = 0f;
            int alpha = 0;
            // 200dp is converted to pixels once, when the listener is created, using the screen
            // density.
            int threshold = DensityUtil.dpToPx(getBaseContext(), 200);

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // For example, with a threshold of 600px and scrollY 300, ratio is 0.5 and alpha
                // becomes 127, giving a half-opaque toolbar and title.
                if (scrollY <= threshold) {
                    ratio = (float) scrollY / threshold;
                    alpha = (int) (ratio * 255);
                    toolbar.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
                    // View alpha ranges from 0 to 1
                    tvTitleToolbar.setAlpha(alpha / 255f);
                    if (shadowTop.getVisibility() == View.VISIBLE) {
                        shadowTop.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Past the threshold, the full-alpha state is applied only while alpha is
                    // below 255, so further scrolling does no extra work until the user scrolls
                    // back under the threshold.
                    if (alpha < 255) {
                        alpha = 255;
                        toolbar.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
                        tvTitleToolbar.setAlpha(alpha / 255f);
                        shadowTop.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        recyclerviewSourcelist.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        sourceAdapter = new SourceListAdapter(this);
        recyclerviewSourcelist.setAdapter(sourceAdapter);
        // The position indexes bookBean's source list directly. This works because the adapter
        // shows either that whole list or its prefix subList(0, 5).
        sourceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The loading view is hidden again by onResult or by the chapter loader's
                // listener.
                loadingview.setVisibility(View.VISIBLE);
                Source360Bean sourceBean = bookBean.getSourcesList().get(position);
                // Marks the chosen host in the list before the reload finishes.
                sourceAdapter.setCurrentHost(sourceBean.getHost());
                if (sourceLoader != null) {
                    // Switching source reloads through the loader, and the results come back
                    // through onResult.
                    sourceLoader.loadSource(bookId, sourceBean.getHost(), sourceBean.getSid());
                }
            }
        });

    }

    /**
     * Each tap toggles the brief text between expanded and collapsed.
     */
    @OnClick(R.id.tv_brief)
    public void onClick(View view) {
        if (tvBrief.isExpanded()) {
            tvBrief.collapse();
        } else {
            tvBrief.expand();
        }
    }

    @OnClick(R.id.iv_back)
    public void finishClick() {
        finish();
    }

    /**
     * Needs a loaded title and at least one chapter. It then uses the first chapter's URL host to
     * choose between the in-app reader and a fallback web view; otherwise it reports the book as
     * unavailable and hides the loading view.
     */
    @OnClick(R.id.btn_read)
    public void onStartRead() {

        if (bookBean != null && !TextUtils.isEmpty(bookBean.getTitle())) {
            if (bookBean.getChaptersList() != null && bookBean.getChaptersList().size() > 0) {
                Uri uri = Uri.parse(bookBean.getChaptersList().get(0).getUrl());
                AppLog.log(uri.toString());
                // HostRules.findRule returns a string here; an empty result means no rule matches
                // this host, so the dialog branch is taken.
                String bookOrigin = HostRules.findRule(this, uri.getHost());
                if (bookOrigin.isEmpty()) {
                    // Only the positive button has a callback. The negative button has no handler
                    // attached here.
                    new MaterialDialog.Builder(Book360DetailsActivity.this).title("提示")
                            .content("暂不支持该书源转码,可换源或者跳转到原网页继续阅读")
                            .theme(Theme.LIGHT)
                            .positiveText("原网页阅读")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    // Opens the first chapter's URL in FinestWebView, titled with
                                    // that chapter's title.
                                    new FinestWebView.Builder(Book360DetailsActivity.this)
                                            .titleDefault(bookBean.getChaptersList().get(0).getTitle())
                                            .a(5)
                                            .b(false)
                                            .b(0)
                                            .d(DensityUtil.dpToPx(Book360DetailsActivity.this, 4))
                                            .c(R.color.color_book_public)
                                            .g(false)
                                            .a(false)
                                            .c(false)
                                            .e(false)
                                            .f(false)
                                            .d(false)
                                            .show(bookBean.getChaptersList().get(0).getUrl());
                                }
                            })
                            .negativeText("换源")
                            .show();
                } else {
                    if (bookBean != null && bookBean.getSourcesList() != null && !bookBean.getSourcesList().isEmpty()) {
                        // A book already on the shelf is opened by its id; otherwise a new
                        // DBBookEntry converted from bookBean is passed to the reader.
                        if (isBookInShelf(bookId)) {
                            IntentNavigator.openBookById(this, bookId);
                        } else {
                            IntentNavigator.openBookEntry(this, BookConverter.toDbEntry(bookBean), 0);
                        }
                    } else {
                        ToastUtil.show(this, "暂无可用书源");
                    }
                }

            } else {
                // A title with an empty or null chapter list is reported with the same message as
                // a missing title.
                ToastUtil.show(this, "该书籍已经下架");
                if (loadingview.getVisibility() == View.VISIBLE) {
                    loadingview.setVisibility(View.GONE);
                }
            }
        } else {
            ToastUtil.show(this, "该书籍已经下架");
            if (loadingview.getVisibility() == View.VISIBLE) {
                loadingview.setVisibility(View.GONE);
            }
        }
    }



    /**
     * If the book is not yet on the shelf, it is saved first and the download starts in the save
     * callback. Otherwise the download starts straight away.
     */
    @OnClick(R.id.btn_downlaod)
    public void onStarDownLoad() {
        if (!isBookInShelf(bookBean.getBookid())) {
            final DBBookEntry bookEntry = BookConverter.toDbEntry(bookBean);
            loadingview.setVisibility(View.VISIBLE);

            // saveBookEntry calls this callback only when bookEntry.save() succeeds. If the save
            // fails, the download is never started.
            saveBookEntry(bookEntry, new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    loadingview.setVisibility(View.GONE);
                    btnAddBookshelf.setText("已在书架");
                    disableButton(btnAddBookshelf);
                    CommToast.show(Book360DetailsActivity.this, "-已自动加入书架-\n开始缓存");
                    startDownload();
                }
            });
        } else {
            CommToast.show(this, "开始缓存");
            startDownload();
        }

    }

    /**
     * Every row with this bookid gets statedownload 1 before the service is bound.
     * BIND_AUTO_CREATE creates the service if it is not already running. The actual request is
     * sent from onServiceConnected, or straight away while still connected.
     */
    private void startDownload() {
        disableButton(btnDownlaod);
        btnDownlaod.setText("缓存中..");
        ContentValues values = new ContentValues();
        values.put("statedownload", 1);
        // Marks every matching row before the service is involved; by this point the entry is
        // already on the shelf.
        DataSupport.updateAll(DBBookEntry.class, values, "bookid=?", bookBean.getBookid());
        if (serviceMessenger != null) {
            // Still connected from an earlier download (a retry after an error):
            // onServiceConnected does not run again, so the request is sent here.
            DownloadBookService.send(serviceMessenger, 2, bookBean.getBookid(), null);
            return;
        }
        // bindService returns false when the service cannot be bound. serviceBound then stays
        // false, and onDestroy skips unbindService.
        serviceBound = bindService(new Intent(this, DownloadBookService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Checks the shelf using the converted entry's id. A book that is already there only updates
     * the button; otherwise it is saved together with its known chapters.
     */
    @OnClick(R.id.btn_add_bookshelf)
    public void onAddToBookShelf() {
        final DBBookEntry bookEntry = BookConverter.toDbEntry(bookBean);
        if (DataSupport.isExist(DBBookEntry.class, "bookid = ?", bookEntry.getBookId())) {
            CommToast.show(this, "已加入书架");
            btnAddBookshelf.setText("已在书架");
            disableButton(btnAddBookshelf);
        } else {
            loadingview.setVisibility(View.VISIBLE);

            saveBookEntry(bookEntry, new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    loadingview.setVisibility(View.GONE);
                    btnAddBookshelf.setText("已在书架");
                    disableButton(btnAddBookshelf);
                    // The ReaderApplication.setBookState call runs only when the PreferenceStore
                    // flag isNotifyBookShelf is set.
                    if (PreferenceStore.getInstance(Book360DetailsActivity.this).isNotifyBookShelf()) {
                        ReaderApplication.setBookState(bookEntry.getBookId(), 1);
                    }
                }
            });
        }
    }

    /**
     * Stamps the add and update times with the current clock, saves the entry, and only then saves
     * its chapters asynchronously. saveCallback fires after the chapters are saved.
     */
    private void saveBookEntry(DBBookEntry bookEntry, SaveCallback saveCallback) {
        bookEntry.setBookAddTime(System.currentTimeMillis());
        bookEntry.setBookUpdateTime(System.currentTimeMillis());
        // LitePal's save returns false instead of throwing. In that case the loading view is
        // hidden here, because the callback will not run.
        if (bookEntry.save()) {
            // if saving book entry succeeds, save all chapters we already know
            DataSupport.saveAllAsync(bookEntry.getChapters()).listen(saveCallback);
        } else {
            loadingview.setVisibility(View.GONE);
            ToastUtil.show(this, "加入书架失败");
        }
    }

    /**
     * Checks for a row in the bookid column; this is the same test that onAddToBookShelf makes
     * inline.
     */
    private boolean isBookInShelf(String bookId) {
        return DataSupport.isExist(DBBookEntry.class, "bookid = ?", bookId);
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(android.content.ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                // what=0 carries replyTo to register the reply handler, and it is sent before the
                // what=2 download request so the state replies for that request have a registered
                // receiver.
                Message msg = Message.obtain(null,
                        0);
                // The no-argument Handler binds to the current thread's looper. Since
                // onServiceConnected runs on the main thread, the handler can update the buttons
                // directly.
                replyMessenger = new Messenger(new DownloadStateHandler());
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

                Bundle data = new Bundle();
                data.putString("bookid", bookBean.getBookid());
                msg = Message.obtain(null,
                        2);
                msg.setData(data);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                AppLog.log(e);
            }
        }

        // If a messenger is still held, message what=1 is sent through it. The messenger is then
        // cleared, which also stops onDestroy from unregistering.
        public void onServiceDisconnected(android.content.ComponentName name) {
            if (serviceMessenger != null) {
                try {
                    serviceMessenger.send(Message.obtain(null,
                            1));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            serviceMessenger = null;
        }
    };

    // 下载状态
    class DownloadStateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            // Replies without data, or for another book id, are ignored. bookBean is already set
            // because a download had to start before this handler existed.
            if (data != null && bookBean.getBookid().equals(data.getString("bookid"))) {
                // getInt returns 0 when the key is missing, which falls into the default branch.
                int stateDownload = data.getInt("stateDownload");
                switch (stateDownload) {
                    // On completion the button keeps its "缓存中.." disabled state and only its text
                    // changes.
                    case 3://全部下载完成
                        btnDownlaod.setText("缓存完成");
                        break;
                    // Re-enabling allows a retry. A retry goes through startDownload's
                    // still-connected path, because the binding is kept.
                    case 4://下载出错
                        btnDownlaod.setText("缓存出错");
                        enableButton(btnDownlaod);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }

        }

    }


    @Override
    protected void onDestroy() {

        // While connected, the reply handler is unregistered so that the service stops holding
        // this activity. A bind is released even if the service has not connected yet or has
        // disconnected.
        if (serviceMessenger != null) {
            DownloadBookService.send(serviceMessenger, 1, null, replyMessenger);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }

        // Pairs with registerReceiver in onCreate.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }

        // Cancels the loader only when one was created, which needs the ApiClient check to have
        // passed.
        if (sourceLoader != null) {
            sourceLoader.cancel();
        }

        super.onDestroy();
    }




    /**
     * Toggles between the first five sources and the full list. For example, with 8 sources the
     * first tap shows all 8 and the next tap, seeing 8 > 5, cuts back to 5. With five or fewer the
     * link is hidden by showSourceList.
     */
    @OnClick(R.id.book_details_all_sourcelist)
    public void allSourceList() {

        if (sourceAdapter != null) {
            if (sourceAdapter.getItemCount() > 5) {
                sourceAdapter.setNewData(bookBean.getSourcesList().subList(0, 5));
                bookDetailsAllSourcelist.setText("展开查看全部");
            } else {
                sourceAdapter.setNewData(bookBean.getSourcesList());
                bookDetailsAllSourcelist.setText("收起查看部分");
            }
        }

    }
    /**
     * Called only from the chapter loader's listener, so the buttons unlock once a chapter list
     * has arrived.
     */
    private void enableAllButtons() {
        enableButton(btnRead);
        enableButton(btnAddBookshelf);
        enableButton(btnDownlaod);
    }

    /**
     * The alpha of 1.0 against 0.5 in disableButton is the only visual difference between the two
     * states.
     */
    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    private void disableAllButtons() {
        disableButton(btnRead);
        disableButton(btnAddBookshelf);
        disableButton(btnDownlaod);
    }

    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }
    @Override
    public void onResult(int type, JsonObject json) {
        // Results that arrive after finish() has been called are dropped. Any missing JSON field
        // or null object in the branches below throws, and the catch shows one generic toast and
        // hides the loading view.
        try {
            if (isFinishing())
                return;
            // A status of 200 fills the bean's descriptive fields and its current source from the
            // sourcesite, sourcename and sourceid fields, then renders them. Any other status
            // shows the server's msg.
            if (type == 1) {  // 书籍信息
                if (json.get("status").getAsInt() == 200) {
                    bookBean.setAuthor(json.get("author").getAsString());
                    bookBean.setBrief(json.get("brief").getAsString());
                    bookBean.setCover(json.get("cover").getAsString());
                    bookBean.setStatus(json.get("bookstatus").getAsString());
                    bookBean.setCatrgory(json.get("category").getAsString());
                    bookBean.setTitle(json.get("name").getAsString());
                    bookBean.setToken(json.get("token").getAsString());
                    Source360Bean source = new Source360Bean();
                    source.setHost(json.get("sourcesite").getAsString());
                    source.setName(json.get("sourcename").getAsString());
                    source.setSid(json.get("sourceid").getAsString());
                    bookBean.setSource(source);
                    showBookInfo();
                } else {
                    AppLog.log(json.get("msg").getAsString());
                    ToastUtil.show(this, json.get("msg").getAsString());
                    if (loadingview.getVisibility() == View.VISIBLE) {
                        loadingview.setVisibility(View.GONE);
                    }
                }
            }
            // Replaces the whole source list. A missing "sourcelist" array leaves the previous
            // list and the display unchanged.
            if (type == 3) {  // 书籍信息的书源
                if (json.get("status").getAsInt() == 200) {
                    JsonArray sources = json.getAsJsonArray("sourcelist");
                    if (sources != null) {
                        List<Source360Bean> sourceslist = new ArrayList<>();
                        // Every entry must carry all five source fields; if one is missing, the
                        // whole response ends in the catch branch below.
                        for (int i = 0; i < sources.size(); i++) {
                            JsonObject sourceJson = sources.get(i).getAsJsonObject();
                            Source360Bean source = new Source360Bean();
                            source.setHost(sourceJson.get("sourcesite").getAsString());
                            source.setName(sourceJson.get("sourcename").getAsString());
                            source.setSid(sourceJson.get("sourceid").getAsString());
                            source.setNewchapter(sourceJson.get("sourcenewchapter").getAsString());
                            source.setUpdatetime(sourceJson.get("sourceupdatetime").getAsString());
                            sourceslist.add(source);
                        }
                        bookBean.setSourcesList(sourceslist);
                        showSourceList();
                    }

                } else {
                    AppLog.log(json.get("msg").getAsString());
                    ToastUtil.show(this, json.get("msg").getAsString());
                    if (loadingview.getVisibility() == View.VISIBLE) {
                        loadingview.setVisibility(View.GONE);
                    }
                }
            }
            // Reads the chapter count, starts the full chapter load, then parses the inline
            // chapter array and the latest-chapter meta into the bean.
            if (type == 2) {  // 360 加载书籍章节
                if (json != null && json.get("errno") != null) {
                    if (json.get("errno").getAsInt() == 0) {
                        JsonObject dataJson = json.get("data").getAsJsonObject();
                        if (dataJson != null) {
                            // The count is passed to loadChapters as its progressCount, with 0 as
                            // the start.
                            int count = dataJson.get("count").getAsInt();
                            bookBean.setChapterCount(count);
                            loadingtip.setText("努力加载章节");
                            // This runs before the inline chapters are parsed. When the loader
                            // finishes, its list replaces whatever is set at the chapter list
                            // below.
                            loadChapters(0, bookBean.getChapterCount(), bookId,
                                    bookBean.getSource().getHost(), bookBean.getSource().getSid(), bookBean.getToken());
                            // Gson's get returns null for an absent key, so a missing "chapters"
                            // field throws here and is handled by the catch branch.
                            JsonArray chaptersArray = dataJson.get("chapters").getAsJsonArray();
                            if (chaptersArray != null) {
                                List<Chapter360Bean> chapters = new ArrayList<>();
                                for (int i = 0; i < chaptersArray.size(); i++) {
                                    JsonObject chapterJson = chaptersArray.get(i).getAsJsonObject();
                                    if (chapterJson != null) {
                                        Chapter360Bean chapter = new Chapter360Bean();
                                        chapter.setCid(chapterJson.get("cid").getAsString());
                                        chapter.setIndex(chapterJson.get("index").getAsInt());
                                        chapter.setTitle(chapterJson.get("title").getAsString());
                                        chapter.setUrl(chapterJson.get("url").getAsString());
                                        chapter.setVip(chapterJson.get("vip").getAsInt());
                                        chapters.add(chapter);
                                    }
                                }
                                bookBean.setChaptersList(chapters);
                            }
                            //tv_chapter_newest
                            JsonObject metaJson = dataJson.get("meta").getAsJsonObject();
                            if (metaJson != null) {
                                Chapter360Bean latestChapter = new Chapter360Bean();
                                JsonObject latestJson = metaJson.get("latest").getAsJsonObject();
                                if (latestJson != null) {
                                    latestChapter.setCid(latestJson.get("cid").getAsString());
                                    latestChapter.setIndex(latestJson.get("index").getAsInt());
                                    latestChapter.setTitle(latestJson.get("title").getAsString());
                                    latestChapter.setUrl(latestJson.get("url").getAsString());
                                    latestChapter.setVip(latestJson.get("vip").getAsInt());
                                    bookBean.setNewschapter(latestChapter);
                                    showNewestChapter();
                                } else {
                                    ToastUtil.show(this, "最新章节信息加载失败,请换源或重试!");
                                    if (loadingview.getVisibility() == View.VISIBLE) {
                                        loadingview.setVisibility(View.GONE);
                                    }
                                }
                                // The update time is stored even when the latest-chapter object
                                // was missing.
                                bookBean.setNewschaptertime(metaJson.get("update_time").getAsString());
                            } else {
                                ToastUtil.show(this, "最新章节信息加载失败,请换源或重试!");
                                if (loadingview.getVisibility() == View.VISIBLE) {
                                    loadingview.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        AppLog.log(json.toString());
                        ToastUtil.show(this, "加载章节列表失败,请重试!");
                        if (loadingview.getVisibility() == View.VISIBLE) {
                            loadingview.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastUtil.show(this, "加载章节失败,请换源或重试!");
                    if (loadingview.getVisibility() == View.VISIBLE) {
                        loadingview.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            // Unlike the other error branches, this hides the loading view without checking
            // whether it is visible.
            ToastUtil.show(this, "全网加载失败,请换源或重试!");
            loadingview.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header views from bookBean. The cover is loaded twice: once sharp with a
     * placeholder, and once blurred with radius 25 as the background.
     */
    private void showBookInfo() {
        Glide.with(this).load(bookBean.getCover()).placeholder(R.mipmap.holder_bookcover).crossFade().into(ivBookcover);
        Glide.with(this)
                .load(bookBean.getCover())
                .bitmapTransform(new BlurTransformation(this, 25))
                .crossFade()
                .into(bgBookcover);
        tvTitleToolbar.setText(bookBean.getTitle());
        tvAuthor.setText("作者:"+bookBean.getAuthor());
        tvBookname.setText(bookBean.getTitle());
        tvStatus.setText("状态:"+bookBean.getStatus());
        bookDetailsCategory.setText("分类:"+bookBean.getCatrgory());
        // Shows the name of the source set by the type 1 result, not the one selected in the list.
        bookDetailsSource.setText(bookBean.getSource().getName());
        tvBrief.setText(bookBean.getBrief());
    }

    /**
     * Shows the source count and refreshes the list. It keeps the current expanded or collapsed
     * state by checking the link's text, so a reload after switching source does not collapse an
     * expanded list.
     */
    private void showSourceList() {
        if (sourceAdapter != null) {
            int bsize = bookBean.getSourcesList().size();
            sourceAdapter.setCurrentHost(bookBean.getSource().getHost());
            bookSourceNumsTv.setText("共" + bsize + "条");
            if (bsize > 5) {
                bookDetailsAllSourcelist.setVisibility(View.VISIBLE);
                // For example, with 12 sources and the link reading "收起查看部分", all 12 are shown;
                // with any other text, only the first 5 are.
                if (bookDetailsAllSourcelist.getText().equals("收起查看部分")) {
                    sourceAdapter.setNewData(bookBean.getSourcesList());
                } else {
                    sourceAdapter.setNewData(bookBean.getSourcesList().subList(0, 5));
                }
            } else {
                bookDetailsAllSourcelist.setVisibility(View.GONE);
                sourceAdapter.setNewData(bookBean.getSourcesList());
            }
        }
    }
    /**
     * Requires bookBean.getNewschapter() to be set, which type 2 does just before calling this.
     */
    private void showNewestChapter() {
        tvChapterLast.setText(bookBean.getNewschapter().getTitle());
    }

    /**
     * Clicking layout_download opens FeedBackActivity through IntentNavigator.
     */
    @OnClick(R.id.layout_download)
    public void feedback() {
        IntentNavigator.startActivity(Book360DetailsActivity.this, FeedBackActivity.class);
    }

    /**
     * Starts BookChaptersLoader for this book and source over the range from currentCount to
     * progressCount. Its listener hides the loading view, replaces the bean's chapter list with
     * the loaded one, and unlocks all three buttons.
     */
    private void loadChapters(final int currentCount, final int progressCount, final String bookId, String host, String sourceid, String token) {
        BookChaptersLoader.create(new BookChaptersLoader.ChapterLoadListener() {
            @Override
            public void onChaptersLoaded(String book, List<Chapter360Bean> chapters) {
                loadingview.setVisibility(View.GONE);
                bookBean.setChaptersList(chapters);
                enableAllButtons();
            }



        }).load(currentCount, progressCount, bookId, host, sourceid);
    }


}
