// cloud.feedly.com of the replacement server: /v3/search/feeds searches the feeds the server holds by
// title, description and website; /v3/streams/contents?streamId=feed/<url> reads the RSS at <url>
// through the server itself and answers its items, newest first, as Feedly entries.
package com.zentania.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;

final class Feedly implements HostsServer.Host {

    /** pubDate forms of the feeds held; those without a zone are Israel's local time. */
    private static final String[] DATES = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE,dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss", "EEE, dd MMM yyyy HH:mm"};

    private final Feeds feeds;

    Feedly(Feeds feeds) {
        this.feeds = feeds;
    }

    @Override
    public HostsServer.Response answer(HostsServer.Request request) throws Exception {
        if (request.path.equals("/v3/search/feeds")) {
            return search(request.param("query", "").toLowerCase(Locale.ROOT), request.intParam("count", 20));
        }
        if (request.path.equals("/v3/streams/contents")) {
            return stream(request.param("streamId", ""), request.intParam("count", 20), Long.parseLong(request.param("newerThan", "0")));
        }
        return HostsServer.Response.NOT_FOUND;
    }

    private HostsServer.Response search(String query, int count) {
        JsonArray results = new JsonArray();
        for (Element channel : feeds.channels) {
            String title = Feeds.text(channel, "title"), description = Feeds.text(channel, "description"), website = Feeds.text(channel, "link");
            if (results.size() < count && !query.isEmpty() && (title + "\n" + description + "\n" + website).toLowerCase(Locale.ROOT).contains(query)) {
                JsonObject result = new JsonObject();
                result.addProperty("feedId", "feed/" + Feeds.self(channel));
                result.addProperty("title", title);
                result.addProperty("description", description);
                result.addProperty("website", website);
                List<Element> image = Feeds.children(channel, "image");
                if (!image.isEmpty()) {
                    result.addProperty("visualUrl", Feeds.text(image.get(0), "url"));
                }
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("hint", query);
        answer.add("results", results);
        return HostsServer.Response.json(200, answer);
    }

    private HostsServer.Response stream(String streamId, int count, long newerThan) throws Exception {
        if (!streamId.startsWith("feed/")) {
            return error(400, "invalid stream id: " + streamId);
        }
        URI url = URI.create(streamId.substring(5).replace(" ", "%20"));
        HostsServer.Response rss = url.getHost() == null ? HostsServer.Response.NOT_FOUND : HostsServer.dispatch(new HostsServer.Request("GET",
                url.getHost().toLowerCase(), url.getRawPath(), url.getRawQuery(), new byte[0], null, "127.0.0.1"));
        if (rss.code != 200) {
            return error(404, "feed not found: " + streamId.substring(5));
        }
        String charset = rss.type.contains("charset=") ? rss.type.substring(rss.type.indexOf("charset=") + 8) : "utf-8";
        Element channel = Feeds.channel(new String(rss.body, Charset.forName(charset)));

        List<JsonObject> entries = new ArrayList<>();
        for (Element item : Feeds.children(channel, "item")) {
            JsonObject entry = new JsonObject();
            String link = Feeds.text(item, "link");
            Long published = date(Feeds.text(item, "pubDate"));
            entry.addProperty("id", Integer.toHexString(streamId.hashCode()) + "_" + Integer.toHexString(link.hashCode()));
            entry.addProperty("originId", Feeds.text(item, "guid") != null ? Feeds.text(item, "guid") : link);
            entry.addProperty("title", Feeds.text(item, "title"));
            if (published != null) {
                entry.addProperty("published", published);
                entry.addProperty("crawled", published);
            }
            JsonArray alternate = new JsonArray();
            JsonObject html = new JsonObject();
            html.addProperty("href", link);
            html.addProperty("type", "text/html");
            alternate.add(html);
            entry.add("alternate", alternate);
            content(entry, "summary", Feeds.text(item, "description"));
            content(entry, "content", Feeds.text(item, "encoded"));
            String visual = visual(item);
            if (visual != null) {
                JsonObject image = new JsonObject();
                image.addProperty("url", visual);
                entry.add("visual", image);
            }
            JsonObject origin = new JsonObject();
            origin.addProperty("streamId", streamId);
            origin.addProperty("title", Feeds.text(channel, "title"));
            origin.addProperty("htmlUrl", Feeds.text(channel, "link"));
            entry.add("origin", origin);
            entry.addProperty("unread", true);
            if (published == null || published > newerThan) {
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparingLong((JsonObject e) -> e.has("published") ? e.get("published").getAsLong() : 0).reversed());

        JsonObject answer = new JsonObject();
        answer.addProperty("id", streamId);
        answer.addProperty("title", Feeds.text(channel, "title"));
        JsonArray items = new JsonArray();
        entries.stream().limit(count).forEach(items::add);
        answer.add("items", items);
        return HostsServer.Response.json(200, answer);
    }

    private static void content(JsonObject entry, String name, String html) {
        if (html != null) {
            JsonObject content = new JsonObject();
            content.addProperty("content", html);
            content.addProperty("direction", "ltr");
            entry.add(name, content);
        }
    }

    /** The item's own picture: an image enclosure, or an image element of the feed's own. */
    private static String visual(Element item) {
        for (Element enclosure : Feeds.children(item, "enclosure")) {
            if (enclosure.getAttribute("type").startsWith("image")) {
                return enclosure.getAttribute("url");
            }
        }
        return Feeds.text(item, "image") != null ? Feeds.text(item, "image") : Feeds.text(item, "image435X329");
    }

    private static Long date(String text) {
        for (String pattern : DATES) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
            try {
                return text == null ? null : format.parse(text).getTime();
            } catch (ParseException e) {
                // the next form
            }
        }
        return null;
    }

    private static HostsServer.Response error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("errorMessage", message);
        return HostsServer.Response.json(code, error);
    }
}
