package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.listener.RalteTiaAuthListener;
import raltetia.minimob.com.listener.WebViewListener;
import raltetia.minimob.com.server.util.RequestUtils;
import raltetia.minimob.com.util.RalteTiaCampaignSettings;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.view.RalteTiaWebView;
import raltetia.minimob.com.view.RedirectHistoryWebView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Offer wall shown as a web page. Offer clicks are followed in the separate redirect history web
 * view.
 */
public class RalteTiaFragmentWeb extends RalteTiaFragmentBase implements WebViewListener {

    public static final String TAG = "RalteTiaFragmentWeb";

    public RalteTiaWebView mRalteTiaWebView;

    private Context mContext;

    /**
     * This field is static, so it is shared by all instances. initRaltetia sets it before getOffers
     * reads it.
     */
    private static String webViewUrl = "";

    private FrameLayout mLoadingScreenFrameLayout;

    private RalteTiaAuthListener mRalteTiaAuthListener;

    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of fragment RalteTiaFragmentWeb.
     */
    public static RalteTiaFragmentWeb newInstance() {
        RalteTiaFragmentWeb fragment = new RalteTiaFragmentWeb();
        Bundle args = new Bundle();
        args.putString("TAG", TAG);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Constructor
     */
    public RalteTiaFragmentWeb() {
            // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_raltetia_web, container, false);
        mRalteTiaWebView = (RalteTiaWebView) layout.findViewById(R.id.webview);
        mRedirectHistoryWebView = (RedirectHistoryWebView) layout.findViewById(R.id.redirectsHistoryWebview);
        mLoadingScreenFrameLayout = (FrameLayout) layout.findViewById(R.id.fragment_raltetia_loading_screen);
        return layout;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext must be set before initRaltetia builds the dialogs. initRaltetia must run before
        // loadWebView, because loading reads webViewUrl. The host activity must implement
        // RalteTiaAuthListener.
        mContext = getActivity();
        initRaltetia();
        loadWebView((RalteTiaAuthListener) getActivity());
    }


    private void initRaltetia(){
        webViewUrl = RalteTiaCampaignSettings.getInstance(getActivity()).formatUrl();

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("Please wait..");

        mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setMessage(R.string.raltetia_offer_unavailable);
    }

    /**
     * Initializes necessary listeners and begin loading RalteTia webview.
     * @param listener
     */
    public void loadWebView(RalteTiaAuthListener listener) {
        mRalteTiaAuthListener = listener;
        getOffers();
    }


    /**
     * Initializes the webviews and loads the offer wall page
     */
    public void getOffers(){
        // Both web views register this fragment before loading, so start, click and invalid-token
        // callbacks arrive here.
        mRalteTiaWebView.init(this);
        mRedirectHistoryWebView.init(this);
        mRalteTiaWebView.loadUrl(webViewUrl, RequestUtils.getRalteTiaHeaders(RalteTiaConfig.getInstance(getActivity()).getAuthToken()));
    }



    @Override
    protected void handleLoading(){
        super.handleLoading();
    }

    @Override
    public void onWebViewStarted() {
        // Runs once, 200 ms after the page starts; the 100 ms ticks are ignored. The web view is
        // then revealed and the loading screen hidden.
        new CountDownTimer(200, 100) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                mRalteTiaWebView.setVisibility(View.VISIBLE);
                mLoadingScreenFrameLayout.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    @Override
    public void onOfferClicked(String webViewUrl){
        // The parameter hides the static field, so this loads the clicked offer's URL, not the
        // wall URL.
        mRedirectHistoryWebView.loadUrl(webViewUrl);
        mProgressDialog.show();
        startClickTracking();
    }

    @Override
    public void onInvalidToken() {
        // Relies on loadWebView having set the listener first.
        mRalteTiaAuthListener.onInvalidTokenSent();
    }
}
