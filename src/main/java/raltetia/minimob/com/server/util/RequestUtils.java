package raltetia.minimob.com.server.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers of the offer wall's server requests and web pages.
 */
public class RequestUtils {

    /**
     * The auth token as a Bearer Authorization header.
     */
    public static Map<String, String> getRalteTiaHeaders(String authToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + authToken);
        return headers;
    }
}
