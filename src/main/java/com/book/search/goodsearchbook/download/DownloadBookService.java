/*
 * Bound service that caches every chapter of bookshelf books and reports back to registered
 * clients through Messengers. Incoming messages are handled on the main thread, which owns the
 * client list. Download requests are queued to one worker thread, which fetches a book's chapters
 * in index order, passes each through BookHtmlUtil.applyHostRules and saves it to a file. It
 * records each file path, then stores the book's final state and posts the reply back to the main
 * thread. A pause set shared by both threads stops a running download between chapters.
 */
package com.book.search.goodsearchbook.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.book.search.goodsearchbook.data.db.entry.DBBookEntry;
import com.book.search.goodsearchbook.data.db.entry.DBChapterEntry;
import com.book.search.goodsearchbook.util.BookHtmlUtil;
import com.book.search.goodsearchbook.util.CharsetDetector;
import com.book.search.goodsearchbook.util.api.ApiClient;
import com.common.log.AppLog;

import org.litepal.crud.DataSupport;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * 缓存书架书籍的全部章节.
 * what 0 注册 replyTo, 1 取消注册, 2 下载 bookid (回复 stateDownload 3 完成 / 4 出错),
 * -3 暂停该书的下载并回复 -3, -4 恢复.
 */
public class DownloadBookService extends Service {

    /**
     * Touched only on the main thread, from handleMessage and from posted replies, so it needs no
     * locking.
     */
    private final List<Messenger> clients = new ArrayList<>();
    /**
     * A concurrent set, because the main thread adds and clears entries while the worker reads
     * them.
     */
    private final Set<String> heldBooks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * One thread, so a second download request waits until the current book finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final String bookId = msg.getData().getString("bookid");
            switch (msg.what) {
                case 0:
                    clients.add(msg.replyTo);
                    break;
                case 1:
                    // A message without replyTo unregisters every client at once.
                    if (msg.replyTo == null) {
                        clients.clear();
                    } else {
                        clients.remove(msg.replyTo);
                    }
                    break;
                case 2:
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            download(bookId);
                        }
                    });
                    break;
                case -3:
                    // The running download sees this before its next chapter, so the chapter in
                    // progress still finishes. The -3 reply goes to every client with no data.
                    heldBooks.add(bookId);
                    reply(-3, null);
                    break;
                case -4:
                    // Clears every held book, not only one, and restarts nothing, so a stopped
                    // download must be requested again with what 2.
                    heldBooks.clear();
                    break;
            }
        }
    };
    private final Messenger messenger = new Messenger(handler);

    /**
     * Sends what to the service, with the bookid when given and the reply channel; a failure is logged.
     */
    public static void send(Messenger service, int what, String bookId, Messenger replyTo) {
        Message msg = Message.obtain(null, what);
        if (bookId != null) {
            Bundle data = new Bundle();
            data.putString("bookid", bookId);
            msg.setData(data);
        }
        msg.replyTo = replyTo;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            AppLog.log(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void download(String bookId) {
        int state = 3;
        List<DBChapterEntry> chapters = DataSupport.where("bookid = ?", bookId).order("chapterindex").find(DBChapterEntry.class);
        for (DBChapterEntry chapter : chapters) {
            // A held book returns here without storing a state or replying. While it stays held, a
            // new request for it also stops at its first chapter.
            if (heldBooks.contains(bookId)) {
                return;
            }
            // Size 0 marks an empty chapter, so it gets no request and no file, and its save path
            // stays unset.
            if (chapter.getSize() == 0) {
                continue;
            }
            try {
                Response<ResponseBody> response = ApiClient.getInstance(this).get(chapter.getChapterUrl()).execute();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // The charset comes from the Content-Type header first; when the header gives
                // none, CharsetDetector guesses it from the raw bytes.
                Charset charset = response.body().contentType() == null ? null : response.body().contentType().charset();
                byte[] bytes = response.body().bytes();
                if (charset == null) {
                    charset = Charset.forName(CharsetDetector.detect(bytes));
                }
                // The host rules are chosen by the host of the chapter URL, not by the book's
                // site.
                String html = BookHtmlUtil.applyHostRules(this, new String(bytes, charset), Uri.parse(chapter.getChapterUrl()).getHost());
                String path = BookHtmlUtil.saveChapterFile(this, bookId, chapter.getChapterIndex(), chapter.getChapterName(), html);
                if (path == null) {
                    throw new IOException("chapter file not saved: " + chapter.getChapterIndex());
                }
                ContentValues values = new ContentValues();
                values.put("chaptersavepath", path);
                DataSupport.updateAll(DBChapterEntry.class, values, "bookid = ? and chapterindex = ?", bookId, "" + chapter.getChapterIndex());
            } catch (IOException e) {
                AppLog.log(e);
                state = 4;
                // The first failure stops the whole book, so later chapters are not tried and the
                // book ends in state 4.
                break;
            }
        }
        ContentValues values = new ContentValues();
        values.put("statedownload", state);
        DataSupport.updateAll(DBBookEntry.class, values, "bookid = ?", bookId);
        final Bundle data = new Bundle();
        data.putString("bookid", bookId);
        data.putInt("stateDownload", state);
        // Posted to the main thread because clients is only used there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reply(2, data);
            }
        });
    }

    /**
     * Each client gets its own message carrying the same Bundle, and a failed send is logged while
     * the loop goes on.
     */
    private void reply(int what, Bundle data) {
        for (Messenger client : clients) {
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            try {
                client.send(msg);
            } catch (RemoteException e) {
                AppLog.log(e);
            }
        }
    }
}
