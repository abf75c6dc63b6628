/*
 * Stand-in for the app's web API (the server behind com.calveria.util.URLHelper.base()), which cannot be reached here,
 * and for the LinkedIn sign-in pages and token endpoint. A small working replacement on the JDK's HTTP server,
 * listening on 127.0.0.1: accounts with passwords and tokens, projects and drawings seeded from data/seed.json with
 * files served from data/files/, and markup layers per project, revision and user, all kept in memory.
 * Data directory: the system property "stubserver.data", else "stubs/server/data" under the working directory.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer implements HttpHandler {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Prefix of the tokens the Google sign-in stand-in gives; the URL-encoded account name follows. */
    private static final String GOOGLE_TOKEN = "google-stand-in.";

    private static final class Account {
        final long id;
        final String email, password, token;

        Account(long id, String email, String password, String token) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.token = token;
        }
    }

    private static final class Reply {
        final int status;
        final String type, location;
        final byte[] body;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File files;
    private final Map<String, Account> accounts = new HashMap<>(); // email -> account
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, String> projects = new LinkedHashMap<>(); // project id -> name
    private final Map<String, List<Map<String, Object>>> drawings = new HashMap<>(); // project id -> seed entries
    private final Map<String, Map<String, Object>> layers = new HashMap<>(); // "pid/rid" or "pid/rid/email" -> layer
    private final Map<String, String> linkedInCodes = new HashMap<>(); // one-time code -> email
    private final Map<String, String> linkedInTokens = new HashMap<>(); // access token -> email
    private final Map<String, Integer> failing = new HashMap<>(); // path suffix -> status
    private final List<Map<String, Object>> requests = new ArrayList<>();
    private long nextAccountId = 1, nextLayerId = 1;

    @SuppressWarnings("unchecked")
    private ApiServer(int port) throws IOException {
        File data = new File(System.getProperty("stubserver.data", "stubs/server/data"));
        files = new File(data, "files");
        Map<String, Object> seed = JSON.readValue(new File(data, "seed.json"), Map.class);
        for (Map<String, Object> project : (List<Map<String, Object>>) seed.get("projects")) {
            String pid = String.valueOf(project.get("id"));
            projects.put(pid, (String) project.get("name"));
            List<Map<String, Object>> list = (List<Map<String, Object>>) project.get("drawings");
            drawings.put(pid, list);
            for (Map<String, Object> drawing : list) {
                List<Object> published = (List<Object>) drawing.get("published");
                if (published != null) marks(layer(pid + "/" + drawing.get("revision_id"), null)).addAll(published);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = a free one). */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.base());
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String base() {
        return root() + "api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- state set up and checked by tests, in-process

    /** Creates an account and returns its token. */
    public synchronized String createAccount(String email, String password) {
        if (accounts.containsKey(email)) throw new IllegalStateException("email taken: " + email);
        return newAccount(email, password).token;
    }

    /** Adds a project with no drawings and returns its id. */
    public synchronized String addProject(String name) {
        long id = 0;
        for (String pid : projects.keySet()) id = Math.max(id, Long.parseLong(pid));
        String pid = String.valueOf(id + 1);
        projects.put(pid, name);
        drawings.put(pid, new ArrayList<>());
        return pid;
    }

    /** Every request received so far, in order. */
    public synchronized List<Map<String, Object>> requests() {
        return new ArrayList<>(requests);
    }

    /** A copy of the published layer, or of the personal layer of the account {@code email} (null if no such account). */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> markupLayer(String projectId, long revisionId, String email, boolean published) {
        Account owner = published ? null : accounts.get(email);
        if (!published && owner == null) return null;
        String key = projectId + "/" + revisionId + (published ? "" : "/" + email);
        try {
            return JSON.readValue(JSON.writeValueAsBytes(layer(key, owner)), Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes requests whose path ends with {@code path} answer {@code status}; a null path clears all. */
    public synchronized void setFailing(String path, int status) {
        if (path == null) failing.clear();
        else failing.put(path, status);
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, String> query = Form.query(exchange.getRequestURI().getRawQuery());
            Form form = Form.read(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            Reply reply;
            synchronized (this) {
                Map<String, Object> request = new LinkedHashMap<>();
                request.put("method", method);
                request.put("path", path);
                request.put("query", query);
                request.put("fields", form.fields);
                request.put("files", form.files);
                request.put("authorization", authorization);
                requests.add(request);
                reply = route(method, path, query, form, authorization);
            }
            if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> query, Form form, String authorization)
            throws IOException {
        for (Map.Entry<String, Integer> fail : failing.entrySet()) {
            if (path.endsWith(fail.getKey())) return json(fail.getValue(), error("failing as asked"));
        }
        Map<String, String> in = new HashMap<>(query);
        in.putAll(form.fields);
        if (path.startsWith("/files/") && method.equals("GET")) return file(path.substring("/files/".length()));
        if (path.startsWith("/linkedin/")) return linkedIn(method, path.substring("/linkedin/".length()), in);
        if (!path.startsWith("/api/")) return json(404, error("not found"));
        String p = path.substring("/api/".length());
        switch (p) {
            case "signin":
                return method.equals("POST") ? signIn(form.fields.get("email"), form.fields.get("password")) : json(405, error("POST only"));
            case "users":
                return method.equals("POST") ? signUp(in) : json(405, error("POST only"));
            case "oauth/users":
                return method.equals("POST") ? oauth(in.get("provider"), in.get("access_token")) : json(405, error("POST only"));
        }
        Account me = authenticate(authorization, method.equals("POST") ? form.fields.get("authToken") : null);
        if (me == null) return json(401, error("a valid token is required"));
        String[] seg = p.split("/");
        if (seg.length < 1 || !seg[0].equals("projects")) return json(404, error("not found"));
        if (seg.length == 1 && method.equals("GET")) return json(200, projectList());
        if (seg.length == 3 && seg[2].equals("drawings") && method.equals("GET")) return drawingList(seg[1]);
        if (seg.length == 5 && seg[2].equals("revisions")) return markup(method, seg[1], seg[3], seg[4], in, me);
        return json(404, error("not found"));
    }

    private Account authenticate(String authorization, String field) {
        String prefix = "Token token=", token = field;
        if (authorization != null && authorization.startsWith(prefix)) {
            token = URLDecoder.decode(authorization.substring(prefix.length()), StandardCharsets.UTF_8);
        }
        return token == null ? null : byToken.get(token);
    }

    // ---- accounts

    private Reply signIn(String email, String password) throws IOException {
        Account account = email == null ? null : accounts.get(email);
        if (account == null || account.password == null || !account.password.equals(password)) {
            return json(401, error("Invalid email or password"));
        }
        return json(200, Map.of("access_token", account.token));
    }

    private Reply signUp(Map<String, String> in) throws IOException {
        Map<String, Object> errors = new LinkedHashMap<>();
        for (String field : new String[]{"email", "first_name", "last_name", "password"}) {
            String value = in.get("[user]" + field);
            if (value == null || value.isBlank()) errors.put(field, List.of("can't be blank"));
        }
        String email = in.get("[user]email");
        if (errors.isEmpty() && accounts.containsKey(email)) errors.put("email", List.of("has already been taken"));
        if (!errors.isEmpty()) return json(422, Map.of("errors", errors));
        return json(201, Map.of("access_token", newAccount(email, in.get("[user]password")).token));
    }

    /** Signs in, or creates on first use, the account behind a Google or LinkedIn stand-in token. */
    private Reply oauth(String provider, String token) throws IOException {
        String email = null;
        if ("google".equals(provider) && token != null && token.startsWith(GOOGLE_TOKEN)) {
            email = URLDecoder.decode(token.substring(GOOGLE_TOKEN.length()), StandardCharsets.UTF_8);
        } else if ("linkedin".equals(provider) && token != null) {
            email = linkedInTokens.get(token);
        }
        if (email == null || email.isBlank()) return json(401, error("token not issued by " + provider));
        Account account = accounts.get(email);
        if (account == null) account = newAccount(email, null);
        return json(200, Map.of("access_token", account.token));
    }

    private Account newAccount(String email, String password) {
        Account account = new Account(nextAccountId++, email, password, newToken());
        accounts.put(email, account);
        byToken.put(account.token, account);
        return account;
    }

    private static String newToken() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- LinkedIn stand-in: sign-in form, one-time codes, access tokens

    private Reply linkedIn(String method, String step, Map<String, String> in) throws IOException {
        String redirect = in.get("redirect_uri"), state = in.get("state");
        // LinkedIn's authorization page signs the member in with a password and rejects a
        // client_id or redirect_uri the app has not registered. This page asks only for an email
        // and passes client_id and redirect_uri on unchecked.
        if (step.equals("authorization") && method.equals("GET") && "code".equals(in.get("response_type"))
                && redirect != null) {
            String html = "<!DOCTYPE html><html><body><h1>Sign in with LinkedIn</h1>"
                    + "<form method=\"get\" action=\"/linkedin/authorize\">"
                    + "<input type=\"email\" name=\"email\" placeholder=\"Email\">"
                    + hidden("redirect_uri", redirect) + hidden("state", state) + hidden("client_id", in.get("client_id"))
                    + "<button type=\"submit\">Allow</button></form></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        }
        // Any non-blank email gets a code here, with no password and no check of client_id.
        // LinkedIn issues a code only after the member has signed in and approved the app.
        if (step.equals("authorize") && method.equals("GET")) {
            String email = in.get("email");
            if (email == null || email.isBlank() || redirect == null) return json(400, error("email and redirect_uri needed"));
            String code = newToken();
            linkedInCodes.put(code, email);
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code)
                    + (state == null ? "" : "&state=" + encode(state));
            return new Reply(302, "text/plain", new byte[0], location);
        }
        if (step.equals("accessToken") && method.equals("POST")) {
            // LinkedIn's token endpoint also requires client_id, client_secret and the
            // redirect_uri used for the code, and rejects a mismatch. This one ignores all three
            // and checks only grant_type and the code.
            String email = "authorization_code".equals(in.get("grant_type")) ? linkedInCodes.remove(in.get("code")) : null;
            if (email == null) {
                return json(400, Map.of("error", "invalid_grant", "error_description", "unknown or used code"));
            }
            String token = newToken();
            linkedInTokens.put(token, email);
            return json(200, Map.of("access_token", token, "expires_in", 5184000));
        }
        return json(400, error("bad request"));
    }

    private static String hidden(String name, String value) {
        if (value == null) return "";
        String escaped = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escaped + "\">";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ---- projects, drawings and their files

    private List<Map<String, Object>> projectList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, String> project : projects.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", Long.parseLong(project.getKey()));
            item.put("name", project.getValue());
            list.add(item);
        }
        return list;
    }

    private Reply drawingList(String pid) throws IOException {
        List<Map<String, Object>> seeded = drawings.get(pid);
        if (seeded == null) return json(404, error("no project " + pid));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> d : seeded) {
            Map<String, Object> item = new LinkedHashMap<>();
            for (String key : new String[]{"drawing_id", "revision_id", "name", "filename", "revision_number"}) {
                item.put(key, d.get(key));
            }
            item.put("date_updated", String.valueOf(d.get("date_updated")));
            item.put("set_name", d.get("set_name"));
            item.put("thumb_url", root() + "files/" + d.get("thumb"));
            item.put("png_url", root() + "files/" + d.get("png"));
            item.put("pdf_url", root() + "files/" + d.get("pdf"));
            item.put("pdf_size", String.valueOf(new File(files, (String) d.get("pdf")).length()));
            list.add(item);
        }
        return json(200, list);
    }

    private Reply file(String name) throws IOException {
        File file = new File(files, name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) return json(404, error("no file " + name));
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file.toPath()), null);
    }

    // ---- markup layers per project, revision and user

    private Reply markup(String method, String pid, String revision, String action, Map<String, String> in, Account me)
            throws IOException {
        long rid;
        try {
            rid = Long.parseLong(revision);
        } catch (NumberFormatException e) {
            return json(404, error("no revision " + revision));
        }
        if (!hasRevision(pid, rid)) return json(404, error("no revision " + rid + " in project " + pid));
        Map<String, Object> personal = layer(pid + "/" + rid + "/" + me.email, me), published = layer(pid + "/" + rid, null);
        switch (method + " " + action) {
            case "GET markup_data":
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("id", rid);
                data.put("isNew", false);
                data.put("layers", List.of(personal, published));
                return json(200, data);
            case "POST save_markup":
                Object saved;
                try {
                    saved = in.get("data") == null ? null : JSON.readValue(in.get("data"), Map.class).get("markup");
                } catch (IOException e) {
                    saved = null;
                }
                if (!(saved instanceof List)) return json(422, error("data must be a layer with a markup list"));
                personal.put("markup", saved);
                return json(200, Map.of());
            case "POST publish_markup_object":
                Object mark = remove(personal, in.get("markup_object_id"));
                if (mark == null) return json(404, error("no such mark in the personal layer"));
                marks(published).add(mark);
                return json(200, Map.of());
            case "POST delete_published_markup_object":
                if (remove(published, in.get("markup_object_id")) == null) {
                    return json(404, error("no such published mark"));
                }
                return json(200, Map.of());
            default:
                return json(404, error("not found"));
        }
    }

    private boolean hasRevision(String pid, long rid) {
        for (Map<String, Object> d : drawings.getOrDefault(pid, List.of())) {
            if (((Number) d.get("revision_id")).longValue() == rid) return true;
        }
        return false;
    }

    /** The layer stored under key, made on first use: personal (owner given) or published (owner null). */
    private Map<String, Object> layer(String key, Account owner) {
        Map<String, Object> layer = layers.get(key);
        if (layer == null) {
            layer = new LinkedHashMap<>();
            layer.put("id", nextLayerId++);
            layer.put("name", owner != null ? "Personal" : "Published");
            layer.put("public", owner == null);
            layer.put("user_id", owner != null ? owner.id : 0);
            layer.put("user_can_delete", true);
            layer.put("user_can_publish", owner != null);
            layer.put("user_can_edit", owner != null);
            layer.put("markup", new ArrayList<>());
            layers.put(key, layer);
        }
        return layer;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> marks(Map<String, Object> layer) {
        return (List<Object>) layer.get("markup");
    }

    /** Removes and returns the mark whose "id" is {@code id}, or null. */
    private static Object remove(Map<String, Object> layer, String id) {
        for (Iterator<Object> it = marks(layer).iterator(); it.hasNext(); ) {
            Object mark = it.next();
            if (id != null && mark instanceof Map && id.equals(String.valueOf(((Map<?, ?>) mark).get("id")))) {
                it.remove();
                return mark;
            }
        }
        return null;
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", message);
    }

    private static Reply json(int status, Object value) throws IOException {
        return new Reply(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(value), null);
    }
}
