/*
 * Stand-in for the learning portal's servers (not the real service), for tests and local runs: an
 * HTTPS server on 127.0.0.1:443 (Conscrypt TLS; the certificate is made at build time) answering
 * from the users, groups and files under stubs/portal for the names the app uses, which the hosts
 * file stubs/portal/hosts points here. Every request is recorded, posted forms included.
 *
 * https://<group domain>/mobile/android
 *   islogin=1                        "2" with a live session, else "0"
 *   login=1, form u_username, u_pwd  "2" and a session cookie for known credentials, else "0" (empty ones too)
 *   logout=1                         ends the session, "0"
 *   group=[&event&ctype&conf&module&comptype] or slides=<ids>   a report (see Reports)
 *   type=log, form o, i, d, ld, lt, sid   a slide statistics record
 *   type=askforum, form forumtext, slideno   a forum question
 *   type=buy&action=initiate&product=   a transaction token in JSON payload.token
 *   type=buy&action=commit&token=&transaction_id=, form receipt   refused: no store to check it
 *   type=buy&action=abandon&token=      ends the transaction
 *   type=fcmtoken, form fcm             the push token
 * https://coursewarekit.example/mobileapp/webview/groups/<id>   the group's g_id, g_code, domain
 * https://<host>/files/<path>          a file, with single Range requests
 * Missing or wrong parameters get 400, no session 401, another group's content 403, unknown ids 404.
 */
