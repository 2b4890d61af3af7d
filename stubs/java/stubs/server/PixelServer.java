/**
 * Stand-in for the install-tracking pixel server (PostInstallationPixelTask's
 * http://tracking.lp.pixel.example, setting freedialer.pixel): answers /pixel.aspx with an empty 200
 * and records the query fields of every such request, in arrival order.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PixelServer {

    private final HttpServer mServer;
    private final List<Map<String, String>> mPixels = new ArrayList<>();

    public PixelServer() {
        mServer = AccountServer.loopback();
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return AccountServer.url(mServer);
    }

    public synchronized void reset() {
        mPixels.clear();
    }

    /** The query fields (pid, tid, carid, sid...) of each pixel request received so far. */
    public synchronized List<Map<String, String>> pixels() {
        return new ArrayList<>(mPixels);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        if ("/pixel.aspx".equals(exchange.getRequestURI().getPath())) {
            Map<String, String> fields = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                mPixels.add(fields);
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The decoded fields of a raw query string (none for null). */
    static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }
}
