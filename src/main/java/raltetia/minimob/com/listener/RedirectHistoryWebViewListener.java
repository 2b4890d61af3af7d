package raltetia.minimob.com.listener;

/**
 * Callbacks of RedirectHistoryWebView while it follows an offer's redirects to the Play Store.
 */
public interface RedirectHistoryWebViewListener {

    /** A Play Store URL carrying a referrer was reached. */
    void onMarketUrlLoaded(String url, String clickId);

    /** A Play Store URL without a referrer was reached. */
    void onMarketUrlWithoutReferrer(String url);

    /** No Play Store URL was reached in time. */
    void onMarketUrlError(String url);

    /** The app id and referrer of the reached Play Store URL, with the captured click id. */
    void onMarkAppDetails(String appId, String referrer, String clickId);
}
