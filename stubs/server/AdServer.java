/*
 * Plain stand-in for the ad server that EMAManager asks for a zone's description (the real one
 * can't be had). Every zone is one web-page ("virgul") banner unit whose page this server serves,
 * with event URLs back to it; the events it receives are listed in order at /events.
 *   GET /zone?z={zoneId}&...   the zone's JSON, as models/programmatic/EmpowerBannerAdModel reads it
 *   GET /page/{zoneId}         the banner page
 *   GET /event/{name}?z=...    records an ad event (adview, view, click)
 *   GET /events                the events recorded so far, one a line
 * Run from the project's root: java stubs/server/AdServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    private final List<String> events = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new AdServer()::handle);
        server.start();
        System.out.println("Ad server stand-in on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        try {
            if (path.equals("/zone") && query != null && query.startsWith("z=")) {
                String zone = query.substring(2).split("&")[0];
                send(exchange, "application/json", "{\"type\":\"bannersdk\",\"provider\":\"virgul\",\"adSize\":\"320x50\","
                        + "\"refresh\":30,\"codes\":[\"virgul\"],\"url\":\"" + host + "page/" + zone + "\","
                        + "\"adview\":\"" + host + "event/adview?z=" + zone + "\",\"view\":\"" + host + "event/view?z=" + zone + "\","
                        + "\"click\":\"" + host + "event/click?z=" + zone + "\"}");
            } else if (path.startsWith("/page/")) {
                send(exchange, "text/html", "<html><body style=\"margin:0;background:#1565C0;color:#fff\">"
                        + "<p style=\"padding:12px\">Banner " + path.substring(6) + "</p></body></html>");
            } else if (path.startsWith("/event/")) {
                events.add(path.substring(7) + (query == null ? "" : "?" + query));
                exchange.sendResponseHeaders(204, -1);
            } else if (path.equals("/events")) {
                send(exchange, "text/plain", String.join("\n", events));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
