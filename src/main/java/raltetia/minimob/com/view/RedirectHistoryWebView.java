package raltetia.minimob.com.view;

import raltetia.minimob.com.listener.RedirectHistoryWebViewListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Redirect History WebView used to handle redirects and tracking of ClickId
 * 
 */

public class RedirectHistoryWebView extends WebView {
	private static final String TAG = "OfferWallWebView";

	private AddWallWebClient webClient;
	private CountDownTimer mRedirectionWait;

	private int mRedirectedCount = 0;
	/**
	 * Empty means no click id yet; CheckForClickId fills it only while it is empty, and it is
	 * cleared again after a store URL with a referrer is reported.
	 */
	public String clickId = "";
	private String mLastUrl = "";
	private RedirectHistoryWebViewListener mRedirectHistoryWebViewListener;

	public RedirectHistoryWebView(Context context) {
		super(context);
	}

	public RedirectHistoryWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RedirectHistoryWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void clearData() {
		if (mRedirectionWait != null) {
			mRedirectionWait.cancel();
		}
		mRedirectionWait = null;
		mRedirectedCount = 0;
		clickId = "";
		mLastUrl = "";
	}

	public void init(Fragment fragment) {
		webClient = new AddWallWebClient();
		setWebViewClient(webClient);
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// The fragment must implement RedirectHistoryWebViewListener or this cast throws
		// ClassCastException.
		mRedirectHistoryWebViewListener = (RedirectHistoryWebViewListener) fragment;
	}

	public void StopWebViewLoading() {
		try {
			stopLoading();
			clearHistory();
			// Runs after stopLoading and clearHistory, so if init was never called the exception
			// from the missing client is ignored, but loading has still stopped.
			webClient.StopTimer();
		} catch (Exception ex) {

		}
	}

	private class AddWallWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		public void StopTimer() {
			if (mRedirectionWait != null) {
				try {
					mRedirectionWait.cancel();
					mRedirectionWait = null;
				} catch (Exception ex) {

				}
			}
			mRedirectedCount = 0;
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode,
				String description, String failingUrl) {

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			Log.d(TAG, "LoadUrl: " + url);
			mRedirectedCount += 1;

			// Start timer only for first Url & not for redirected urls
			if (mRedirectionWait == null && !url.equals(mLastUrl)) {
				// If no store URL arrives within 20000 ms, onFinish reports the last URL seen as a
				// market error; the 5000 ms ticks do nothing.
				mRedirectionWait = new CountDownTimer(20000, 5000) {
					@Override
					public void onTick(long millisUntilFinished) {

					}

					@Override
					public void onFinish() {
						mRedirectHistoryWebViewListener
								.onMarketUrlError(mLastUrl);
					}
				};
				mRedirectionWait.start();

			}

			// Set after the timer check, so the same URL coming back again does not start a second
			// timer.
			mLastUrl = url;
			Log.i("mRedirectCounter:", " " + mRedirectedCount);
			CheckForClickId(url);
			if (checkPlaystore(url)) {
				StopTimer();
				view.stopLoading();
				view.clearHistory();
				String mURL = "";
				if (url.startsWith("http:") || url.startsWith("https:")) {
					String[] mString = url.split("apps/");
					mURL = "market://" + mString[1];
				} else {
					mURL = url;
				}

				// With a referrer, the app id and referrer are read from the query and sent along
				// with the click id, then the market URL is reported and the click id cleared; a
				// parse failure only skips onMarkAppDetails.
				if (mURL.contains("referrer")) {
					try {
						Uri uri = Uri.parse(mURL);
						String mAppId = uri.getQueryParameter("id");
						String mReferrer = uri.getQueryParameter("referrer");
						mRedirectHistoryWebViewListener.onMarkAppDetails(
								mAppId, mReferrer, clickId);
					} catch (Exception e) {
						e.printStackTrace();
					}

					mRedirectHistoryWebViewListener.onMarketUrlLoaded(mURL,
							clickId);
					clickId = "";
				} else {
					mRedirectHistoryWebViewListener
							.onMarketUrlWithoutReferrer(mURL);
				}
			}
			// Returning false leaves every load to the WebView itself, so each redirect hop comes
			// back through this method.
			return false;
		}

		public void CheckForClickId(String mURL) {
			try {
				// The first click id wins. If "clickid" appears but not as a query parameter,
				// getQueryParameter returns null, and a later URL can still give it.
				if (mURL.contains("clickid") && "".equals(clickId)) {
					Uri uri = Uri.parse(mURL);
					String id = uri.getQueryParameter("clickid");
					clickId = id != null ? id : "";
				}
			} catch (Exception ex) {

			}
		}

		public boolean checkPlaystore(String url) {
			if (url.startsWith("http://play.google.com/store")
					|| url.startsWith("https://play.google.com/store")
					|| url.startsWith("market://")) {
				return true;
			}
			return false;
		}

	}
}
