/**
 * Stand-in for the shop server (RequestManager's SHOP_URL, setting freedialer.shop).
 * GET /api/status?app=..&token=.. lists the products of stubs/data/products.json (id, credits,
 * price) under payment_methods.googleplay.products, with the other payments "path".
 * POST /api/pay/googleplay (Bearer token, body = the store's purchase JSON with "productId" and
 * "orderId") adds the product's credits to the token's account as a successful "payment"; a
 * receipt used before gets 403 and a failed "payment" event. Unknown tokens get 401.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class ShopServer {

    private final AccountServer mAccount;
    private final HttpServer mServer;
    private final JSONArray mProducts;
    private final Set<String> mPurchases = new HashSet<>();

    public ShopServer(AccountServer account) {
        mAccount = account;
        try {
            mProducts = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs", "data", "products.json")),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        mServer = AccountServer.loopback();
        mServer.createContext("/api/status", this::status);
        mServer.createContext("/api/pay/googleplay", this::pay);
        mServer.start();
    }

    public String url() {
        return AccountServer.url(mServer);
    }

    public synchronized void reset() {
        mPurchases.clear();
    }

    private void status(HttpExchange exchange) throws IOException {
        String token = PixelServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("token");
        try {
            if (mAccount.deviceForToken(token) == null) {
                AccountServer.send(exchange, 401, new JSONObject().put("error", "unknown token").toString());
                return;
            }
            JSONObject googlePlay = new JSONObject().put("products", mProducts);
            AccountServer.send(exchange, 200, new JSONObject()
                    .put("payment_methods", new JSONObject().put("googleplay", googlePlay))
                    .put("path", url() + "/pay?token=" + token).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pay(HttpExchange exchange) throws IOException {
        String raw = new String(AccountServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String device = mAccount.deviceForToken(AccountServer.bearer(exchange));
        int status;
        JSONObject answer = new JSONObject();
        try {
            JSONObject purchase = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            JSONObject product = product(purchase.optString("productId"));
            if (device == null) {
                status = 401;
            } else if (product == null) {
                status = 400;
            } else {
                boolean used;
                synchronized (this) {
                    used = !mPurchases.add(purchase.optString("orderId"));
                }
                mAccount.addCredits(device, product.getInt("credits"), "payment", used ? "failed" : "success");
                status = used ? 403 : 200;
                answer.put("status", used ? "failed" : "success").put("credits", product.getInt("credits"));
            }
        } catch (JSONException e) {
            status = 400;
        }
        AccountServer.send(exchange, status, answer.toString());
    }

    private JSONObject product(String id) throws JSONException {
        for (int i = 0; i < mProducts.length(); i++) {
            if (mProducts.getJSONObject(i).getString("id").equals(id)) {
                return mProducts.getJSONObject(i);
            }
        }
        return null;
    }
}
