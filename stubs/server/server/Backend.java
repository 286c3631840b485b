// Stand-in for the app's backend (https/Urls): a small HTTP server holding its data in memory.
// Start: Backend.main(port). Seed data: seed.json beside this file. Replies are {code, message, data}.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Backend {
    public static final String API = "/1.0.5/";
    /** The code HttpModel.tokenInvalid() reads. */
    public static final String TOKEN_INVALID = "401";

    public interface Route {
        Object handle(Call call) throws Refusal;
    }

    /** A refused call: the reply carries this code and message. */
    public static class Refusal extends Exception {
        final String code;

        public Refusal(String code, String message) {
            super(message);
            this.code = code;
        }

        public Refusal(String message) {
            this("400", message);
        }
    }

    public static class Call {
        public final Map<String, String> params = new HashMap<>();
        /** stored names of the uploaded files, in order */
        public final List<String> files = new ArrayList<>();
        public JSONObject user;
        public String token;

        public String param(String name) {
            return params.get(name);
        }

        public String need(String name) throws Refusal {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) {
                throw new Refusal("缺少参数 " + name);
            }
            return v;
        }

        public long number(String name, long otherwise) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? otherwise : Long.parseLong(v);
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Boolean> needsUser = new HashMap<>();
    /** tables of the seed, and what the app adds at run time */
    public final Map<String, JSONArray> tables = new LinkedHashMap<>();
    public final Map<String, JSONObject> tokens = new HashMap<>();
    /** mobile -> the last captcha sent to it */
    public final Map<String, String> captchas = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    /** calls being answered now */
    public final AtomicInteger busy = new AtomicInteger();
    private final File uploads;

    public Backend() throws IOException {
        reset();
        uploads = Files.createTempDirectory("backend-uploads").toFile();
        AccountApi.register(this);
        PropertyApi.register(this);
        StoreApi.register(this);
        ShareApi.register(this);
        FriendApi.register(this);
    }

    /** Back to the seed data. */
    public void reset() throws IOException {
        tables.clear();
        captchas.clear();
        JSONObject seed = JSON.parseObject(resource("seed.json"));
        for (String table : seed.keySet()) {
            tables.put(table, seed.getJSONArray(table));
        }
        // tokens stay valid, on the user of the same id
        tokens.replaceAll((token, user) -> find("users", "id", user.get("id")));
        tokens.values().removeIf(user -> user == null);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new Backend().start(port);
        System.out.println("backend listening on http://127.0.0.1:" + port + "/");
    }

    /** Starts on the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    /** Registers a path under /1.0.5/; needUser: refused without a valid Token header. */
    public void on(String path, boolean needUser, Route route) {
        routes.put(path, route);
        needsUser.put(path, needUser);
    }

    public JSONArray table(String name) {
        return tables.computeIfAbsent(name, k -> new JSONArray());
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public JSONObject find(String table, String field, Object value) {
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            if (value != null && String.valueOf(value).equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    public JSONObject get(String table, Object id) throws Refusal {
        JSONObject row = find(table, "id", id);
        if (row == null) {
            throw new Refusal("404", "没有找到");
        }
        return row;
    }

    static String resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        busy.incrementAndGet();
        try {
            File upload = new File(uploads, path.replaceFirst("^/image/", ""));
            if (path.startsWith("/image/") && upload.isFile()) {
                send(ex, 200, Files.readAllBytes(upload.toPath()));
            } else if (path.startsWith(API) && !path.endsWith(".html")) {
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                send(ex, 200, JSON.toJSONString(answer(path.substring(API.length()), ex)).getBytes(StandardCharsets.UTF_8));
            } else {
                // the seed's pictures, the weather (one file per city), the update files (naming this server)
                String query = ex.getRequestURI().getQuery();
                String file = query != null && query.startsWith("cityName=") ? path.substring(0, path.lastIndexOf('/') + 1) + query.substring(9) + ".json" : path;
                InputStream in = Backend.class.getResourceAsStream("files" + file);
                byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
                if (file.endsWith(".html")) {
                    ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
                }
                if (file.endsWith(".xml")) {
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("{server}", "http://" + ex.getRequestHeaders().getFirst("Host") + "/").getBytes(StandardCharsets.UTF_8);
                }
                send(ex, in == null ? 404 : 200, bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        } finally {
            busy.decrementAndGet();
        }
    }

    private Map<String, Object> answer(String path, HttpExchange ex) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        Call call = new Call();
        String routed = path;
        if (!routes.containsKey(routed)) {
            routed = path.replaceAll("/\\d+\\.json$", "/{id}.json");
            String id = path.replaceAll("^.*/(\\d+)\\.json$", "$1");
            call.params.put("{id}", id);
        }
        Route route = routes.get(routed);
        try {
            if (route == null) {
                throw new Refusal("404", "no such path: " + path);
            }
            read(ex, call);
            call.token = ex.getRequestHeaders().getFirst("Token");
            call.user = call.token == null ? null : tokens.get(call.token);
            if (needsUser.get(routed) && call.user == null) {
                throw new Refusal(TOKEN_INVALID, "登录已失效，请重新登录");
            }
            Object data = route.handle(call);
            reply.put("code", "200");
            reply.put("message", "操作成功");
            reply.put("data", data);
        } catch (Refusal r) {
            reply.put("code", r.code);
            reply.put("message", r.getMessage());
        }
        return reply;
    }

    private void read(HttpExchange ex, Call call) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, call);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), call);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), call);
        }
    }

    private static void form(String body, Call call) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                call.params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private void multipart(byte[] body, String boundary, Call call) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                String stored = UUID.randomUUID() + ".jpg";
                Files.write(new File(uploads, stored).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                call.files.add(stored);
            } else {
                call.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Prints what an SMS would carry. */
    public String sendCaptcha(String mobile) {
        String code = String.valueOf(100000 + (int) (Math.random() * 900000));
        captchas.put(mobile, code);
        System.out.println("captcha for " + mobile + ": " + code);
        return code;
    }

    public void checkCaptcha(String mobile, String captcha) throws Refusal {
        if (captcha == null || !captcha.equals(captchas.get(mobile))) {
            throw new Refusal("验证码错误");
        }
        captchas.remove(mobile);
    }
}
