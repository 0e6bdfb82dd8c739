// Stand-in for the app's own backend, which can't be had here, and for the outside weather, time-zone and
// geocoding services it calls (and Facebook Graph's me for the accounts facebookSignIn signs in, and Twitter: see Twitter). It answers every path whatever the Host header says (the app reaches it through
// the system property fishhunter.server, read by utils/Constants), in the envelope and list conventions the app
// reads. JDK HTTP server + Gson, data in memory. Start: java ... StandInServer [port], or in a test:
// new StandInServer(0).start() gives the port, origin() the value for fishhunter.server, stop() ends it.
package com.velnevel.fishhunter.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern CONTEST_ENTRIES = Pattern.compile("/contest/api/contests/entries/id/(\\d+)/number/(\\d+)/length/(\\d+)/format/json");
    private static final Pattern ENTRY_IMAGE = Pattern.compile("/contest/api/entries/image/src/([^/]+)/size/(\\d+)");
    private static final Pattern IMAGE = Pattern.compile("/(?:images|spimg|contest/uploads)/([^/]+)");
    private static final Pattern ICON = Pattern.compile("/img/w/(\\w+)\\.png");
    private static final Pattern HELP_PAGE = Pattern.compile("/help/([\\w-]+)");
    private static final Pattern GRAPH_ME = Pattern.compile("/v\\d+\\.\\d+/me");

    private final int port;
    private HttpServer http;
    private ExecutorService pool;
    private final Backend backend = new Backend();
    private final Twitter twitter = new Twitter();

    public StandInServer(int port) {
        this.port = port;
    }

    /** Starts listening on the loopback address; returns the port (the chosen one when constructed with 0). */
    public synchronized int start() throws IOException {
        // Plain HTTP, bound to the loopback interface only, so only the local machine can reach
        // it. The public Graph, Twitter and Google time-zone endpoints it imitates are served over
        // HTTPS instead.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** scheme://host:port of the running server: the value for the system property fishhunter.server. */
    public String origin() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
    }

    /** Signs the account (id, email) in on the Facebook side (its Graph me is answered here); returns the access token. */
    public String facebookSignIn(String id, String email) {
        synchronized (backend) {
            return backend.facebookSignIn(id, email);
        }
    }

    public synchronized void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("server stand-in listening; run the app with -Dfishhunter.server=" + server.origin());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req(exchange);
            Object answer;
            synchronized (backend) {
                answer = route(req);
            }
            String type = "application/json; charset=utf-8";
            int status = 200;
            byte[] body;
            if (answer == null) {
                status = 404;
                body = "{\"result\":\"false\",\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof Raw) {
                Raw raw = (Raw) answer;
                status = raw.status;
                type = raw.type;
                body = raw.body.getBytes(StandardCharsets.UTF_8);
                if (raw.location != null) exchange.getResponseHeaders().set("Location", raw.location);
            } else if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = body.length > 1 && (body[0] & 0xff) == 0x89 && body[1] == 'P' ? "image/png" : "image/jpeg";
            } else if (answer instanceof String) {
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (RuntimeException e) {
            byte[] body = ("{\"result\":\"false\",\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private Object route(Req r) {
        String p = r.path;
        Matcher m;
        if (p.startsWith("/a/")) return backend.api(p.substring(3), r);
        if (p.equals("/c2dm/register.php")) return backend.api("c2dm/register.php", r);
        if (p.equals("/contest/api/contests/current/format/json")) return backend.currentContests();
        if ((m = CONTEST_ENTRIES.matcher(p)).matches()) {
            return backend.contestEntries(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        if ((m = ENTRY_IMAGE.matcher(p)).matches()) return backend.images.get(m.group(1), Integer.parseInt(m.group(2)));
        if ((m = IMAGE.matcher(p)).matches()) return backend.images.get(m.group(1), 0);
        if (p.equals("/data/2.5/forecast/daily")) return backend.world.forecast(r, true);
        if (p.equals("/data/2.5/forecast")) return backend.world.forecast(r, false);
        if ((m = ICON.matcher(p)).matches()) return World.icon(m.group(1));
        // Only the location field is passed on. The timestamp and key that Google's Time Zone API
        // requires are never read here, so a request that lacks them still gets an answer rather
        // than the API's invalid-request status.
        if (p.equals("/maps/api/timezone/json")) return World.timeZone(r.p("location"));
        if ((m = HELP_PAGE.matcher(p)).matches()) return backend.helpPage(m.group(1));
        if (GRAPH_ME.matcher(p).matches()) return backend.facebookMe(r);
        if (p.startsWith("/oauth/") || p.startsWith("/1.1/")) return twitter.route(r);
        return null;
    }

    /** A JSON object under construction: insertion order kept, null values left out. */
    static final class J extends LinkedHashMap<String, Object> {
        J with(String key, Object value) {
            if (value != null) put(key, value);
            return this;
        }
    }

    /** The app's list convention for legacy parsers: an object keyed "0", "1", ... */
    static J keyed(List<?> items) {
        J j = new J();
        for (int i = 0; i < items.size(); i++) j.put(String.valueOf(i), items.get(i));
        return j;
    }

    /** An answer with its own status and type (Twitter's token forms, pages, redirects and errors). */
    static final class Raw {
        final int status;
        final String type, body, location;

        private Raw(int status, String type, String body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Raw text(int status, String body) {
            return new Raw(status, "text/plain; charset=utf-8", body, null);
        }

        static Raw html(int status, String body) {
            return new Raw(status, "text/html; charset=utf-8", body, null);
        }

        static Raw json(int status, Object body) {
            return new Raw(status, "application/json; charset=utf-8", GSON.toJson(body), null);
        }

        static Raw redirect(String location) {
            return new Raw(302, "text/plain; charset=utf-8", "", location);
        }
    }

    /** Thrown by a handler: the answer is {"result":"false","error":message}. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message, null, false, false);
        }
    }

    /** One request: query, url-encoded, multipart or JSON fields in params, multipart files in files. */
    static final class Req {
        final String path;
        final String origin, authorization;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            origin = "http://" + (host != null ? host : "localhost");
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (type.startsWith("multipart/")) {
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
                if (b.find()) multipart(body, b.group(1));
            } else if (type.contains("json")) {
                JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    json.getAsJsonObject().entrySet().forEach(e -> params.put(e.getKey(),
                            e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
                }
            } else {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** The field's value, "" when not sent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int i(String name, int fallback) {
            try {
                return (int) Double.parseDouble(p(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        double d(String name, double fallback) {
            try {
                return Double.parseDouble(p(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        private void form(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                int split = indexOf(body, headerEnd, start);
                if (next < 0 || split < 0 || split > next) break;
                String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, split + 4, next - 2);
                Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) files.put(name.group(1), content);
                    else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
