// Stand-in for the game's purchase-log server (the game's own, not to be had): it answers
// purchaseLogSetV2.php on 127.0.0.1, prints and keeps each request's values, and never confirms a
// purchase: every answer is the refusal "0~-1" (validation field "0", error code -1).
package purchaselog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PurchaseLogServer {

    public final List<Map<String, String>> requests = new ArrayList<>();
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port; 0 takes a free one. */
    public PurchaseLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/purchaseLogSetV2.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> values = new LinkedHashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                System.out.println("purchaseLogSetV2.php " + values);
                synchronized (requests) {
                    requests.add(values);
                }
                byte[] answer = "0~-1".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PurchaseLogServer logServer = new PurchaseLogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("purchase-log server stand-in on http://127.0.0.1:" + logServer.getPort() + "/");
    }
}
