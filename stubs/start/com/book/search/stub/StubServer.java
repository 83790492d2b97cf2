// Stand-in for the three servers the app talks to (its own API at PreferenceStore.getBaseUrl(), the
// 360 book API at api.reader.m.so.com and the source sites of the chapter pages). One HTTP server
// on this machine answers them all from stubs/data/books.json, told apart by the request's host;
// the app reaches it through the JVM's http.proxyHost / http.proxyPort. What is posted is kept.
package com.book.search.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    public static final int PAGE_LIMIT = 50;
    private static StubServer running;

    private final JsonObject data;
    /** Every request body posted, as "path body". */
    public final List<String> posted = new CopyOnWriteArrayList<>();
    public final AtomicInteger requests = new AtomicInteger();
    public final AtomicInteger inFlight = new AtomicInteger();
    private final Map<String, JsonArray> comments = new HashMap<>();
    private HttpServer server;

    public StubServer(String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement book : data.getAsJsonArray("books")) {
            comments.put(str(book, "bookid"), book.getAsJsonObject().getAsJsonArray("comments").deepCopy());
        }
    }

    /** Starts the server once per JVM and points the JVM's HTTP proxy at it. */
    public static synchronized StubServer startProxy() throws IOException {
        if (running == null) {
            running = new StubServer("stubs/data/books.json");
            running.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + running.server.getAddress().getPort());
        }
        return running;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            Map<String, String> query = params(uri.getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.contains("=") && !body.startsWith("{")) {
                query.putAll(params(body));
            }
            if (host.equals("api.reader.m.so.com")) {
                send(exchange, 200, "application/json; charset=UTF-8", api360(query).toString().getBytes(StandardCharsets.UTF_8));
            } else if (data.getAsJsonObject("sites").has(host)) {
                sitePage(exchange, host, uri.getPath());
            } else if (uri.getPath().startsWith("/api/")) {
                JsonElement answer = appApi(uri.getPath().substring(5), query, body);
                send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            requests.incrementAndGet();
            inFlight.decrementAndGet();
        }
    }

    private JsonElement appApi(String path, Map<String, String> query, String body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        switch (path) {
            case "app/config":
                answer.add("result", data.get("config"));
                return answer;
            case "app/book/rules":
                return data.get("rules");
            case "app/book/info":
            case "app/book/detail": {
                JsonObject book = find(data.getAsJsonArray("books"), "bookid", query.get("bookid"));
                if (book == null) {
                    return error(404, "书籍不存在");
                }
                JsonObject result = new JsonObject();
                if (path.endsWith("info")) {
                    result.add("bookinfo", bookInfo(book));
                }
                result.add("chapters", chapters(book));
                JsonArray recommend = new JsonArray();
                for (JsonElement id : book.getAsJsonArray("recommend")) {
                    recommend.add(bookInfo(find(data.getAsJsonArray("books"), "bookid", id.getAsString())));
                }
                result.add("recommendbooks", recommend);
                JsonArray all = comments.get(str(book, "bookid")), shown = new JsonArray();
                for (int i = 0; i < Math.min(6, all.size()); i++) {
                    shown.add(all.get(i));
                }
                result.add("bookcomments", shown);
                result.addProperty("commentscount", all.size());
                answer.add("result", result);
                return answer;
            }
            case "app/book/check360": {
                String bid = JsonParser.parseString(body).getAsJsonObject().get("bid").getAsString();
                answer.addProperty("result", data.getAsJsonArray("offsale360").contains(new Gson().toJsonTree(bid)) ? 1 : 0);
                return answer;
            }
            case "app/book/tag": {
                JsonArray result = new JsonArray();
                for (JsonElement book : data.getAsJsonArray("books")) {
                    if ((" " + str(book, "tags") + " ").contains(" " + query.get("tag") + " ")) {
                        result.add(bookInfo(book.getAsJsonObject()));
                    }
                }
                answer.add("result", result);
                return answer;
            }
            case "app/comment/list":
                answer.add("result", comments.getOrDefault(query.get("bookid"), new JsonArray()));
                return answer;
            case "app/comment/add": {
                JsonArray list = comments.get(query.get("bookid"));
                if (list == null || query.getOrDefault("content", "").trim().isEmpty()) {
                    return error(400, "评论失败");
                }
                JsonObject comment = new JsonObject();
                comment.addProperty("nickname", "读者");
                comment.addProperty("content", query.get("content"));
                comment.addProperty("createtime", java.time.LocalDate.now().toString());
                list.add(comment);
                posted.add(path + " " + body);
                return answer;
            }
            case "app/usercenter/tasks":
                answer.add("result", data.get("tasks"));
                return answer;
            case "app/bookshelf/add":
            case "app/feedback":
            case "app/book/error":
            case "app/usercenter/autocharge":
            case "app/usercenter/readover":
                posted.add(path + " " + body);
                return answer;
            default:
                return error(404, "接口不存在");
        }
    }

    private JsonObject bookInfo(JsonObject book) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"bookid", "name", "author", "brief", "tags", "finish", "readnum", "auth", "words", "bookratingstarnum"}) {
            info.add(key, book.get(key));
        }
        String site = str(book, "site");
        info.addProperty("cover", "http://" + site + "/cover/" + str(book, "bookid") + ".jpg");
        JsonArray chapters = book.getAsJsonArray("chapters");
        info.addProperty("newestchaptertitle", str(chapters.get(chapters.size() - 1), "title"));
        info.addProperty("newestchapterupdatetime", book.get("updatetime").getAsString());
        JsonObject category = new JsonObject();
        category.addProperty("name", str(book, "category"));
        info.add("category", category);
        JsonObject source = new JsonObject();
        source.addProperty("name", str(data.getAsJsonObject("sites").get(site), "name"));
        source.addProperty("baseurl", "http://" + site + "/");
        info.add("source", source);
        return info;
    }

    private JsonArray chapters(JsonObject book) {
        JsonArray list = new JsonArray();
        JsonArray chapters = book.getAsJsonArray("chapters");
        for (int i = 0; i < chapters.size(); i++) {
            JsonObject chapter = new JsonObject();
            chapter.addProperty("bookid", str(book, "bookid"));
            chapter.addProperty("index", i);
            chapter.addProperty("title", str(chapters.get(i), "title"));
            chapter.addProperty("url", "http://" + str(book, "site") + "/book/" + str(book, "bookid") + "/" + i + ".html");
            chapter.addProperty("size", str(chapters.get(i), "text").length());
            list.add(chapter);
        }
        return list;
    }

    private JsonObject api360(Map<String, String> query) {
        JsonObject book = find(data.getAsJsonArray("books360"), "bid", query.get("bid"));
        if (book == null) {
            JsonObject answer = error(404, "书籍不存在");
            answer.addProperty("errno", 404);
            return answer;
        }
        JsonArray sources = book.getAsJsonArray("sources");
        JsonObject source = find(sources, "sid", query.getOrDefault("sid", ""));
        source = source != null ? source : sources.get(0).getAsJsonObject();
        JsonObject answer = new JsonObject();
        switch (query.getOrDefault("a", "")) {
            case "detail":
                answer.addProperty("status", 200);
                for (String key : new String[]{"name", "author", "brief", "cover", "bookstatus", "category", "token"}) {
                    answer.add(key, book.get(key));
                }
                answer.addProperty("sourcesite", str(source, "site"));
                answer.addProperty("sourcename", siteName(source));
                answer.addProperty("sourceid", str(source, "sid"));
                return answer;
            case "sourcelist": {
                answer.addProperty("status", 200);
                JsonArray list = new JsonArray();
                for (JsonElement s : sources) {
                    JsonObject item = new JsonObject();
                    item.addProperty("sourcesite", str(s, "site"));
                    item.addProperty("sourcename", siteName(s.getAsJsonObject()));
                    item.addProperty("sourceid", str(s, "sid"));
                    item.addProperty("sourcenewchapter", "第" + s.getAsJsonObject().get("chapters").getAsInt() + "章");
                    item.addProperty("sourceupdatetime", str(s, "updatetime"));
                    list.add(item);
                }
                answer.add("sourcelist", list);
                return answer;
            }
            case "chapters": {
                int count = source.get("chapters").getAsInt();
                int start = Integer.parseInt(query.getOrDefault("start", "0"));
                int num = Math.min(PAGE_LIMIT, Integer.parseInt(query.getOrDefault("num", "" + PAGE_LIMIT)));
                JsonObject page = new JsonObject();
                page.addProperty("count", count);
                JsonArray chapters = new JsonArray();
                for (int i = start; i < Math.min(count, start + num); i++) {
                    chapters.add(chapter360(book, source, i));
                }
                page.add("chapters", chapters);
                JsonObject meta = new JsonObject();
                meta.add("latest", chapter360(book, source, count - 1));
                meta.addProperty("update_time", str(source, "updatetime"));
                page.add("meta", meta);
                answer.addProperty("errno", 0);
                answer.add("data", page);
                return answer;
            }
            default:
                answer.addProperty("errno", 400);
                return answer;
        }
    }

    private JsonObject chapter360(JsonObject book, JsonObject source, int index) {
        JsonObject chapter = new JsonObject();
        chapter.addProperty("cid", str(source, "sid") + "-" + index);
        chapter.addProperty("index", index);
        chapter.addProperty("title", "第" + (index + 1) + "章");
        chapter.addProperty("url", "http://" + str(source, "site") + "/360/" + str(book, "bid") + "/" + index + ".html");
        chapter.addProperty("vip", 0);
        return chapter;
    }

    /** A chapter page as the source site serves it, with the clutter its host rules strip. */
    private void sitePage(HttpExchange exchange, String host, String path) throws IOException {
        String[] parts = path.split("/");
        JsonObject site = data.getAsJsonObject("sites").getAsJsonObject(host);
        String title = null, text = null;
        if (parts.length == 4 && parts[1].equals("book")) {
            JsonObject book = find(data.getAsJsonArray("books"), "bookid", parts[2]);
            JsonArray chapters = book == null ? new JsonArray() : book.getAsJsonArray("chapters");
            int index = Integer.parseInt(parts[3].replace(".html", ""));
            if (index < chapters.size() && str(book, "site").equals(host) && !chapters.get(index).getAsJsonObject().has("fail")) {
                title = str(chapters.get(index), "title");
                text = str(chapters.get(index), "text");
            }
        } else if (parts.length == 4 && parts[1].equals("360")) {
            JsonObject book = find(data.getAsJsonArray("books360"), "bid", parts[2]);
            int index = Integer.parseInt(parts[3].replace(".html", ""));
            if (book != null) {
                title = "第" + (index + 1) + "章";
                text = data.get("chapterText360").getAsString().replace("{book}", str(book, "name")).replace("{title}", title);
            }
        }
        if (title == null) {
            send(exchange, path.startsWith("/cover/") ? 404 : 500, "text/plain", "no page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String content = text.replace("\n", "<br>\n")
                .replaceFirst("(.)(　　|<br>)", "$1<script>show_ad();</script>广告:下载APP看全文<!-- ad -->"
                        + "<a href=\"/app\">热门:客户端</a>$2")
                .replaceFirst("(.)(　　|<br>)", "$1<script>count();</script>$2");
        String html = "<html><head><title>" + title + "</title></head><body><div class=\"nav\">首页 &gt; " + site.get("name").getAsString()
                + "</div><h1>" + title + "</h1><div id=\"content\">" + content + "</div><div class=\"footer\">本站广告联系</div></body></html>";
        Charset charset = Charset.forName(site.get("charset").getAsString());
        send(exchange, 200, "text/html" + (site.get("header").getAsBoolean() ? "; charset=" + charset.name() : ""), html.getBytes(charset));
    }

    private String siteName(JsonObject source) {
        return str(data.getAsJsonObject("sites").get(str(source, "site")), "name");
    }

    private static JsonObject error(int status, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement item : array) {
            if (str(item, key).equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonElement item, String key) {
        return item.getAsJsonObject().get(key).getAsString();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
