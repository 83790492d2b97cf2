/*
 * Shows one book's details, reading list, recommendations and comments, and handles reading,
 * shelving and caching it. The book arrives either by id, where one server call returns both the
 * book info and its detail, or as a JSON extra, after which only the detail is fetched. fillDetail
 * stores the detail map; chapter browsing, reading and shelf saving all read chapters from it, and
 * the action buttons stay disabled until a fetch succeeds. Caching first saves the book and its
 * chapters locally, then binds to the download service and exchanges Messengers so state replies
 * update the cache button. onDestroy cancels pending calls, unregisters the reply channel, unbinds
 * and removes the close receiver.
 */
package com.book.search.goodsearchbook.detail;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.book.search.FinishReceiver;
import com.book.search.goodsearchbook.R;
import com.book.search.goodsearchbook.ReaderApplication;
import com.book.search.goodsearchbook.base.BaseActivity;
import com.book.search.goodsearchbook.bookcomment.ActivityBookComment;
import com.book.search.goodsearchbook.bookcomment.ActivityBookCommentAll;
import com.book.search.goodsearchbook.bookcomment.BookCommentAdapter;
import com.book.search.goodsearchbook.bookstore.tag.TagBookListActivity;
import com.book.search.goodsearchbook.bookstore.topic.TopicGridAdapter;
import com.book.search.goodsearchbook.util.api.ApiClient;
import com.book.search.goodsearchbook.util.AppUtil;
import com.book.search.goodsearchbook.util.BookConverter;
import com.book.search.goodsearchbook.util.DensityUtil;
import com.book.search.goodsearchbook.util.FormatUtils;
import com.book.search.goodsearchbook.util.IntentNavigator;
import com.book.search.goodsearchbook.util.PreferenceStore;
import com.book.search.goodsearchbook.util.ToastUtil;
import com.book.search.goodsearchbook.data.bean.ChapterBean;
import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.data.db.entry.DBChapterEntry;
import com.book.search.goodsearchbook.data.netbean.NetBook;
import com.book.search.goodsearchbook.data.netbean.NetBookCommentBean;
import com.book.search.goodsearchbook.download.DownloadBookService;
import com.bumptech.glide.Glide;
import com.common.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qudu.commlibrary.util.CommToast;

import jp.wasabeef.glide.transformations.BlurTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

public class BookDetailActivity extends BaseActivity {

