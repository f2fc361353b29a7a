// api.twitter.com/1.1 of the replacement server, from its users and tweets (stubs/server/data/twitter.json):
// users/search, users/lookup, friends/ids (of user_id / screen_name, else of the signed-in account) and
// statuses/user_timeline, filtered by the request's parameters, in the API's JSON shapes. Each tweet also
// answers its page at twitter.com/<screen_name>/status/<id>.
package com.zentania.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

final class Twitter implements HostsServer.Host {

    private final String account;
    private final List<JsonObject> users = new ArrayList<>();
    /** Newest first. */
    private final List<JsonObject> tweets = new ArrayList<>();

    Twitter() throws Exception {
        JsonObject data = HostsServer.readJson("twitter.json").getAsJsonObject();
        account = data.get("account").getAsString();
        data.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject()));
        data.getAsJsonArray("tweets").forEach(t -> tweets.add(t.getAsJsonObject()));
        tweets.sort(Comparator.comparingLong((JsonObject t) -> id(t)).reversed());
        // Tweet texts come HTML-escaped, as the API has them
        for (JsonObject tweet : tweets) {
            JsonObject user = user("user_id", tweet.get("user_id_str").getAsString());
            HostsServer.page("http://twitter.com/" + user.get("screen_name").getAsString() + "/status/" + tweet.get("id_str").getAsString(),
                    user.get("name").getAsString(), tweet.get("full_text").getAsString());
        }
    }

    @Override
    public HostsServer.Response answer(HostsServer.Request request) {
        JsonArray answer = new JsonArray();
        switch (request.path) {
            case "/1.1/users/search.json": {
                String query = request.param("q", "").toLowerCase(Locale.ROOT);
                for (JsonObject user : users) {
                    String names = (user.get("name").getAsString() + "\n" + user.get("screen_name").getAsString()).toLowerCase(Locale.ROOT);
                    if (!query.isEmpty() && names.contains(query) && answer.size() < request.intParam("count", 20)) {
                        answer.add(out(user));
                    }
                }
                return HostsServer.Response.json(200, answer);
            }
            case "/1.1/users/lookup.json": {
                Set<String> ids = list(request.param("user_id", "")), names = list(request.param("screen_name", "").toLowerCase(Locale.ROOT));
                for (JsonObject user : users) {
                    if (ids.contains(user.get("id_str").getAsString()) || names.contains(user.get("screen_name").getAsString().toLowerCase(Locale.ROOT))) {
                        answer.add(out(user));
                    }
                }
                return answer.size() == 0 ? error(17, "No user matches for specified terms.") : HostsServer.Response.json(200, answer);
            }
            case "/1.1/friends/ids.json": {
                JsonObject user = who(request);
                if (user == null) {
                    return error(34, "Sorry, that page does not exist.");
                }
                JsonArray friends = user.getAsJsonArray("friends");
                for (int i = 0; i < friends.size() && i < request.intParam("count", 5000); i++) {
                    answer.add(friends.get(i).getAsLong());
                }
                JsonObject ids = new JsonObject();
                ids.add("ids", answer);
                for (String cursor : new String[]{"next_cursor", "previous_cursor"}) {
                    ids.addProperty(cursor, 0);
                    ids.addProperty(cursor + "_str", "0");
                }
                return HostsServer.Response.json(200, ids);
            }
            case "/1.1/statuses/user_timeline.json": {
                JsonObject user = who(request);
                if (user == null) {
                    return error(34, "Sorry, that page does not exist.");
                }
                long since = Long.parseLong(request.param("since_id", "0")), max = Long.parseLong(request.param("max_id", String.valueOf(Long.MAX_VALUE)));
                boolean trim = yes(request.param("trim_user", "false")), extended = "extended".equals(request.param("tweet_mode", ""));
                for (JsonObject tweet : tweets) {
                    if (tweet.get("user_id_str").getAsString().equals(user.get("id_str").getAsString()) && id(tweet) > since && id(tweet) <= max
                            && !(yes(request.param("exclude_replies", "false")) && tweet.has("in_reply_to_status_id_str"))
                            && !(!yes(request.param("include_rts", "true")) && tweet.has("retweeted_status_id_str"))
                            && answer.size() < Math.min(request.intParam("count", 20), 200)) {
                        answer.add(out(tweet, trim, extended));
                    }
                }
                return HostsServer.Response.json(200, answer);
            }
            default:
                return error(34, "Sorry, that page does not exist.");
        }
    }

    /** The user named by user_id or screen_name, else the signed-in account. */
    private JsonObject who(HostsServer.Request request) {
        if (request.params.containsKey("screen_name") && !request.params.containsKey("user_id")) {
            return user("screen_name", request.param("screen_name", ""));
        }
        return user("user_id", request.param("user_id", account));
    }

    private JsonObject user(String by, String value) {
        for (JsonObject user : users) {
            if (by.equals("user_id") ? user.get("id_str").getAsString().equals(value) : user.get("screen_name").getAsString().equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject out(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("friends");
        return out;
    }

    /** A tweet as the API gives it: its user, quoted and retweeted tweets in place of their ids. */
    private JsonObject out(JsonObject tweet, boolean trim, boolean extended) {
        JsonObject out = tweet.deepCopy();
        JsonObject user = user("user_id", out.remove("user_id_str").getAsString());
        if (trim) {
            JsonObject ids = new JsonObject();
            ids.add("id", user.get("id"));
            ids.add("id_str", user.get("id_str"));
            out.add("user", ids);
        } else {
            out.add("user", out(user));
        }
        JsonElement retweeted = out.remove("retweeted_status_id_str");
        for (JsonObject other : tweets) {
            if (other.get("id_str").equals(out.get("quoted_status_id_str"))) {
                out.add("quoted_status", out(other, trim, extended));
            }
            if (other.get("id_str").equals(retweeted)) {
                out.add("retweeted_status", out(other, trim, extended));
            }
        }
        out.addProperty("is_quote_status", out.has("quoted_status"));
        // Without tweet_mode=extended the API's short "text" too; full_text always, the field the app reads
        if (!extended) {
            String text = out.get("full_text").getAsString();
            out.addProperty("truncated", text.length() > 140);
            out.addProperty("text", text.length() > 140 ? text.substring(0, 139) + "\u2026" : text);
        }
        return out;
    }

    private static long id(JsonObject tweet) {
        return Long.parseLong(tweet.get("id_str").getAsString());
    }

    private static boolean yes(String value) {
        return value.equals("true") || value.equals("t") || value.equals("1");
    }

    private static Set<String> list(String values) {
        return Arrays.stream(values.split(",")).map(String::trim).filter(v -> !v.isEmpty()).collect(Collectors.toSet());
    }

    private static HostsServer.Response error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        return HostsServer.Response.json(404, answer);
    }
}
