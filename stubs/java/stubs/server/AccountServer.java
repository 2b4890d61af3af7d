/**
 * Stand-in for the app's account server (RequestManager's SERVER_URL, setting freedialer.server).
 * It registers a device when a verified number comes with POST /auth or when the SMS code it sent
 * matches, issues one Bearer token per device, keeps each account's credits and history events,
 * and prices numbers by the longest matching prefix of stubs/data/callrates.txt.
 * Refusals: 401 for an unknown device (auth without msisdn) or token, 400 for a wrong SMS code or an
 * unpriced number (a 401 there would be swallowed by the app's re-authentication), 403 after
 * MAX_SMS_REQUESTS SMS requests of one device. History dates are "yyyy-MM-dd HH:mm:ss" (UTC).
 */
package stubs.server;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class AccountServer {

    public static final int REGISTRATION_BONUS = 50;
    public static final int MAX_SMS_REQUESTS = 3;

    private final HttpServer mServer;
    /** Rows of the rate table: prefix, rate, country, type. */
    private final List<String[]> mRates = new ArrayList<>();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mDevicesByToken = new HashMap<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Map<String, Integer> mSmsRequests = new HashMap<>();
    private final Map<String, String> mLastBodies = new HashMap<>();
    /** Invitee device to the device that invited it. */
    private final Map<String, String> mInviters = new HashMap<>();
    private final Random mRandom = new Random();

    private static class Account {
        String msisdn;
        String token;
        int credits;
        final List<JSONObject> events = new ArrayList<>();
    }

    /** What a handler gets: the path, the JSON body ({} when none) and the token's device (or null). */
    private static class Request {
        final String path;
        final JSONObject body;
        final String device;

        Request(String path, JSONObject body, String device) {
            this.path = path;
            this.body = body;
            this.device = device;
        }
    }

    private static class Answer {
        final int status;
        final JSONObject json;

        Answer(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    private interface Endpoint {
        Answer handle(Request request) throws JSONException;
    }

    public AccountServer() {
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "data", "callrates.txt"), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    mRates.add(line.trim().split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mServer = loopback();
        route("/auth", false, this::auth);
        route("/validate/sms", false, this::sendSms);
        route("/validate/by/sms", false, this::validateBySms);
        route("/api/status", true, this::status);
        route("/api/callrate/", true, this::callRate);
        route("/api/history", true, this::history);
        route("/api/cpa", true, this::ok);
        route("/api/referrals", true, this::referral);
        route("/api/contacts", true, this::ok);
        mServer.start();
    }

    public String url() {
        return url(mServer);
    }

    public synchronized void reset() {
        mAccounts.clear();
        mDevicesByToken.clear();
        mSmsCodes.clear();
        mSmsRequests.clear();
        mLastBodies.clear();
        mInviters.clear();
    }

    /** The device id for a token this server issued, else null. */
    public synchronized String deviceForToken(String token) {
        return token == null ? null : mDevicesByToken.get(token);
    }

    /** Registers the device (once, with the registration bonus) and returns its token. */
    public synchronized String register(String deviceId, String msisdn) {
        Account account = mAccounts.get(deviceId);
        if (account == null) {
            account = new Account();
            account.msisdn = msisdn;
            account.token = UUID.randomUUID().toString();
            mAccounts.put(deviceId, account);
            mDevicesByToken.put(account.token, deviceId);
            addCredits(deviceId, REGISTRATION_BONUS, "registration", "success");
        }
        return account.token;
    }

    /** Records a history event; only a "success" adds the credits to the account. */
    public synchronized void addCredits(String deviceId, int credits, String type, String status) {
        Account account = mAccounts.get(deviceId);
        if ("success".equals(status)) {
            account.credits += credits;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            account.events.add(new JSONObject().put("type", type).put("date", format.format(new Date()))
                    .put("credits", credits).put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records that the referrer (the inviting device's id, as the offer wall hands it out) invited the device. */
    public synchronized void referral(String deviceId, String referrer) {
        if (mAccounts.containsKey(referrer) && !referrer.equals(deviceId)) {
            mInviters.put(deviceId, referrer);
        }
    }

    /** How many people the device's invitations brought in, on levels 1, 2 and 3. */
    public synchronized int[] network(String deviceId) {
        int[] levels = new int[3];
        Set<String> level = new HashSet<>(Collections.singleton(deviceId));
        for (int i = 0; i < levels.length; i++) {
            Set<String> next = new HashSet<>();
            for (Map.Entry<String, String> invite : mInviters.entrySet()) {
                if (level.contains(invite.getValue())) {
                    next.add(invite.getKey());
                }
            }
            levels[i] = next.size();
            level = next;
        }
        return levels;
    }

    /** For tests: sets a registered device's credits without a history event. */
    public synchronized void setCredits(String deviceId, int credits) {
        mAccounts.get(deviceId).credits = credits;
    }

    /** For tests: the SMS code last sent to the device, or null. */
    public synchronized String smsCode(String deviceId) {
        return mSmsCodes.get(deviceId);
    }

    /** For tests: what the last request to an endpoint (e.g. "/api/contacts") carried: its body, or its query when it had none. */
    public synchronized String lastBody(String path) {
        return mLastBodies.get(path);
    }

    private Answer auth(Request request) throws JSONException {
        String device = request.body.optString("device_id", "");
        String msisdn = request.body.optString("msisdn", "");
        if (!mAccounts.containsKey(device) && (device.isEmpty() || msisdn.isEmpty())) {
            return error(401, "unknown device");
        }
        return new Answer(200, new JSONObject().put("token", register(device, msisdn)));
    }

    private Answer sendSms(Request request) throws JSONException {
        String device = request.body.optString("device_id", "");
        if (device.isEmpty() || request.body.optString("msisdn", "").isEmpty()) {
            return error(400, "device_id and msisdn needed");
        }
        int count = mSmsRequests.containsKey(device) ? mSmsRequests.get(device) + 1 : 1;
        mSmsRequests.put(device, count);
        if (count > MAX_SMS_REQUESTS) {
            return error(403, "too many SMS requests");
        }
        mSmsCodes.put(device, String.format(Locale.US, "%04d", mRandom.nextInt(10000)));
        return ok(request);
    }

    private Answer validateBySms(Request request) throws JSONException {
        String device = request.body.optString("device_id", "");
        String code = request.body.optString("code", "");
        if (code.isEmpty() || !code.equals(mSmsCodes.get(device))) {
            return error(400, "wrong code");
        }
        mSmsCodes.remove(device);
        return new Answer(200, new JSONObject().put("token", register(device, request.body.optString("msisdn", ""))));
    }

    private Answer status(Request request) throws JSONException {
        JSONArray callRates = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (String[] rate : mRates) {
            if (seen.add(rate[2] + " " + rate[3])) {
                callRates.put(new JSONArray().put(rate[2]).put(Integer.parseInt(rate[1])).put(rate[3]));
            }
        }
        return new Answer(200, new JSONObject().put("credits", mAccounts.get(request.device).credits)
                .put("callrates", callRates));
    }

    private Answer callRate(Request request) throws JSONException {
        String number = request.path.substring("/api/callrate/".length()).replaceFirst("^(\\+|00)", "");
        String[] best = null;
        for (String[] rate : mRates) {
            if (number.startsWith(rate[0]) && (best == null || rate[0].length() > best[0].length())) {
                best = rate;
            }
        }
        // A bare calling code, such as an empty dialpad gives, is no number to price.
        if (best == null || number.length() <= 3
                && !"ZZ".equals(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(number)))) {
            return error(400, "no rate for " + number);
        }
        return new Answer(200, new JSONObject().put("rate", Integer.parseInt(best[1])));
    }

    /** Events newest first. */
    private Answer history(Request request) throws JSONException {
        List<JSONObject> events = mAccounts.get(request.device).events;
        JSONArray answer = new JSONArray();
        for (int i = events.size() - 1; i >= 0; i--) {
            answer.put(events.get(i));
        }
        return new Answer(200, new JSONObject().put("events", answer));
    }

    private Answer referral(Request request) {
        referral(request.device, request.body.optString("referrer", ""));
        return ok(request);
    }

    /** For requests whose answer the app does not read (cpa, referrals, contacts, SMS sent). */
    private Answer ok(Request request) {
        return new Answer(200, new JSONObject());
    }

    private static Answer error(int status, String message) throws JSONException {
        return new Answer(status, new JSONObject().put("error", message));
    }

    private void route(String path, boolean tokenNeeded, Endpoint endpoint) {
        mServer.createContext(path, exchange -> {
            String raw = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            Answer answer;
            synchronized (this) {
                mLastBodies.put(path, raw.isEmpty() && query != null ? query : raw);
                String device = deviceForToken(bearer(exchange));
                try {
                    if (tokenNeeded && device == null) {
                        answer = error(401, "unknown token");
                    } else {
                        JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                        answer = endpoint.handle(new Request(exchange.getRequestURI().getPath(), body, device));
                    }
                } catch (JSONException e) {
                    answer = new Answer(400, new JSONObject());
                }
            }
            send(exchange, answer.status, answer.json.toString());
        });
    }

    /** The token of the request's "Authorization: Bearer" header, else null. */
    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A server on a free port of the loopback address, so no test reaches another machine. */
    static HttpServer loopback() {
        try {
            return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String url(HttpServer server) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }
}
