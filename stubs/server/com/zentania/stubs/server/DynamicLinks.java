// Firebase Dynamic Links of the replacement server: POST firebasedynamiclinks.googleapis.com/v1/shortLinks
// {"longDynamicLink": "<prefix>/?link=<url>"} keeps the long link and answers {"shortLink": "<prefix>/<code>"},
// which then redirects to the long link; on the prefix's host (newsflash.page.link) the long link
// redirects to its link.
package com.zentania.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

final class DynamicLinks implements HostsServer.Host {

    /** Codes of four letters or digits, in turn. */
    private final AtomicInteger next = new AtomicInteger(36 * 36 * 36);

    @Override
    public HostsServer.Response answer(HostsServer.Request request) {
        if (!request.host.equals("firebasedynamiclinks.googleapis.com")) {
            String link = request.params.get("link");
            return request.path.equals("/") && link != null ? HostsServer.Response.redirect(link) : HostsServer.Response.NOT_FOUND;
        }
        if (!request.path.equals("/v1/shortLinks") || !request.method.equals("POST")) {
            return HostsServer.Response.NOT_FOUND;
        }
        String longLink;
        try {
            longLink = new JsonParser().parse(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject().get("longDynamicLink").getAsString();
        } catch (RuntimeException e) {
            longLink = "";
        }
        JsonObject answer = new JsonObject();
        if (!longLink.matches("https?://[^/?]+.*[?&]link=.+")) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "Long link is not parsable: " + longLink);
            error.addProperty("status", "INVALID_ARGUMENT");
            answer.add("error", error);
            return HostsServer.Response.json(400, answer);
        }
        String shortLink = longLink.substring(0, longLink.indexOf('?')).replaceFirst("/$", "") + "/" + Integer.toString(next.getAndIncrement(), 36);
        HostsServer.ANSWERS.put(HostsServer.key(shortLink), HostsServer.Response.redirect(longLink));
        answer.addProperty("shortLink", shortLink);
        answer.addProperty("previewLink", shortLink + "?d=1");
        return HostsServer.Response.json(200, answer);
    }
}
