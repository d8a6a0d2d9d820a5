// Stand-in for the job site's server, which can't be had here: a small local HTTP server that answers
// what the app calls of it. POST /openAdv.jspx with form field id answers {"code":200,"body":<ad>} for
// an ad held in stubs/ads.properties and {"code":404} otherwise; GET /<name>.png serves stubs/<name>.png.
// Start: java stubs/AdServer.java 8080   (then point the app at it with Url.BaseUrl = "http://localhost:8080")

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class AdServer {

    private static final Path DIR = Path.of("stubs");

    public static void main(String[] args) throws IOException {
        Properties ads = new Properties();
        try (FileReader reader = new FileReader(DIR.resolve("ads.properties").toFile(), StandardCharsets.UTF_8)) {
            ads.load(reader);
        }
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8080");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Path image = DIR.resolve(path.substring(1));
            if (method.equals("POST") && path.equals("/openAdv.jspx")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String ad = ads.getProperty(formField(form, "id"));
                String json = ad == null ? "{\"code\":404}" : "{\"code\":200,\"body\":" + ad + "}";
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.matches("/[\\w-]+\\.png") && Files.isRegularFile(image)) {
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        System.out.println("AdServer on port " + port + ", ads for ids " + ads.stringPropertyNames());
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