    /**
     * Both pending requests are kept so onDestroy can cancel whichever is still running; a reply
     * arriving after destruction would otherwise touch released views.
     */
    Call<Map> bookInfoCall, bookDetailCall;
    /**
     * This is non-null only while connected to the download service. onDestroy uses it to decide
     * whether to unregister replyMessenger.
     */
    Messenger serviceMessenger;
    /**
     * The reply channel registered with the service, sent again to unregister it.
     */
    Messenger replyMessenger;
    /**
     * Set once bindService succeeds. onDestroy uses it to decide whether to unbind.
     */
    boolean serviceBound;
    /**
     * Null until parsed from the extra or from the by-id response; the buttons whose handlers read
     * it start disabled and are enabled only after a detail fetch succeeds.
     */
    NetBook bookInfo;
    @BindView(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * 书籍状态
     */
    @BindView(R.id.tv_status)
    TextView tvStatus;
    /**
     * 总共章节
     */
    @BindView(R.id.tv_chapterSize)
    TextView tvChapterSize;
    /**
     * 作者
     */
    @BindView(R.id.tv_author)
    TextView tvAuthor;
    @BindView(R.id.tv_title_toolbar)
    TextView tvTitleToobar;
    @BindView(R.id.activity_detail_thumb_aplha)
    View activityDetailThumbAplha;
    @BindView(R.id.tv_bookname)
    TextView tvBookname;
    @BindView(R.id.item_book_details_ratingbar)
    MaterialRatingBar itemBookDetailsRatingbar;
    @BindView(R.id.tv_chapter_last)
    TextView tvChapterLast;
    @BindView(R.id.item_book_details_pingfen_tv)
    TextView itemBookDetailsPingfenTv;
    @BindView(R.id.iv_bookcover)
    ImageView ivBookcover;
    @BindView(R.id.bg_bookcover)
    ImageView bgBookcover;
    /**
     * 标签列表
     */
    @BindView(R.id.tagGroup)
    TagGroup tagGroup;
    /**
     * 书籍简介
     */
    @BindView(R.id.tv_brief)
    ExpandableTextView tvBiref;
    /**
     * 类别
     */
    @BindView(R.id.tv_category)
    TextView tvCategory;
    /**
     * 来源/授权方
     */
    @BindView(R.id.book_details_bottom_more_info_source_title)
    TextView bookDetailsBottomMoreInfoSourceTitle;
    @BindView(R.id.tv_source)
    TextView tvSource;
    @BindView(R.id.book_details_bottom_more_info_mianze)
    TextView bookDetailsBottomMoreInfoMianze;
    /**
     * 最近章节更新
     */
    @BindView(R.id.tv_chapter_updatetime)
    TextView bookChapterUpdatetime;
    @BindView(R.id.shadow_top)
    ImageView shadwoTop;
    /**
     * 在读人数
     */
    @BindView(R.id.book_details_booksreadnum_tv)
    TextView bookDetailsBooksreadnumTv;
    /**
     * 评分布局
     */
    @BindView(R.id.layout_ratingBar)
    RelativeLayout layoutRatingBar;
    /**
     * 字数布局
     */
    @BindView(R.id.tv_words_layout)
    LinearLayout tvWordsLayout;
    /**
     * 书籍总字数
     */
    @BindView(R.id.tv_words)
    TextView tvWords;
    @BindView(R.id.recyclerview_recommend)
    RecyclerView recyclerViewRecommend;
    /**
     * Three-column grid of recommended books, filled from the detail map's "recommendbooks" list
     * in fillDetail.
     */
    private TopicGridAdapter recommendAdapter;
    /**
     * 章节布局
     */
    @BindView(R.id.layout_chapter)
    RelativeLayout layoutChapter;

    /**
     * scrollView
     */
    @BindView(R.id.scrollview)
    NestedScrollView scrollView;

    /**
     * 加载中对象
     */
    @BindView(R.id.loadingview)
    RelativeLayout loadingView;

    /**
     * 缓存 阅读 加入书架 按钮
     */
    @BindView(R.id.btn_read)
    Button btnRead;
    @BindView(R.id.btn_add_bookshelf)
    Button btnAddBookshelf;
    @BindView(R.id.btn_downlaod)
    Button btnDownload;
    /**
     * 返回的书籍详情map信息
     */
    private Map bookDetailMap;
    /**
     * Chooses the load path in initViews: true fetches everything by the "bookid" extra, false
     * parses a "bookinfo" JSON extra.
     */
    private boolean byBookId = false;

    /**
     * Finishes this screen when a broadcast matching its filter arrives; kept so onDestroy can
     * unregister it.
     */
    private FinishReceiver closeReceiver;
    @BindView(R.id.book_comment_nums_tv)
    TextView bookCommentNumsTv;
    @BindView(R.id.book_details_none_comment_view)
    LinearLayout bookDetailsNoneCommentView;
    @BindView(R.id.recyclerview_comment)
    RecyclerView recyclerviewComment;
    @BindView(R.id.book_details_all_comment)
    Button bookDetailsAllComment;

    /**
     * 启动方法
     *
     * @param context
     * @param bookId
     * @param byBookId
     */
    public static void launch(Context context, String bookId, boolean byBookId) {
        // Only "bookid" and "byBookid" are set here, so a caller passing false must also supply
        // the "bookinfo" JSON extra, or initViews loads nothing.
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("byBookid", byBookId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // Views must be bound before initViews, which touches nearly every bound field.
        ButterKnife.bind(this);
        // setStatusBarColor exists only from Lollipop on; older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // Read before initViews because initViews branches on it to pick the load path.
        byBookId = getIntent().getBooleanExtra("byBookid", false);
        initViews();
        registerCloseReceiver();
    }

    private void initViews() {
        // Initial state before data arrives: actions disabled, toolbar title fully transparent and
        // the top shadow hidden until the user scrolls.
        coordinatorLayout.setFitsSystemWindows(false);
        disableActions();
        tvTitleToobar.setAlpha(0);
        // Background alpha is on a 0 to 255 scale, so 200 leaves the overlay about 78% opaque.
        activityDetailThumbAplha.getBackground().setAlpha(200);
        shadwoTop.setVisibility(View.INVISIBLE);
        scrollView.setSmoothScrollingEnabled(true);
        // Fades the toolbar from transparent to white over the first 200dp of scrolling and shows
        // the shadow once past it.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            int alpha = 0;
            float ratio = 0;
            // Converted once to pixels; on a screen where 200dp is 400px, that is the scroll
            // distance over which the fade runs.
            int maxScroll = DensityUtil.dpToPx(getBaseContext(), 200);

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // With maxScroll 400, scrollY 100 gives ratio 0.25 and alpha (int)63.75 = 63, so
                // the title alpha is 63/255, about 0.25.
                if (scrollY <= maxScroll) {
                    ratio = (float) scrollY / maxScroll;
                    alpha = (int) (ratio * 255);
                    toolbar.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
                    // View alpha ranges from 0 to 1
                    tvTitleToobar.setAlpha(alpha / 255f);
                    if (shadwoTop.getVisibility() == View.VISIBLE) {
                        shadwoTop.setVisibility(View.INVISIBLE);
                    }
                } else if (alpha < 255) {
                    alpha = 255;
                    toolbar.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
                    tvTitleToobar.setAlpha(alpha / 255f);
                    shadwoTop.setVisibility(View.VISIBLE);
                }
            }
        });
        // Three columns per row for the recommendation grid.
        recyclerViewRecommend.setLayoutManager(new GridLayoutManager(this, 3));
        recommendAdapter = new TopicGridAdapter(this);
        recyclerViewRecommend.setAdapter(recommendAdapter);
        // The by-id path fetches book info and detail in one call; the other path can show the
        // header at once from the extra and fetches only the detail.
        if (byBookId) {
            loadBookFromServer();
        } else {
            String bookInfoJson = getIntent().getStringExtra("bookinfo");
            if (!TextUtils.isEmpty(bookInfoJson)) {
                // On a parse failure bookInfo stays null, nothing is requested, and the screen
                // stays in the disabled state set above.
                try {
                    bookInfo = new Gson().fromJson(bookInfoJson, NetBook.class);
                    bindBookInfo();
                    loadBookDetail();
                } catch (Exception e) {
                    bookInfo = null;
                }
            }
        }
    }

    private void registerCloseReceiver() {
        // The receiver simply closes this screen; the action it listens for is set in the filter
        // below.
        closeReceiver = new FinishReceiver() {
            @Override
            public void onFinish() {
                BookDetailActivity.this.finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qudu.searchbook.addbookshelf");
        registerReceiver(closeReceiver, filter);
    }

    /**
     * Requires bookInfo to be set; both load paths call it right after assigning bookInfo and
     * before fillDetail.
     */
    private void bindBookInfo() {
        tvTitleToobar.setText(bookInfo.getName());
        tvAuthor.setText("作者:" + bookInfo.getAuthor());
        tvBookname.setText(bookInfo.getName());
        tvStatus.setText("状态:" + AppUtil.getStatusText(bookInfo.getFinish()));
        bookDetailsBooksreadnumTv.setText("在读人数:" + bookInfo.getReadnum() + "人");
        // An empty tag result hides the group entirely; each tag opens the list of books under
        // that tag.
        String[] tags = AppUtil.splitWords(bookInfo.getTags());
        if (tags.length != 0) {
            tagGroup.setVisibility(View.VISIBLE);
            tagGroup.setTags(tags);
            tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {
                    TagBookListActivity.launch(BookDetailActivity.this, tag);
                }
            });
        } else {
            tagGroup.setVisibility(View.GONE);
        }
        tvBiref.setText(bookInfo.getBrief());
        tvCategory.setText(bookInfo.getCategory().getName());
        tvChapterLast.setText(bookInfo.getNewestchaptertitle());
        // The update time is expected as seconds and multiplied by 1000 for milliseconds, e.g.
        // "1500000000" becomes 1500000000000; any non-numeric value is shown as is.
        try {
            long updateTime = Long.parseLong(bookInfo.getNewestchapterupdatetime());
            bookChapterUpdatetime.setText(FormatUtils.formatTimestamp(updateTime * 1000 + ""));
        } catch (Exception e) {
            bookChapterUpdatetime.setText(bookInfo.getNewestchapterupdatetime());
        }
        // The score is halved for the star bar, e.g. 8 fills 4 stars while the text reads "8分"; a
        // score of 0 or less hides the whole rating layout.
        if (bookInfo.getBookratingstarnum() > 0) {
            layoutRatingBar.setVisibility(View.VISIBLE);
            itemBookDetailsRatingbar.setRating(bookInfo.getBookratingstarnum() / 2);
            itemBookDetailsPingfenTv.setText(bookInfo.getBookratingstarnum() + "分");
        } else {
            layoutRatingBar.setVisibility(View.INVISIBLE);
        }
        // Auth value 1 shows the licensor's name, word count, readers and licence notice; any
        // other value shows the source's base URL and the generic disclaimer, and hides words and
        // readers.
        if (bookInfo.getAuth() == 1) {
            bookDetailsBottomMoreInfoSourceTitle.setText("授权方:");
            tvSource.setText(bookInfo.getSource().getName());
            bookDetailsBottomMoreInfoMianze.setText("免责声明:本书版权由'" + bookInfo.getSource().getName() + "'授权示例阅读平台使用,若书中含有不良信息请及时告知。");
            tvWordsLayout.setVisibility(View.VISIBLE);
            tvWords.setText(FormatUtils.formatWordCount(bookInfo.getWords()));
            bookDetailsBooksreadnumTv.setVisibility(View.VISIBLE);
        } else {
            bookDetailsBottomMoreInfoSourceTitle.setText("来源:");
            tvSource.setText(bookInfo.getSource().getBaseurl());
            bookDetailsBottomMoreInfoMianze.setVisibility(View.VISIBLE);
            tvWordsLayout.setVisibility(View.GONE);
            bookDetailsBooksreadnumTv.setVisibility(View.GONE);
        }
        //封面
        Glide.with(this).load(bookInfo.getCover())
                .placeholder(R.mipmap.holder_bookcover).crossFade().into(ivBookcover);
        //封面背景
        Glide.with(this).load(bookInfo.getCover())
                .bitmapTransform(new BlurTransformation(this, 25))
                .crossFade().into(bgBookcover);
    }

    /**
     * Clicking the brief toggles it between expanded and collapsed.
     */
    @OnClick(R.id.tv_brief)
    public void onClick(View view) {
        if (tvBiref.isExpanded()) {
            tvBiref.collapse();
        } else {
            tvBiref.expand();
        }
    }

    /**
     * 点击展开章节列表
     */
    @OnClick(R.id.layout_chapter)
    public void chapterClick() {
        // The chapter list opens only after a detail fetch has stored the map; before that, clicks
        // are ignored.
        if (bookDetailMap != null) {
            Intent intent = new Intent(this, ChapterListActivity.class);
            intent.putExtra("bookid", bookInfo.getBookid());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.fade_out);
        }
    }

    @OnClick(R.id.finish_btn)
    public void finishClick() {
        finish();
    }

    /**
     * One request returns both "bookinfo" and the detail fields in the same "result" map, so that
     * map feeds both bindBookInfo and fillDetail.
     */
    private void loadBookFromServer() {
        loadingView.setVisibility(View.VISIBLE);
        bookInfoCall = ApiClient.getInstance(getBaseContext()).getBookInfo(getIntent().getStringExtra("bookid"));
        bookInfoCall.enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                loadingView.setVisibility(View.GONE);
                // A reply counts as success only if AppUtil accepts the body and "result" is
                // present; otherwise actions stay disabled and the body is logged.
                if (AppUtil.isRequestSuccess(response.body()) && response.body().get("result") != null) {
                    Map rel = (Map) response.body().get("result");
                    // The nested "bookinfo" value is an untyped map, so it is serialized back to
                    // JSON and parsed again to get a typed NetBook.
                    String bookInfoJson = new Gson().toJson(rel.get("bookinfo"));
                    bookInfo = new Gson().fromJson(bookInfoJson, NetBook.class);
                    bindBookInfo();
                    fillDetail(rel);
                    enableActions();
                } else {
                    disableActions();
                    AppLog.log(response.body());
                }
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                // Network failure leaves the loaded header, if any, but keeps every action
                // disabled.
                AppLog.log("获取数据失败..");
                loadingView.setVisibility(View.GONE);
                disableActions();
            }
        });
    }

    /**
     * Needs bookInfo set, since its book id is the request key; used only on the JSON-extra path.
     */
    private void loadBookDetail() {
        loadingView.setVisibility(View.VISIBLE);
        bookDetailCall = ApiClient.getInstance(getBaseContext()).getBookDetail(bookInfo.getBookid(), "");
        bookDetailCall.enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                loadingView.setVisibility(View.GONE);
                // Same success test as loadBookFromServer; only here is the button row enabled on
                // the JSON-extra path.
                if (AppUtil.isRequestSuccess(response.body()) && response.body().get("result") != null) {
                    Map rel = (Map) response.body().get("result");
                    fillDetail(rel);
                    enableActions();
                } else {
                    disableActions();
                    AppLog.log(response.body());
                }
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                AppLog.log("获取数据失败..");
                loadingView.setVisibility(View.GONE);
                disableActions();
            }
        });
    }

    /**
     * Stores the detail map that chapterClick, onStartRead and saveToShelf later read for
     * chapters, then fills recommendations, local chapter sync and comments.
     */
    private void fillDetail(Map detail) {
        bookDetailMap = detail;
        // The chapter row is clickable only once a detail map exists.
        if (bookDetailMap != null) {
            layoutChapter.setEnabled(true);
        } else {
            layoutChapter.setEnabled(false);
        }
        // Each list inside the map is untyped, so it goes through JSON again with a TypeToken to
        // become a typed list.
        String recommendJson = new Gson().toJson(bookDetailMap.get("recommendbooks"));
        List<NetBook> books = new Gson().fromJson(recommendJson, new TypeToken<List<NetBook>>() {
        }.getType());
        recommendAdapter.setData(books);
        String chapterJson = new Gson().toJson(bookDetailMap.get("chapters"));
        List<ChapterBean> chapters = new Gson().fromJson(chapterJson, new TypeToken<List<ChapterBean>>() {
        }.getType());
        // Appends only chapters beyond what is already stored for a shelved book: with 120 stored
        // and 125 from the server, subList(120, 125) saves 5 new entries. With none stored (book
        // not shelved) or no new ones, nothing is written.
        int count = DataSupport.where("bookid = ?", bookInfo.getBookid())
                .count(DBChapterEntry.class);
        if (count > 0 && count < chapters.size()) {
            List<ChapterBean> newChapters = chapters.subList(count, chapters.size());
            List<DBChapterEntry> chapterEntries = BookConverter.toChapterEntries(newChapters);
            DataSupport.saveAll(chapterEntries);
        }
        String netCommentsJson = new Gson().toJson(bookDetailMap.get("bookcomments"));
        List<NetBookCommentBean> comments = new Gson().fromJson(netCommentsJson, new TypeToken<List<NetBookCommentBean>>() {
        }.getType());
        // The count is read as a double and truncated to int for display.
        double commentCount = (double) bookDetailMap.get("commentscount");
        showComments(comments, (int) commentCount);
    }

    /**
     * 显示评论列表
     *
     * @param netBookCommentBeans
     * @param size
     */
    private void showComments(List<NetBookCommentBean> netBookCommentBeans, int size) {

        // A null or empty list shows the empty-comment view but still prints the total count,
        // which may be non-zero.
        if (netBookCommentBeans != null && !netBookCommentBeans.isEmpty()) {
            recyclerviewComment.setVisibility(View.VISIBLE);
            // The "all comments" button appears only when the total exceeds six, e.g. 10 comments
            // shows it alongside "10条评论".
            if (size > 6) {
                bookDetailsAllComment.setVisibility(View.VISIBLE);
            } else {
                bookDetailsAllComment.setVisibility(View.GONE);
            }
            // A fresh layout manager and adapter are set on each call, so repeated loads replace
            // the list rather than adding to it.
            LinearLayoutManager manager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false);
            recyclerviewComment.setLayoutManager(manager);
            bookDetailsNoneCommentView.setVisibility(View.GONE);
            bookCommentNumsTv.setText(size + "条评论");
            BookCommentAdapter adapter = new BookCommentAdapter(this);
            recyclerviewComment.setAdapter(adapter);
            adapter.setNewData(netBookCommentBeans);
        } else {
            recyclerviewComment.setVisibility(View.GONE);
            bookDetailsAllComment.setVisibility(View.GONE);
            bookDetailsNoneCommentView.setVisibility(View.VISIBLE);
            bookCommentNumsTv.setText(size + "条评论");
        }
    }

    /**
     * 开始阅读
     */
    @OnClick(R.id.btn_read)
    public void onStartRead() {
        // A missing detail map means no successful fetch, which is reported to the user as the
        // book being taken down.
        if (bookDetailMap == null) {
            ToastUtil.show(this, "该书籍已经下架");
            return;
        }
        // A shelved book is opened by id from local storage; otherwise an unsaved entry is built
        // with chapters from the detail map and opened directly.
        if (isInBookshelf(bookInfo.getBookid())) {
            IntentNavigator.openBookById(this, bookInfo.getBookid());
        } else { // 没有添加书架, 直接开始阅读
            DBBookEntry bookEntry = BookConverter.toDBBookEntry(bookInfo);
            // 根据bookDetailMap填充目录
            String chapterJson = new Gson().toJson(bookDetailMap.get("chapters"));
            List<ChapterBean> chapters = new Gson().fromJson(chapterJson, new TypeToken<List<ChapterBean>>() {
            }.getType());
            bookEntry.setChapters(BookConverter.toChapterEntries(chapters));
            // The last argument 0 starts reading from the first position.
            IntentNavigator.openBookEntry(this, bookEntry, 0);
        }
    }

    @OnClick(R.id.btn_downlaod)
    public void onStarDownLoad() {
        // Caching needs the book's local row, which startDownload updates, so an unshelved book is
        // saved to the shelf first and the download starts from the save callback.
        if (!isInBookshelf(bookInfo.getBookid())) {
            final DBBookEntry bookEntry = BookConverter.toDBBookEntry(bookInfo);
            loadingView.setVisibility(View.VISIBLE);
            saveToShelf(bookEntry, new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    // Runs after chapters finish saving asynchronously; the shelf button is then
                    // locked as already shelved.
                    loadingView.setVisibility(View.GONE);
                    btnAddBookshelf.setText("已在书架");
                    disableButton(btnAddBookshelf);
                    recordShelfAdd();
                    if (PreferenceStore.getInstance(BookDetailActivity.this).isNotifyBookShelf()) {
                        ReaderApplication.setBookState(bookEntry.getBookId(), 1);
                    }
                    CommToast.show(BookDetailActivity.this, "-已自动加入书架-\n开始缓存");
                    // Started only here, after the save, so the row update in startDownload finds
                    // the book.
                    startDownload();
                }
            });
        } else {
            CommToast.show(BookDetailActivity.this, "开始缓存");
            startDownload();
        }
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // The button stays disabled while caching; DownloadStateHandler re-enables it only on the
        // error state.
        disableButton(btnDownload);
        btnDownload.setText("缓存中..");
        ContentValues values = new ContentValues();
        values.put("statedownload", 1);
        // Marks the stored book's download state as 1 by book id; rows for other books are
        // untouched.
        DataSupport.updateAll(DBBookEntry.class, values, "bookid=?", bookInfo.getBookid());
        if (serviceMessenger != null) {
            // Still connected from an earlier download (a retry after an error): onServiceConnected
            // does not run again, so the request is sent here.
            DownloadBookService.send(serviceMessenger, 2, bookInfo.getBookid(), null);
            return;
        }
        //DownloadBookService
        Intent intent = new Intent(this, DownloadBookService.class);
        // bindService returns false if the service cannot be bound, and then onDestroy skips
        // unbinding. When it succeeds, onServiceConnected registers the reply channel and sends
        // the request.
        serviceBound = bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    @OnClick(R.id.btn_add_bookshelf)
    public void onAddToBookShelf() {
        // Checks local storage rather than the button state, so a book shelved elsewhere is caught
        // here and the button just switches to its shelved label.
        final DBBookEntry bookEntry = BookConverter.toDBBookEntry(bookInfo);
        if (DataSupport.isExist(DBBookEntry.class, "bookid = ?", bookEntry.getBookId())) {
            CommToast.show(this, "已加入书架");
            btnAddBookshelf.setText("已在书架");
            disableButton(btnAddBookshelf);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            saveToShelf(bookEntry, new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    loadingView.setVisibility(View.GONE);
                    btnAddBookshelf.setText("已在书架");
                    disableButton(btnAddBookshelf);
                    recordShelfAdd();
                    if (PreferenceStore.getInstance(BookDetailActivity.this).isNotifyBookShelf()) {
                        ReaderApplication.setBookState(bookEntry.getBookId(), 1);
                    }
                }
            });
        }
    }

    private void saveToShelf(DBBookEntry book, SaveCallback callback) {
        // Add and update times are both set to the same moment before the first save.
        book.setBookAddTime(System.currentTimeMillis());
        book.setBookUpdateTime(System.currentTimeMillis());
        // The book row is saved synchronously; only when that succeeds are its chapters saved
        // asynchronously, and the callback runs after them. On failure the loader is hidden and a
        // toast is shown, and the callback never runs.
        if (book.save()) {
            // 根据bookDetailMap填充目录
            String chapterJson = new Gson().toJson(bookDetailMap.get("chapters"));
            List<ChapterBean> chapters = new Gson().fromJson(chapterJson, new TypeToken<List<ChapterBean>>() {
            }.getType());
            // 异步保存章节
            DataSupport.saveAllAsync(BookConverter.toChapterEntries(chapters)).listen(callback);
        } else {
            loadingView.setVisibility(View.GONE);
            ToastUtil.show(this, "加入书架失败");
        }
    }

    /**
     * 记录到云端
     */
    private void recordShelfAdd() {
        // Updates the book's state in the application, then reports the shelf add to the server;
        // the outcome is only logged.
        ReaderApplication.setBookState(bookInfo.getBookid(), 1);
        ApiClient.getInstance(this).addShelfRecord(bookInfo.getBookid()).enqueue(new Callback<Map>() {
            @Override
            public void onResponse(Call<Map> call, Response<Map> response) {
                AppLog.log(response.body());
            }

            @Override
            public void onFailure(Call<Map> call, Throwable t) {
                AppLog.log(t);
            }
        });
    }

    /**
     * True if any stored book row has this id.
     */
    private boolean isInBookshelf(String bookid) {
        return DataSupport.isExist(DBBookEntry.class, "bookid = ?", bookid);
    }

    /**
     * Enables reading, shelving and caching together.
     */
    private void enableActions() {
        enableButton(btnRead);
        enableButton(btnAddBookshelf);
        enableButton(btnDownload);
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        // Full opacity marks the button as usable; disableButton halves it.
        button.setAlpha(1.0f);
    }

    /**
     * Besides the buttons, it also hides the comment list and shows the empty-comment view, so a
     * failed load looks like a book without comments.
     */
    private void disableActions() {
        disableButton(btnRead);
        disableButton(btnAddBookshelf);
        disableButton(btnDownload);
        recyclerviewComment.setVisibility(View.GONE);
        bookDetailsNoneCommentView.setVisibility(View.VISIBLE);
    }

    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }

    /**
     * 处理下载状态
     */

    class DownloadStateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data != null && bookInfo.getBookid().equals(data.getString("bookid"))) {
                int state = data.getInt("stateDownload");
                switch (state) {
                    case 3:
                        // The button stays disabled after completion, since caching is done.
                        btnDownload.setText("缓存完成");
                        break;
                    case 4:
                        btnDownload.setText("缓存出错");
                        // Re-enabled so the user can retry; the retry reuses the live
                        // serviceMessenger in startDownload instead of binding again.
                        enableButton(btnDownload);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * Runs on the main thread, so the reply handler created here updates views from the main
     * looper.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                //向Service注册回调
                Message msg = Message.obtain(null, 0);
                replyMessenger = new Messenger(new DownloadStateHandler());
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                //发送参数
                Bundle data = new Bundle();
                data.putString("bookid", bookInfo.getBookid());

                // The book id travels in the Bundle under "bookid", the same key
                // DownloadStateHandler matches on in replies.
                Message msg2 = Message.obtain(null, 2);
                msg2.setData(data);
                serviceMessenger.send(msg2);
            } catch (RemoteException re) {
                AppLog.log(re);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing serviceMessenger afterwards makes onDestroy skip its unregister send and
            // makes a later startDownload call bind again.
            if (serviceMessenger != null) {
                //取消注册
                Message msg = Message.obtain(null, 1);
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            serviceMessenger = null;
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling pending requests stops their callbacks from touching views after the activity
        // is destroyed.
        if (bookDetailCall != null && !bookDetailCall.isCanceled()) {
            bookDetailCall.cancel();
        }
        if (bookInfoCall != null && !bookInfoCall.isCanceled()) {
            bookInfoCall.cancel();
        }
        // While connected, the reply handler is unregistered so that the service stops holding
        // this activity. A bind is released even if the service has not connected yet or has
        // disconnected; unbinding a connection that was never bound throws
        // IllegalArgumentException, hence the check.
        if (serviceMessenger != null) {
            DownloadBookService.send(serviceMessenger, 1, null, replyMessenger);
        }
        if (serviceBound) {
            unbindService(downloadConnection);
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        // Called last so the cleanup above runs while the activity is still intact.
        super.onDestroy();
    }

    @OnClick(R.id.book_details_all_comment)
    public void allComment() {
        // Opens the full comment list for this book; the button is shown only when the comment
        // list has entries.
        Intent intent = new Intent(this, ActivityBookCommentAll.class);
        intent.putExtra("bookid", bookInfo.getBookid());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.fade_out);
    }

    @OnClick(R.id.book_details_none_comment_view)
    public void onClickComment() {
        // disableActions also shows this view when the book failed to load: no book, no comment.
        if (bookInfo == null) {
            return;
        }
        // Opens the comment screen for this book with the same slide-in transition as the other
        // screens.
        Intent intent = new Intent(this, ActivityBookComment.class);
        intent.putExtra("bookid", bookInfo.getBookid());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.fade_out);
    }
}
