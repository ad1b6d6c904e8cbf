// Stand-in for the Instagram service, for runs and tests here: a small working replacement of the
// parts that the app uses (the mobile API's account login and reels tray, the web login page, and
// the story images). Accounts, whom they follow and their story images come from accounts.txt
// beside this file. JDK only. Start: java stubs/instagram/InstagramServer.java <port>
package instagram;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstagramServer {
    static class Account {
        String username, password, pk;
        List<String> follows, stories;
    }

    private final File dir;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Unlike the service's sessions, these live only in memory, so a restart refuses every
     * sessionid issued before it.
     */
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public InstagramServer(File dir, int port) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "accounts.txt").toPath())) {
            String[] field = line.trim().split("\\s+");
            if (field.length == 4 && !line.startsWith("#")) {
                Account account = new Account();
                account.username = field[0];
                account.password = field[1];
                // Unlike the service's user ids, ids here are 1000 plus the number of accounts
                // read so far: 1000 for the first valid line, 1001 for the second.
                account.pk = String.valueOf(1000 + accounts.size());
                account.follows = list(field[2]);
                account.stories = list(field[3]);
                accounts.put(account.username, account);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/accounts/login/", this::login);
        server.createContext("/api/v1/feed/reels_tray/", this::reelsTray);
        // Unlike the service's web login page, this is a bare form with no Facebook option. It
        // posts to the mobile API login, and the WebView then shows that JSON reply.
        server.createContext("/accounts/login/", exchange -> send(exchange, 200, "text/html",
                "<form method=post action=/api/v1/accounts/login/><input name=username>"
                        + "<input name=password type=password><button>Log in</button></form>"));
        server.createContext("/media/", this::media);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String> list(String field) {
        return field.equals("-") ? Collections.emptyList() : Arrays.asList(field.split(","));
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Account account = accounts.get(form.get("username"));
        if (account == null) {
            sendJson(exchange, 400, "{\"message\":\"The username you entered doesn't appear to belong to an account.\","
                    + "\"invalid_credentials\":true,\"error_type\":\"invalid_user\",\"status\":\"fail\"}");
        } else if (!account.password.equals(form.get("password"))) {
            sendJson(exchange, 400, "{\"message\":\"The password you entered is incorrect.\","
                    + "\"invalid_credentials\":true,\"error_type\":\"bad_password\",\"status\":\"fail\"}");
        } else {
            String sessionid = account.pk + "%3A" + UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionid, account);
            Headers headers = exchange.getResponseHeaders();
            headers.add("Set-Cookie", "csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
            headers.add("Set-Cookie", "ds_user_id=" + account.pk + "; Path=/");
            headers.add("Set-Cookie", "sessionid=" + sessionid + "; Path=/; HttpOnly");
            sendJson(exchange, 200, "{\"logged_in_user\":{\"pk\":" + account.pk + ",\"username\":\""
                    + account.username + "\"},\"status\":\"ok\"}");
        }
    }

    private void reelsTray(HttpExchange exchange) throws IOException {
        Account account = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            if (part.startsWith("sessionid=")) {
                account = sessions.get(part.substring("sessionid=".length()));
            }
        }
        if (account == null) {
            sendJson(exchange, 403, "{\"message\":\"login_required\",\"status\":\"fail\"}");
            return;
        }
        // Unlike the service's media hosts, image URLs point back at this server through the
        // request's Host header.
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder tray = new StringBuilder();
        for (String username : account.follows) {
            Account followed = accounts.get(username);
            if (followed == null || followed.stories.isEmpty()) {
                continue;
            }
            StringBuilder items = new StringBuilder();
            for (String image : followed.stories) {
                items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"").append(image)
                        .append("\",\"image_versions2\":{\"candidates\":[{\"url\":\"")
                        .append(host).append("/media/").append(image).append("\"}]}}");
            }
            tray.append(tray.length() == 0 ? "" : ",").append("{\"id\":").append(followed.pk)
                    .append(",\"user\":{\"pk\":").append(followed.pk).append(",\"username\":\"")
                    .append(followed.username).append("\"},\"items\":[").append(items).append("]}");
        }
        sendJson(exchange, 200, "{\"tray\":[" + tray + "],\"status\":\"ok\"}");
    }

    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        for (Account account : accounts.values()) {
            if (account.stories.contains(name)) {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                byte[] image = Files.readAllBytes(new File(dir, name).toPath());
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found");
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        InstagramServer server = new InstagramServer(new File(args.length > 1 ? args[1] : "stubs/instagram"),
                Integer.parseInt(args[0]));
        System.out.println("Instagram stand-in on http://127.0.0.1:" + server.port());
    }
}
