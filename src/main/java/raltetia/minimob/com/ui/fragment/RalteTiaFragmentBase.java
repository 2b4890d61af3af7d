/*
 * Base for the offer wall screens. It inflates a layout holding an empty view and a web view that
 * follows redirects, registers itself as that web view's listener, and prepares a progress dialog
 * and an alert builder. The web view callbacks end the loading state. A market URL is opened in an
 * app, a failed or referrer-less one shows the offer-not-available dialog, and the app details of
 * a click are stored as one clicked-offer row. The protected fields and helpers are there for
 * subclasses. onCreateView must have run before onActivityCreated, which the fragment lifecycle
 * provides.
 */
package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.db.operations.RalteTiaDBOperations;
import raltetia.minimob.com.listener.RedirectHistoryWebViewListener;
import raltetia.minimob.com.model.ClickedOfferDetails;
import raltetia.minimob.com.ui.fragment.dialog.OfferNotAvailableDialogFragment;
import raltetia.minimob.com.util.RalteTiaCampaignSettings;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.util.DateUtils;
import raltetia.minimob.com.view.RedirectHistoryWebView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class RalteTiaFragmentBase  extends Fragment implements RedirectHistoryWebViewListener {
    protected RedirectHistoryWebView mRedirectHistoryWebView;
    protected RelativeLayout mEmptyView;
    protected ImageView mEmptyImageView;
    /**
     * Click timestamps in epoch milliseconds, set by startClickTracking and stopClickTracking;
     * both start at 0.
     */
    protected long StartTimeinMillis=0;
    protected long EndTimeinMillis=0;
    protected ProgressDialog mProgressDialog;
    protected AlertDialog.Builder mAlertDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on onCreateView having found the web view; if the layout lacks that id, this
        // call throws NullPointerException.
        mRedirectHistoryWebView.init(this);

        mProgressDialog = new ProgressDialog(getActivity());

        mProgressDialog.setMessage("Please wait..");
        mAlertDialog = new AlertDialog.Builder(getActivity());
        mAlertDialog.setMessage(R.string.raltetia_offer_unavailable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the three ids below, or the matching fields stay null.
        View view = inflater.inflate(R.layout.fragment_raltetia_native, container, false);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        mRedirectHistoryWebView = (RedirectHistoryWebView) view.findViewById(R.id.topup_apps_redirectsHistoryWebview);
        mEmptyImageView = (ImageView) view.findViewById(R.id.empty_view_image);
        return view;
    }

    protected void handleLoading(){
        mRedirectHistoryWebView.StopWebViewLoading();
        // hide rather than dismiss keeps the same dialog object reusable for the next load.
        mProgressDialog.hide();
    }
    protected void handleLoadingError(){
        handleLoading();
       showOfferNotAvailableDialog();
    }

    private void showOfferNotAvailableDialog() {
        try{
            // Uses the activity's fragment manager, not the child one, so the dialog is not tied
            // to this screen. An existing dialog with the same tag is removed in the same
            // transaction, so only one is shown; the back stack entry lets the back key dismiss
            // it. Any exception, including one from a detached fragment with no activity, is only
            // printed.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(OfferNotAvailableDialogFragment.DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);
            OfferNotAvailableDialogFragment offerNotAvailableDialogFragment =
                    OfferNotAvailableDialogFragment.newInstance(RalteTiaConfig.getInstance(getActivity()).getThemeColor());
            offerNotAvailableDialogFragment.show(ft, OfferNotAvailableDialogFragment.DIALOG_TAG);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    protected void startClickTracking() {
        StartTimeinMillis = System.currentTimeMillis();
    }

    protected void stopClickTracking(String url,String clickId) {
        // Only the end time is recorded here.
        EndTimeinMillis = System.currentTimeMillis();
    }

    @Override
    public void onMarketUrlLoaded(String url,String clickId) {
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app takes market links: the same page on the store's website.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url.replace("market://", "https://play.google.com/store/apps/"))));
        }
        handleLoading();
        stopClickTracking(url,clickId);
    }

    @Override
    public void onMarketUrlWithoutReferrer(String url) {
        // Besides showing the unavailable dialog, this stops loading and records the end time with
        // the web view's current click id.
        handleLoadingError();
        mProgressDialog.hide();
        stopClickTracking(url, mRedirectHistoryWebView.clickId);
    }

    @Override
    public void onMarketUrlError(String url) {
        handleLoadingError();
        mProgressDialog.hide();
        stopClickTracking(url, mRedirectHistoryWebView.clickId);
    }

    @Override
    public void onMarkAppDetails(String appId,String referrer, String clickId) {
        // Builds one record from the web view's app id, referrer and click id, plus this device's
        // id and the current date string, and inserts it as a one-element batch.
        ClickedOfferDetails clickedOfferDetails =new ClickedOfferDetails();
        clickedOfferDetails.setmAppid(appId);
        clickedOfferDetails.setmClickid(clickId);
        clickedOfferDetails.setmReferrer(referrer);
        clickedOfferDetails.setmDeviceid(RalteTiaCampaignSettings.getInstance(getActivity()).getUserDeviceId());
        clickedOfferDetails.setmClickdate(DateUtils.getJavaScriptFriendlyDateString());
        ArrayList<ClickedOfferDetails> clickedOfferDetailsArrayList =new ArrayList<>();
        clickedOfferDetailsArrayList.add(clickedOfferDetails);
        RalteTiaDBOperations.batchInsertClickedOffers(getActivity(), clickedOfferDetailsArrayList);
    }

}
