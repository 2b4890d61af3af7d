/**
 * Stand-in for the offer wall server (RalteTiaConfig's server endpoint and RalteTiaCampaignSettings'
 * web wall endpoint, setting freedialer.offerwall). It checks the Bearer token with the account
 * server and answers 401 to an unknown one. It serves the offers of stubs/data/offers.json, each
 * offer's click URL (a redirect to the Play Store with the app id, a click id and a referrer that
 * carries it), the loyalty apps of stubs/data/retentions.json, the three invite levels (counted
 * from the referrals the account server recorded), the referrer, five daily rewards and their
 * claim, and the web wall page /{campaign}/offers/. Clicks, claims and posts are kept in memory.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfferWallServer {

    private static final String DATA = "stubs/data/";
    private static final long MINUTE = 60 * 1000L;
    private static final int DAILY_CREDITS = 50;

    private final AccountServer mAccount;
    private final HttpServer mServer;
    /** Posted bodies, in arrival order, with their path. */
    private final List<String[]> mPosts = new ArrayList<>();
    /** Click id issued by each offer click, mapped to the offer's ad id. */
    private final Map<String, String> mClicks = new LinkedHashMap<>();
    /** Per day: consumed, and the time it opens (-1 for unknown). */
    private boolean[] mConsumed;
    private long[] mAvailableAt;

    public OfferWallServer(AccountServer account) {
        mAccount = account;
        mServer = AccountServer.loopback();
        reset();
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return AccountServer.url(mServer);
    }

    /** Forgets clicks and posts; day one is claimed, day two open now, day three opens in 90 minutes. */
    public synchronized void reset() {
        mPosts.clear();
        mClicks.clear();
        long now = System.currentTimeMillis();
        mConsumed = new boolean[]{true, false, false, false, false};
        mAvailableAt = new long[]{now - 24 * 60 * MINUTE, now - MINUTE, now + 90 * MINUTE, -1, -1};
    }

    /** The bodies posted to a path ("/api/clicks", "/api/retentions/clicks", "/api/dailyrewards"). */
    public synchronized List<String> posts(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] post : mPosts) {
            if (post[0].equals(path)) {
                bodies.add(post[1]);
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.startsWith("/logos/")) {
                AccountServer.send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DATA, path.substring(7))));
                return;
            }
            if (path.matches("/api/offers/[^/]+/?")) {
                // Opened by the redirect web views: with the token (native wall) or without it (web wall).
                redirectClick(exchange, path.split("/")[3]);
                return;
            }
            String device = mAccount.deviceForToken(AccountServer.bearer(exchange));
            if (device == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
                AccountServer.send(exchange, 401, "{\"error\":\"invalid token\"}");
                return;
            }
            String body = "POST".equals(method)
                    ? new String(AccountServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) : null;
            synchronized (this) {
                if (body != null) {
                    mPosts.add(new String[]{path, body});
                }
            }
            if ("GET".equals(method) && path.equals("/api/offers")) {
                AccountServer.send(exchange, 200, offersJson());
            } else if (path.equals("/api/clicks") || path.equals("/api/retentions/clicks")) {
                AccountServer.send(exchange, 200, "{\"status\":\"ok\"}");
            } else if (path.equals("/api/retentions")) {
                AccountServer.send(exchange, 200, data("retentions.json"));
            } else if (path.equals("/api/multilevel")) {
                int[] network = mAccount.network(device);
                AccountServer.send(exchange, 200, new JSONObject().put("participants",
                        new JSONArray().put(network[0]).put(network[1]).put(network[2])).toString());
            } else if (path.equals("/api/referrer")) {
                AccountServer.send(exchange, 200, new JSONObject().put("referrer", device).toString());
            } else if (path.equals("/api/dailyrewards")) {
                AccountServer.send(exchange, 200, body == null ? dailyRewards() : claim(device));
            } else if (path.matches("/[^/]+/offers/?")) {
                AccountServer.send(exchange, 200, "text/html", wallPage(exchange).getBytes(StandardCharsets.UTF_8));
            } else {
                AccountServer.send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            AccountServer.send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA, name)), StandardCharsets.UTF_8).replace("{server}", url());
    }

    private String offersJson() throws IOException {
        return data("offers.json");
    }

    /** A new click id for the offer, then a redirect to its Play Store page. */
    private void redirectClick(HttpExchange exchange, String adId) throws Exception {
        JSONArray offers = new JSONObject(offersJson()).getJSONArray("offers");
        String pkg = null;
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("ad_id").equals(adId)) {
                pkg = offers.getJSONObject(i).getString("pkg_id");
            }
        }
        if (pkg == null) {
            AccountServer.send(exchange, 404, "{\"error\":\"no such offer\"}");
            return;
        }
        String clickId;
        synchronized (this) {
            clickId = "click-" + (mClicks.size() + 1);
            mClicks.put(clickId, adId);
        }
        exchange.getResponseHeaders().add("Location", "https://play.google.com/store/apps/details?id=" + pkg
                + "&clickid=" + clickId + "&referrer=clickid%3D" + clickId);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private synchronized String dailyRewards() throws Exception {
        JSONArray rewards = new JSONArray();
        for (int i = 0; i < mConsumed.length; i++) {
            rewards.put(new JSONObject().put("credits", DAILY_CREDITS).put("consumed", mConsumed[i])
                    .put("available_at", mAvailableAt[i]));
        }
        return new JSONObject().put("rewards", rewards).toString();
    }

    /** Claims the first open day that is not claimed yet: its credits go to the device's account. */
    private synchronized String claim(String device) throws Exception {
        for (int i = 0; i < mConsumed.length; i++) {
            if (!mConsumed[i] && mAvailableAt[i] != -1 && mAvailableAt[i] <= System.currentTimeMillis()) {
                mConsumed[i] = true;
                mAccount.addCredits(device, DAILY_CREDITS, "daily", "success");
                return new JSONObject().put("status", "ok").put("credits", DAILY_CREDITS).toString();
            }
        }
        return "{\"status\":\"nothing to claim\"}";
    }

    /** The web wall: one link per offer to its click URL, carrying the uid the wall URL gave. */
    private String wallPage(HttpExchange exchange) throws Exception {
        String uid = PixelServer.parseQuery(exchange.getRequestURI().getRawQuery()).getOrDefault("uid", "");
        StringBuilder html = new StringBuilder("<html><body><ul>");
        JSONArray offers = new JSONObject(offersJson()).getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            html.append("<li><a href=\"").append(url()).append("/api/offers/").append(offer.getString("ad_id"))
                    .append("/?uid=").append(uid).append("\">").append(offer.getString("title")).append("</a> +")
                    .append(offer.getString("credits")).append(" credits</li>");
        }
        return html.append("</ul></body></html>").toString();
    }
}
