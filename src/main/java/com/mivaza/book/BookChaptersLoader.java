package com.mivaza.book;

import com.book.search.goodsearchbook.util.api.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivaza.book.bean.Chapter360Bean;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 逐页加载一个书源的全部章节, 完成后交给 ChapterLoadListener
 */
public class BookChaptersLoader {

    public interface ChapterLoadListener {
        void onChaptersLoaded(String bookId, List<Chapter360Bean> chapters);
    }

    public static final int PAGE_SIZE = 50;

    private final ChapterLoadListener listener;
    private final List<Chapter360Bean> chapters = new ArrayList<>();

    private BookChaptersLoader(ChapterLoadListener listener) {
        this.listener = listener;
    }

    public static BookChaptersLoader create(ChapterLoadListener listener) {
        return new BookChaptersLoader(listener);
    }

    public void load(int count, String bookId, String site, String sid) {
        load(0, count, bookId, site, sid);
    }

    /**
     * 从 currentCount 加载到 progressCount
     */
    public void load(final int currentCount, final int progressCount, final String bookId, final String site, final String sid) {
        if (currentCount >= progressCount) {
            listener.onChaptersLoaded(bookId, chapters);
            return;
        }
        String url = BookInfoApi.chaptersUrl(bookId, site, sid, currentCount, Math.min(PAGE_SIZE, progressCount - currentCount));
        ApiClient.getInstance().get(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JsonObject data = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("data");
                    JsonArray page = data.getAsJsonArray("chapters");
                    for (int i = 0; i < page.size(); i++) {
                        JsonObject json = page.get(i).getAsJsonObject();
                        Chapter360Bean chapter = new Chapter360Bean();
                        chapter.setCid(json.get("cid").getAsString());
                        chapter.setIndex(json.get("index").getAsInt());
                        chapter.setTitle(json.get("title").getAsString());
                        chapter.setUrl(json.get("url").getAsString());
                        chapter.setVip(json.get("vip").getAsInt());
                        chapters.add(chapter);
                    }
                    load(page.size() == 0 ? progressCount : currentCount + page.size(), progressCount, bookId, site, sid);
                } catch (Exception e) {
                    listener.onChaptersLoaded(bookId, chapters);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onChaptersLoaded(bookId, chapters);
            }
        });
    }
}
