// Replacement for the web hosts the app talks to (a test-side stand-in, not part of the app): one HTTP
// server (port 80) and one HTTPS server (port 443) in the app's JVM, answering each request by its Host
// header from the data files in stubs/server/data. The JVM finds it through -Djdk.net.hosts.file
// (target/hosts, made by build/resources.sh from stubs/server/hosts) and trusts its certificate through
// -Djavax.net.ssl.trustStore (target/hosts.p12, made by the same script): see ${hosts.args} in pom.xml.
package com.zentania.stubs.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostsServer {

    static final Path DATA = Paths.get(System.getProperty("hosts.data", "stubs/server/data"));

    // Robolectric loads test code once per sandbox; system properties are the JVM's own, so the flag
    // and the analytics hits they hold are seen from every sandbox.
    private static final String STARTED = "com.zentania.stubs.server.started";
    private static final String HITS = "com.zentania.stubs.server.hits";

    private static final Pattern IMAGE = Pattern.compile(".*\\.(jpe?g|png|gif)(:\\w+)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIZE = Pattern.compile("(\\d{2,4})x(\\d{2,4})");

    /** Fixed answers by host + path: feeds, article pages, short links. */
    static final Map<String, Response> ANSWERS = new ConcurrentHashMap<>();
    /** Answers computed from the request, by host. */
    static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();

    interface Host {
        Response answer(Request request) throws Exception;
    }

    private HostsServer() {
    }

    /**
     * Starts the server once per JVM, and installs OkHttp as the JVM's HttpURLConnection, as Android
     * has it. Tests that reach the app's hosts call this first.
     */
    public static synchronized void start() {
        if (System.getProperties().putIfAbsent(STARTED, "true") != null) {
            return;
        }
        try {
            if (System.getProperty("jdk.net.hosts.file") == null) {
                throw new IllegalStateException("run the JVM with ${hosts.args} of pom.xml");
            }
            load();
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            // The address that the hosts file gives the replaced names
            InetAddress address = InetAddress.getByName("cloud.feedly.com");
            if (!address.isLoopbackAddress()) {
                throw new IllegalStateException("the hosts file doesn't point the replaced hosts at this machine");
            }
            // Started from a daemon thread, so that the servers' own threads don't keep the JVM alive
            Exception[] failure = new Exception[1];
            Thread starter = new Thread(() -> {
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(tls));
                    for (HttpServer server : new HttpServer[]{http, https}) {
                        server.createContext("/", HostsServer::serve);
                        server.setExecutor(Executors.newCachedThreadPool(r -> {
                            Thread t = new Thread(r, "hosts-server");
                            t.setDaemon(true);
                            return t;
                        }));
                        server.start();
                    }
                } catch (IOException e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failure[0] != null) {
                throw failure[0];
            }
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Exception e) {
            System.getProperties().remove(STARTED);
            throw new IllegalStateException("hosts server: " + e, e);
        }
    }

    /** The hits the app posted to www.google-analytics.com/collect since the JVM started, oldest first. */
    public static List<Map<String, String>> analyticsHits() {
        List<Map<String, String>> hits = new ArrayList<>();
        String all = System.getProperty(HITS);
        if (all != null) {
            for (String hit : all.split("\n")) {
                hits.add(form(hit));
            }
        }
        return hits;
    }

    private static void load() throws Exception {
        Feeds feeds = new Feeds();
        HOSTS.put("cloud.feedly.com", new Feedly(feeds));
        HOSTS.put("api.twitter.com", new Twitter());
        HOSTS.put("graph.facebook.com", new Graph());
        HOSTS.put("freegeoip.net", request -> {
            if (!request.path.startsWith("/json/")) {
                return Response.NOT_FOUND;
            }
            JsonObject geo = readJson("geo.json").getAsJsonObject();
            geo.addProperty("ip", request.remote);
            return Response.json(200, geo);
        });
        HOSTS.put("www.google-analytics.com", request -> {
            if (!request.path.equals("/collect")) {
                return Response.NOT_FOUND;
            }
            String hit = request.method.equals("POST") ? new String(request.body, StandardCharsets.UTF_8) : request.query;
            System.getProperties().compute(HITS, (k, v) -> v == null ? hit : v + "\n" + hit);
            return new Response(200, "image/gif", image(1, 1, "gif", 0));
        });
        DynamicLinks links = new DynamicLinks();
        HOSTS.put("firebasedynamiclinks.googleapis.com", links);
        HOSTS.put("newsflash.page.link", links);
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(file)), StandardCharsets.UTF_8);
    }

    static JsonElement readJson(String file) throws IOException {
        return new JsonParser().parse(read(file));
    }

    /** host + raw path of a URL, the key of ANSWERS ("/" for an empty path). */
    static String key(String url) {
        URI uri = URI.create(url.trim());
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getHost().toLowerCase() + path;
    }

    /** Adds an article page at a link, with its title and its HTML text. */
    static void page(String link, String title, String html) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n<body><h1>"
                + escape(title) + "</h1>\n<div>" + (html == null ? "" : html) + "</div></body></html>\n";
        ANSWERS.put(key(link), new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8)));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Answers one request as the replaced host named in it would. */
    static Response dispatch(Request request) throws Exception {
        if (request.method.equals("GET") && IMAGE.matcher(request.path).matches()) {
            Matcher size = SIZE.matcher(request.path);
            boolean sized = size.find();
            String type = request.path.replaceAll("(?i).*\\.(jpe?g|png|gif).*", "$1").toLowerCase();
            String format = type.startsWith("j") ? "jpeg" : type;
            return new Response(200, "image/" + format, image(sized ? Math.min(Integer.parseInt(size.group(1)), 1200) : 320,
                    sized ? Math.min(Integer.parseInt(size.group(2)), 1200) : 240, format, request.path.hashCode()));
        }
        Response fixed = ANSWERS.get(request.host + request.path);
        if (fixed != null) {
            return fixed;
        }
        Host host = HOSTS.get(request.host);
        return host == null ? Response.NOT_FOUND : host.answer(request);
    }

    /** A plain image of one colour, picked by the path. */
    static byte[] image(int w, int h, String format, int seed) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static void serve(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            URI uri = exchange.getRequestURI();
            Request request = new Request(exchange.getRequestMethod(), host, uri.getRawPath(), uri.getRawQuery(), body,
                    exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRemoteAddress().getAddress().getHostAddress());
            Response response;
            try {
                response = dispatch(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", response.type);
            if (response.location != null) {
                exchange.getResponseHeaders().set("Location", response.location);
            }
            boolean empty = response.body.length == 0 || request.method.equals("HEAD");
            exchange.sendResponseHeaders(response.code, empty ? -1 : response.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        } catch (IOException e) {
            // the client went away (a cancelled picture load, say): nobody reads the answer
        } finally {
            exchange.close();
        }
    }

    /** The parameters of a query string or a form body, decoded; the first of a repeated name wins. */
    static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static final class Request {
        final String method, host, path, query, remote;
        final byte[] body;
        /** The query's parameters, and the body's when it is a form. */
        final Map<String, String> params;

        Request(String method, String host, String path, String query, byte[] body, String type, String remote) {
            this.method = method;
            this.host = host;
            this.path = path == null || path.isEmpty() ? "/" : path;
            this.query = query;
            this.body = body;
            this.remote = remote;
            params = form(query);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                multipart(type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
        }

        /** Reads the named text parts of a multipart/form-data body into params. */
        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find()) {
                    String value = part.substring(split + 4).replaceFirst("\r\n$", "");
                    params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        String param(String name, String otherwise) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? otherwise : value;
        }

        int intParam(String name, int otherwise) {
            return Integer.parseInt(param(name, String.valueOf(otherwise)));
        }
    }

    static final class Response {
        static final Response NOT_FOUND = new Response(404, "text/plain", "Not Found\n".getBytes(StandardCharsets.UTF_8));

        final int code;
        final String type;
        final byte[] body;
        String location;

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Response json(int code, JsonElement value) {
            String text = new GsonBuilder().disableHtmlEscaping().create().toJson(value);
            return new Response(code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response redirect(String location) {
            Response response = new Response(302, "text/plain", new byte[0]);
            response.location = location;
            return response;
        }
    }
}
