// Stand-in for the update server that AppSplash asks (not the real one): it serves one release, given on its
// command line, at nms/app/getVersion.do, with the APK's bytes and a plain page about it on the host that was asked.
// Run: java stubs/UpdateServer.java PORT VERSION UPDATE_LOG APK_FILE
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("update server on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String version, String log, String apk) throws Exception {
        byte[] apkBytes = Files.readAllBytes(Paths.get(apk));
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(apkBytes)).toString(16);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nms/app/getVersion.do", exchange -> {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/nms/app/";
            send(exchange, "application/json; charset=utf-8", ("{\"resultCode\":\"1000\",\"resultData\":[{"
                    + "\"versionCode\":" + json(version) + ",\"versionName\":" + json(version)
                    + ",\"versionUrl\":" + json(base + "app.apk") + ",\"updateLog\":" + json(log)
                    + ",\"hashCode\":" + json(hash) + ",\"downloadPage\":" + json(base + "release.html") + "}]}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/nms/app/app.apk", exchange -> send(exchange, "application/vnd.android.package-archive", apkBytes));
        server.createContext("/nms/app/release.html", exchange -> send(exchange, "text/html; charset=utf-8",
                ("<!DOCTYPE html><meta charset=\"utf-8\"><h1>" + html(version) + "</h1><pre>" + html(log) + "</pre>")
                        .getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
