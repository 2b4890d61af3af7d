package raltetia.minimob.com.listener;

/**
 * Callbacks of RalteTiaWebView, the web offer wall.
 */
public interface WebViewListener {

    /** The wall page has finished loading. */
    void onWebViewStarted();

    /** A link of the wall page was tapped. */
    void onOfferClicked(String url);

    /** The wall server rejected the token. */
    void onInvalidToken();
}
