// graph.facebook.com of the replacement server, from its pages, groups and posts and the signed-in
// user's likes (stubs/server/data/facebook.json): /search?q=&type=page|group, /<id>?fields=posts|feed
// .limit(n).since(t){...}, /me?fields=likes.limit(n){...}, and the batch form (a POST with a JSON
// "batch" of {method, relative_url}, answered with a JSON array of {code, body}). Paths arrive as
// /v8.0/<path>. The SDK's own requests (app settings, gatekeepers, events) get an empty object. Each post
// also answers its page at www.facebook.com/<post id>.
package com.zentania.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Graph implements HostsServer.Host {

    private static final Pattern VERSION = Pattern.compile("^/?v\\d+\\.\\d+(?=/|$)");
    private static final Pattern LIMIT = Pattern.compile("\\.limit\\((\\d+)\\)"), SINCE = Pattern.compile("\\.since\\((\\d+)\\)");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private final JsonObject me;
    private final List<JsonObject> profiles = new ArrayList<>();

    Graph() throws Exception {
        JsonObject data = HostsServer.readJson("facebook.json").getAsJsonObject();
        me = data.getAsJsonObject("me");
        data.getAsJsonArray("profiles").forEach(p -> profiles.add(p.getAsJsonObject()));
        for (JsonObject profile : profiles) {
            for (JsonElement post : profile.getAsJsonArray("posts")) {
                JsonObject p = post.getAsJsonObject();
                HostsServer.page("https://www.facebook.com/" + p.get("id").getAsString(), profile.get("name").getAsString(),
                        HostsServer.escape(p.has("message") ? p.get("message").getAsString() : p.get("story").getAsString()));
            }
        }
    }

    @Override
    public HostsServer.Response answer(HostsServer.Request request) {
        // "/v8.0//search" (a graph path given with its leading slash) is "/search"
        String path = VERSION.matcher(request.path).replaceFirst("").replaceFirst("^//+", "/");
        if (request.method.equals("POST") && request.params.containsKey("batch") && (path.isEmpty() || path.equals("/"))) {
            JsonArray answers = new JsonArray();
            for (JsonElement part : new JsonParser().parse(request.params.get("batch")).getAsJsonArray()) {
                // "v8.0/<path>?<query>", its braces not escaped
                String relative = "/" + VERSION.matcher(part.getAsJsonObject().get("relative_url").getAsString()).replaceFirst("").replaceFirst("^/", "");
                String[] url = relative.split("\\?", 2);
                HostsServer.Response one = get(url[0], new HostsServer.Request("GET", request.host, url[0], url.length > 1 ? url[1] : null,
                        new byte[0], null, request.remote));
                JsonObject answer = new JsonObject();
                answer.addProperty("code", one.code);
                answer.addProperty("body", new String(one.body, StandardCharsets.UTF_8));
                answers.add(answer);
            }
            return HostsServer.Response.json(200, answers);
        }
        return get(path, request);
    }

    private HostsServer.Response get(String path, HostsServer.Request request) {
        String fields = request.param("fields", "");
        JsonObject answer = new JsonObject();
        if (path.equals("/search")) {
            String query = request.param("q", "").toLowerCase(Locale.ROOT);
            JsonArray data = new JsonArray();
            for (JsonObject profile : profiles) {
                if (!query.isEmpty() && profile.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)
                        && profile.get("type").getAsString().equals(request.param("type", "")) && data.size() < request.intParam("limit", 25)) {
                    JsonObject found = summary(profile);
                    if (profile.has("privacy")) {
                        found.add("privacy", profile.get("privacy"));
                    }
                    data.add(found);
                }
            }
            answer.add("data", data);
            return HostsServer.Response.json(200, answer);
        }
        if (path.equals("/me")) {
            answer.add("id", me.get("id"));
            answer.add("name", me.get("name"));
            if (fields.startsWith("likes")) {
                JsonArray data = new JsonArray();
                for (JsonElement like : me.getAsJsonArray("likes")) {
                    JsonObject page = summary(profile(like.getAsJsonObject().get("id").getAsString()));
                    page.add("created_time", like.getAsJsonObject().get("created_time"));
                    if (data.size() < limit(fields, 25)) {
                        data.add(page);
                    }
                }
                answer.add("likes", edge(data));
            }
            return HostsServer.Response.json(200, answer);
        }
        String id = path.replaceFirst("^/", "");
        JsonObject profile = profile(id);
        boolean posts = fields.startsWith("posts") || fields.startsWith("feed");
        if (profile == null && posts) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Unsupported get request. Object with ID '" + id
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
            error.addProperty("type", "GraphMethodException");
            error.addProperty("code", 100);
            error.addProperty("error_subcode", 33);
            answer.add("error", error);
            return HostsServer.Response.json(400, answer);
        }
        if (profile == null) {
            return HostsServer.Response.json(200, answer);
        }
        answer = summary(profile);
        if (posts) {
            Matcher since = SINCE.matcher(fields);
            long after = since.find() ? Long.parseLong(since.group(1)) : 0;
            JsonArray data = new JsonArray();
            for (JsonElement post : profile.getAsJsonArray("posts")) {
                JsonObject out = post.getAsJsonObject().deepCopy();
                out.add("from", summary(profile));
                if (OffsetDateTime.parse(out.get("created_time").getAsString(), TIME).toEpochSecond() > after && data.size() < limit(fields, 25)) {
                    data.add(out);
                }
            }
            answer.add(fields.startsWith("feed") ? "feed" : "posts", edge(data));
        }
        return HostsServer.Response.json(200, answer);
    }

    private JsonObject profile(String id) {
        for (JsonObject profile : profiles) {
            if (profile.get("id").getAsString().equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /** id, name and picture{data{url}} of a profile. */
    private static JsonObject summary(JsonObject profile) {
        JsonObject out = new JsonObject();
        out.add("id", profile.get("id"));
        out.add("name", profile.get("name"));
        JsonObject url = new JsonObject();
        url.add("url", profile.get("picture"));
        JsonObject picture = new JsonObject();
        picture.add("data", url);
        out.add("picture", picture);
        return out;
    }

    private static JsonObject edge(JsonArray data) {
        JsonObject edge = new JsonObject();
        edge.add("data", data);
        edge.add("paging", new JsonObject());
        return edge;
    }

    private static int limit(String fields, int otherwise) {
        Matcher limit = LIMIT.matcher(fields);
        return limit.find() ? Integer.parseInt(limit.group(1)) : otherwise;
    }
}
