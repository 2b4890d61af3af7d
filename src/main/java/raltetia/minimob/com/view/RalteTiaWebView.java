/*
 * Wraps a WebView that shows a page with JavaScript and DOM storage turned on and passes its
 * navigation to a WebViewListener held by the host. One of the init overloads must run after
 * construction; it installs the client and takes the listener from the Activity context or
 * Fragment passed in. Each link the page tries to open is stopped and handed to the listener as an
 * offer click instead of loading. A load error replaces the page with a plain text message.
 */
package raltetia.minimob.com.view;

import raltetia.minimob.com.listener.WebViewListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Generic WebView used in various views to display url
 * 
 */
public class RalteTiaWebView extends WebView {
	private static final String TAG = "OfferWallWebView";

	private WebViewListener mWebViewListener;
	public static boolean reloadOnResume = false;

	public RalteTiaWebView(Context context) {
		super(context);
	}

	public RalteTiaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RalteTiaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(Context context) {
		setWebViewClient(new AddWallWebClient());
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// The context must implement WebViewListener, otherwise this cast throws
		// ClassCastException; the client callbacks use this field, so init must run before any
		// page loads.
		mWebViewListener = (WebViewListener) context;
	}

	public void init(Fragment fragment) {
		setWebViewClient(new AddWallWebClient());
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// Same contract as the Context overload: the fragment must implement WebViewListener.
		mWebViewListener = (WebViewListener) fragment;
	}

	/** go back when back press */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back moves within the page history first; only when there is no earlier page does the
		// key fall through to default handling, such as letting the Activity close.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
			this.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private class AddWallWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The listener is notified each time a page finishes loading.
			mWebViewListener.onWebViewStarted();
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode,
				String description, String failingUrl) {
			// use this callback to be informed and handle your errors here
			super.onReceivedError(webView, errorCode, description, failingUrl);
			Log.d(TAG, "Error Code: " + errorCode);
			// The failed page is replaced in place by static text, so the view does not keep the
			// failed content on screen.
			webView
					.loadData("No Internet Connection. Please try again.",
							"text/html", "UTF-8");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true cancels the navigation, so the view stays on the current page and the
			// URL goes to the listener instead.
			view.stopLoading();
			view.clearHistory();
			mWebViewListener.onOfferClicked(url);
			return true;
		}

	}
}