package portal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {

    /** One request as the server saw it, with the status it answered. */
    public static final class Hit {
        public final String method, path;
        public final Map<String, String> query, form;
        public final int user, status;

        Hit(String method, String path, Map<String, String> query, Map<String, String> form, int user, int status) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
            this.user = user;
            this.status = status;
        }
    }

    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final String SESSION = "PORTALSESSION";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static HttpsServer server;
    private static PortalData data;
    private static File dir;
    private static final ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "portal");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    // transaction token -> user id, product, state
    private static final Map<String, String[]> purchases = new ConcurrentHashMap<>();
    private static final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());
    private static final SecureRandom random = new SecureRandom();

    private PortalServer() {
    }

    /** Starts the server unless it is running; cheap to call before every test. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        dir = new File(System.getProperty("portal.dir", "stubs/portal"));
        data = new Gson().fromJson(new String(Files.readAllBytes(new File(dir, "data/portal.json").toPath()),
                StandardCharsets.UTF_8), PortalData.class);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore", "target/portal/portal.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", PortalServer::handle);
        https.setExecutor(threads);
        https.start();
        server = https;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** Every request so far, oldest first; clear() it to start afresh. */
    public static List<Hit> hits() {
        return hits;
    }

    /** The forms posted to /mobile/android with this type=, oldest first. */
    public static List<Map<String, String>> posted(String type) {
        List<Map<String, String>> forms = new ArrayList<>();
        synchronized (hits) {
            for (Hit hit : hits)
                if (hit.method.equals("POST") && type.equals(hit.query.get("type")))
                    forms.add(hit.form);
        }
        return forms;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = exchange.getRequestMethod().equals("POST")
                ? parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : new HashMap<String, String>();
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher cookie = Pattern.compile(SESSION + "=(\\w+)").matcher(cookies == null ? "" : cookies);
        String session = cookie.find() ? cookie.group(1) : null;
        Integer user = session == null ? null : sessions.get(session);
        Reply reply;
        try {
            if (path.equals("/mobile/android"))
                reply = portal(query, form, session, user);
            else if (path.startsWith("/mobileapp/webview/groups/"))
                reply = group(path.substring("/mobileapp/webview/groups/".length()));
            else if (path.startsWith("/files/"))
                reply = file(path, exchange.getRequestHeaders().getFirst("Range"));
            else
                throw new Failure(404, "no page " + path);
        } catch (Failure failure) {
            reply = "buy".equals(query.get("type"))
                    ? json(failure.status, "errorno", failure.status, "error", failure.getMessage())
                    : new Reply(failure.status, "text/plain", failure.getMessage());
        }
        hits.add(new Hit(exchange.getRequestMethod(), path, query, form, user == null ? 0 : user, reply.status));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Reply portal(Map<String, String> q, Map<String, String> form, String session, Integer userId)
            throws Failure {
        if ("1".equals(q.get("islogin")))
            return text(userId != null ? "2" : "0");
        if ("1".equals(q.get("login"))) {
            // an empty or absent credential is a failed login, not a bad request
            String name = form.get("u_username");
            String password = form.get("u_pwd");
            for (PortalData.User u : data.users) {
                if (u.name.equals(name) && u.password.equals(password)) {
                    String id = token();
                    sessions.put(id, u.id);
                    Reply reply = text("2");
                    reply.headers.put("Set-Cookie", SESSION + "=" + id + "; Path=/; Secure; HttpOnly");
                    return reply;
                }
            }
            return text("0");
        }
        if ("1".equals(q.get("logout"))) {
            if (session != null)
                sessions.remove(session);
            return text("0");
        }
        String type = q.get("type");
        if ("fcmtoken".equals(type)) {
            param(form, "fcm");
            return text("OK");
        }
        if (userId == null)
            throw new Failure(401, "not logged in");
        PortalData.User user = PortalData.find(data.users, userId, "user");
        if (type == null) {
            if (!q.containsKey("group") && !q.containsKey("slides"))
                throw new Failure(400, "nothing asked");
            return new Reply(200, "text/xml; charset=utf-8", Reports.build(data, new File(dir, "files"), user, q));
        }
        if (type.equals("log")) {
            member(user, q);
            for (String key : new String[]{"event", "ctype", "conf", "module"})
                integer(q, key);
            if (integer(form, "o") < -1 || integer(form, "i") < -1 || integer(form, "d") < 0 || integer(form, "ld") < 0)
                throw new Failure(400, "bad slide or time");
            if (integer(form, "lt") < 1 || integer(form, "lt") > 4)
                throw new Failure(400, "bad lt");
            if (!param(form, "sid").matches("[0-9a-f]{32}"))
                throw new Failure(400, "bad sid");
            return text("OK");
        }
        if (type.equals("askforum")) {
            member(user, q);
            for (String key : new String[]{"event", "conf", "module"})
                integer(q, key);
            param(form, "forumtext");
            if (integer(form, "slideno") < 1)
                throw new Failure(400, "bad slideno");
            return text("OK");
        }
        if (type.equals("buy"))
            return buy(user, q, form);
        throw new Failure(400, "unknown type " + type);
    }

    private static Reply buy(PortalData.User user, Map<String, String> q, Map<String, String> form) throws Failure {
        Map<String, String> all = new HashMap<>(form);
        all.putAll(q);
        String action = param(all, "action");
        if (action.equals("initiate")) {
            String product = param(all, "product");
            String token = token();
            purchases.put(token, new String[]{String.valueOf(user.id), product, "initiated"});
            return json(200, "payload", payload(token, action, product, user.id, "initiated"));
        }
        String token = param(all, "token");
        String[] purchase = purchases.get(token);
        if (purchase == null || !purchase[0].equals(String.valueOf(user.id)))
            throw new Failure(404, "unknown transaction");
        if (action.equals("commit")) {
            param(all, "transaction_id");
            param(form, "receipt");
            throw new Failure(403, "receipt not verified: no store to check it with");
        }
        if (action.equals("abandon")) {
            purchase[2] = "abandoned";
            return json(200, "payload", payload(token, action, purchase[1], user.id, purchase[2]));
        }
        throw new Failure(400, "unknown action " + action);
    }

    private static Reply group(String id) throws Failure {
        int groupId;
        try {
            groupId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad group id " + id);
        }
        PortalData.Group group = PortalData.find(data.groups, groupId, "group");
        return json(200, "g_id", group.id, "g_code", group.code, "domain", group.domain, "title", group.title);
    }

    private static Reply file(String path, String range) throws Failure {
        byte[] content;
        try {
            File files = new File(dir, "files").getCanonicalFile();
            File file = new File(files, path.substring("/files/".length())).getCanonicalFile();
            if (!file.getPath().startsWith(files.getPath() + File.separator) || !file.isFile())
                throw new Failure(404, "no file " + path);
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new Failure(404, "no file " + path);
        }
        int length = content.length;
        Matcher m = RANGE.matcher(range == null ? "" : range);
        // No Range, or several ranges: the whole file, as HTTP allows.
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            Reply reply = new Reply(200, mimeType(path), content);
            reply.headers.put("Accept-Ranges", "bytes");
            return reply;
        }
        long start, end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, length - Long.parseLong(m.group(2)));
            end = length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
        }
        if (start >= length || end < start) {
            Reply reply = new Reply(416, "text/plain", "range not satisfiable");
            reply.headers.put("Content-Range", "bytes */" + length);
            return reply;
        }
        Reply reply = new Reply(206, mimeType(path), Arrays.copyOfRange(content, (int) start, (int) end + 1));
        reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        reply.headers.put("Accept-Ranges", "bytes");
        return reply;
    }

    static String mimeType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /** An optional whole number, or the default when absent; a 400 when it is no number. */
    static int number(Map<String, String> params, String key, int absent) throws Failure {
        return params.containsKey(key) ? (int) integer(params, key) : absent;
    }

    private static long integer(Map<String, String> params, String key) throws Failure {
        String value = param(params, key);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad " + key + " " + value);
        }
    }

    private static String param(Map<String, String> params, String key) throws Failure {
        String value = params.get(key);
        if (value == null || value.isEmpty())
            throw new Failure(400, "missing " + key);
        return value;
    }

    private static void member(PortalData.User user, Map<String, String> q) throws Failure {
        int group = (int) integer(q, "group");
        PortalData.find(data.groups, group, "group");
        if (!user.groups.contains(group))
            throw new Failure(403, "not a member of group " + group);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null) return params;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!params.containsKey(key))
                    params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return params;
    }

    private static Map<String, Object> payload(String token, String action, String product, int user, String status) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("token", token);
        payload.put("action", action);
        payload.put("product", product);
        payload.put("u_id", user);
        payload.put("status", status);
        return payload;
    }

    private static Reply json(int status, Object... pairs) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            body.put((String) pairs[i], pairs[i + 1]);
        return new Reply(status, "application/json", new Gson().toJson(body));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain", body);
    }

    private static String token() {
        return new BigInteger(128, random).toString(16);
    }
}
