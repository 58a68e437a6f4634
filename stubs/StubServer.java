// Stand-in for the app's servers: Firestore documents (GET /documents/<path> serves stubs/documents/<path>.json),
// login (POST /login) and push id (POST /push). Run from the project's root: java -Dport=8090 stubs/StubServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    static final Path DIR = Path.of("stubs");
    static final Map<String, String> udids = new HashMap<>();
    static final Map<String, String> pushIds = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 8090);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/documents/", StubServer::document);
        server.createContext("/login", StubServer::login);
        server.createContext("/push", StubServer::push);
        server.start();
    }

    static void document(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve(exchange.getRequestURI().getPath().substring(1) + ".json");
        if (!Files.isRegularFile(file)) {
            // A missing document gets a 404 with an empty body in this stub, unlike Firestore,
            // which answers a missing document with a 404 and a JSON error object.
            answer(exchange, 404, "");
        } else {
            String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer(exchange, 200, Files.readString(file).replace("{server}", self));
        }
    }

    static synchronized void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String udid = form.get("udid");
        for (String line : Files.readAllLines(DIR.resolve("accounts.txt"))) {
            String[] account = line.split(" "); // name password validity
            if (!account[0].equals(form.get("username")) || !account[1].equals(form.get("password"))) {
                continue;
            }
            if (!udids.computeIfAbsent(account[0], name -> udid).equals(udid)) {
                answer(exchange, 200, "{\"response_code\":\"2\",\"message\":\"You cannot use this account on another device.\"}");
                return;
            }
            List<String> servers = Files.readAllLines(DIR.resolve("servers.txt"));
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account[2]));
            answer(exchange, 200, String.format("{\"response_code\":\"1\",\"server_ip\":\"%s\",\"server_ip_du\":\"%s\","
                    + "\"ip_bundle\":[\"%s\"],\"validity_date\":\"%s\",\"expire_in_days\":\"%d\"}",
                    servers.get(0), servers.get(servers.size() - 1), String.join("\",\"", servers), account[2], days));
            return;
        }
        answer(exchange, 200, "{\"response_code\":\"0\",\"message\":\"Wrong username or password.\"}");
    }

    static synchronized void push(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        pushIds.put(form.get("username"), form.get("push_id"));
        answer(exchange, 200, "{\"response_code\":\"1\",\"message\":\"Push id " + form.get("push_id") + " kept for "
                + form.get("username") + ".\"}");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
        }
        return form;
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
