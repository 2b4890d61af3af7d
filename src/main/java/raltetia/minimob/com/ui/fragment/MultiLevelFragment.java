package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.model.MultilevelData;
import raltetia.minimob.com.server.RequestManager;
import raltetia.minimob.com.util.RalteTiaCampaignSettings;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.util.RalteTiaPreferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the multilevel layout which is showing the credits and users got from the network
 */
public class MultiLevelFragment extends Fragment {
    /**
     * Used only as the log tag for the multilevel request results.
     */
    public static final String TAG = "MultilevelFragments";
    // Volley
    private RequestQueue mQueue;
    private ProgressBar mProgressBar;
    // Shared Preferences
    private RalteTiaPreferences sRalteTiaPreferences;
    // Header Relative Layout
    private RelativeLayout mInvitationRelativeButton;
    // Layout
    private TextView multilevelDescription;
    // Network Layout
    private ImageView emptyImageLevel1;
    private ImageView emptyImageLevel2;
    private ImageView emptyImageLevel3;
    private GridView gridViewLevel1;
    private GridView gridViewLevel2;
    private GridView gridViewLevel3;
    /**
     * Filled from the "participants" array, one entry per array index in server order. Each
     * response replaces the entries, and rendering walks the list from index 0.
     */
    private ArrayList<MultilevelData> dataArrayList = new ArrayList<MultilevelData>();
    // Invitation Field
    private ImageView inviteImage;
    // Data From SharedPreferences
    private TextView personsAcreditsA; // textview for person A under first level
    private TextView personsBcreditsB; // textview for person B under second level
    private TextView personsCcreditsC; // textview for person C under third level
    // Header Layout
    private TextView peopleOnNetwork; // textview for people on network
    private TextView creditsFromNetwork; // textview for credits from network
    /**
     * Inserted as text into the description, so each carries its own percent sign. They are fixed
     * here and not read from the server.
     */
    private String mPercentageLevelOne = "10%";
    private String mPercentageLevelTwo = "10%";
    private String mPercentageLevelThree = "10%";
    // Values
    private int creditsA = 0;
    private int creditsB = 0;
    private int creditsC = 0;
    private int totalPeople = 0;
    private int totalCredits = 0;
    // View Layout
    private LinearLayout mHeaderLayout;
    private TextView mInviteLabelTextView;
    private TextView mYourNetworkLabel;
    private TextView mLevelOneSubtitle;
    private TextView mLevelTwoSubtitle;
    private TextView mLevelThreeSubtitle;
    private TextView mLevelOneTitle;
    private TextView mLevelTwoTitle;
    private TextView mLevelThreeTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field must be bound here, because onActivityCreated and the listeners use
        // them without null checks.
        View view = inflater.inflate(R.layout.activity_multilevel, container, false);

        multilevelDescription = (TextView) view.findViewById(R.id.multilevel_large_description);
        mInvitationRelativeButton = (RelativeLayout) view.findViewById(R.id.topup_proceeded_relative);
        mInvitationRelativeButton.setOnClickListener(setupInvitationOnClickListener());
        peopleOnNetwork = (TextView) view.findViewById(R.id.multilevel_network_people_counter);
        creditsFromNetwork = (TextView) view.findViewById(R.id.multilevel_total_credits);
        mProgressBar = (ProgressBar) view.findViewById(R.id.multilevel_progressbar);
        personsAcreditsA = (TextView) view.findViewById(R.id.multilevel_level_1_person_credits);
        personsBcreditsB = (TextView) view.findViewById(R.id.multilevel_level_2_person_credits);
        personsCcreditsC = (TextView) view.findViewById(R.id.multilevel_level_3_person_credits);
        emptyImageLevel1 = (ImageView) view.findViewById(R.id.multilevel_no_persons_level1);
        emptyImageLevel2 = (ImageView) view.findViewById(R.id.multilevel_no_persons_level2);
        emptyImageLevel3 = (ImageView) view.findViewById(R.id.multilevel_no_persons_level3);
        gridViewLevel1 = (GridView) view.findViewById(R.id.multilevel_level1_gridview);
        gridViewLevel2 = (GridView) view.findViewById(R.id.multilevel_level2_gridview);
        gridViewLevel3 = (GridView) view.findViewById(R.id.multilevel_level3_gridview);
        inviteImage = (ImageView) view.findViewById(R.id.multilevel_invite_icon);

        mHeaderLayout = (LinearLayout) view.findViewById(R.id.fragment_multilevel_header_background);
        mInviteLabelTextView = (TextView) view.findViewById(R.id.fragment_multilevel_invite_label_textview);
        mYourNetworkLabel = (TextView) view.findViewById(R.id.fragment_multilevel_network_label_textview);
        mLevelOneSubtitle = (TextView) view.findViewById(R.id.multilevel_level_1_subttle);
        mLevelTwoSubtitle = (TextView) view.findViewById(R.id.multilevel_level_2_subttle);
        mLevelThreeSubtitle = (TextView) view.findViewById(R.id.multilevel_level_3_subttle);
        mLevelOneTitle = (TextView) view.findViewById(R.id.multilevel_level_1_title);
        mLevelTwoTitle = (TextView) view.findViewById(R.id.multilevel_level_2_title);
        mLevelThreeTitle = (TextView) view.findViewById(R.id.multilevel_level_3_title);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sRalteTiaPreferences = RalteTiaPreferences.getInstance(getActivity());
        // The format string takes four arguments in order: app name, then the level one, two and
        // three percentages.
        multilevelDescription.setText(
                String.format(getResources().getString(R.string.activity_multilevel_large_description),
                        RalteTiaConfig.getInstance(getActivity()).getAppName(), mPercentageLevelOne,
                        mPercentageLevelTwo, mPercentageLevelThree));

        applyThemColor();

        // Volley
        mQueue = Volley.newRequestQueue(getActivity());
        // Data From SharedPreferences
        creditsA = sRalteTiaPreferences.getMultilevelLevel1Credits();
        creditsB = sRalteTiaPreferences.getMultilevelLevel2Credits();
        // The credits must be loaded before initLevelsFromPreferences sums them. That method also
        // installs the ImageAdapters, which updateGridViews later casts and reuses, so it has to
        // run before any server response is rendered.
        creditsC = sRalteTiaPreferences.getMultilevelLevel3Credits();
        // Init The Data From The Shared Preferences
        initLevelsFromPreferences();
        // Request The Data From Server
        RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken())
                .createMultilevelGetDataRequest(createGetMultilevelDataSuccessListener(),
                        createGetMultilevelDataErrorListener());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on the way are dropped, so none reaches a screen that is gone, and the
        // queue made in onActivityCreated stops its threads.
        RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken()).cancelRequests();
        mQueue.stop();
    }

    private void applyThemColor() {
        int themeColor = RalteTiaConfig.getInstance(getActivity()).getThemeColor();
        // -1 means no theme color, and the layout keeps its own colors. Opaque white is also -1 as
        // an ARGB int, so white is never applied.
        if (themeColor != -1) {
            inviteImage.setColorFilter(themeColor);
            mHeaderLayout.setBackgroundColor(themeColor);
            mInviteLabelTextView.setTextColor(themeColor);
            mYourNetworkLabel.setTextColor(themeColor);
            mLevelOneSubtitle.setTextColor(themeColor);
            mLevelTwoSubtitle.setTextColor(themeColor);
            mLevelThreeSubtitle.setTextColor(themeColor);
            mLevelOneTitle.setTextColor(themeColor);
            mLevelTwoTitle.setTextColor(themeColor);
            mLevelThreeTitle.setTextColor(themeColor);
        }
    }

    /**
     * Display people and credits for all levels
     *
     * @param level   -> levels
     * @param persons -> persons
     */
    private void renderLevels(int level, int persons) {
        // Only levels 1 to 3 have views, so other level values are ignored. The credits text comes
        // from preferences, because the response carries only person counts.
        String people = String.valueOf(persons);
        // check if fragment is added or we will get some crash
        if (isAdded()) {
            switch (level) {
                case 1:
                    // show data for level 1
                    personsAcreditsA.setText(String.format(getResources().getString(R.string.activity_multilevel_people_credits), people, sRalteTiaPreferences.getMultilevelLevel1Credits()));
                    // update grid views
                    updateGridViews(gridViewLevel1, persons);
                    break;
                case 2:
                    // show data for level 2
                    personsBcreditsB.setText(String.format(getResources().getString(R.string.activity_multilevel_people_credits), people, sRalteTiaPreferences.getMultilevelLevel2Credits()));
                    // update grid views
                    updateGridViews(gridViewLevel2, persons);
                    break;
                case 3:
                    // show data for level 3
                    personsCcreditsC.setText(String.format(getResources().getString(R.string.activity_multilevel_people_credits), people, sRalteTiaPreferences.getMultilevelLevel3Credits()));
                    // update grid views
                    updateGridViews(gridViewLevel3, persons);
                    break;
            }
        }
    }

    /**
     * Update GridView after getting response from server
     *
     * @param view - grid view that need to update
     * @param persons - number of persons
     */
    private void updateGridViews(GridView view, int persons) {
        // init the adapter
        ImageAdapter imgAdapter = (ImageAdapter) view.getAdapter();
        // update grid views with provided number of persons
        imgAdapter.updateResults(persons);
    }

    /**
     * Get multilevel data from shared preferences
     */
    private void initLevelsFromPreferences() {
        // multilevel people + image
        int people1 = sRalteTiaPreferences.getMultilevelLevel1People();
        int people2 = sRalteTiaPreferences.getMultilevelLevel2People();
        int people3 = sRalteTiaPreferences.getMultilevelLevel3People();
        // set image and number of persons to grid views
        gridViewLevel1.setAdapter(new ImageAdapter(getActivity(), people1));
        gridViewLevel2.setAdapter(new ImageAdapter(getActivity(), people2));
        gridViewLevel3.setAdapter(new ImageAdapter(getActivity(), people3));
        // calculate total people and credits
        totalPeople = people1 + people2 + people3;
        // These totals come only from stored values and are not recomputed when the server
        // response arrives. For example, 2, 1 and 0 stored people give 3 on the network.
        totalCredits = creditsA + creditsB + creditsC;
        // set credits and people to text views
        creditsFromNetwork.setText(String.valueOf(totalCredits));
        peopleOnNetwork.setText(String.valueOf(totalPeople));
        // hide no persons image view
        if(people1 > 0) emptyImageLevel1.setVisibility(View.INVISIBLE);
        // The empty-level images are only ever hidden, and only from the stored counts. The server
        // response leaves their visibility unchanged.
        if(people2 > 0) emptyImageLevel2.setVisibility(View.INVISIBLE);
        if(people3 > 0) emptyImageLevel3.setVisibility(View.INVISIBLE);
    }

    /**
     * Init and set onClickListener for Invite Button
     * @return View.OnClickListener - listener
     */
    private View.OnClickListener setupInvitationOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress bar is hidden again by the error listener, by showShareChooser, or
                // when the response has no "referrer".
                showProgressBar();
                getInvitationReferrer();
            }
        };
    }

    /**
     * Get the referrer from the server
     */
    private void getInvitationReferrer() {
        try {
            // The request is asynchronous, so only failures while building it land in the catch.
            // In that case the progress bar stays visible.
            RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken())
                    .getReferrerInvitation(createGetReferrerInvitationSuccessListener(),
                            createGetReferrerInvitationErrorListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the progress bar until the request is finish
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        inviteImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Hide progress bar if received some response from server
     */
    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
        inviteImage.setVisibility(View.VISIBLE);
    }

    /**
     * Shate the app using intent
     *
     * @param referrerUrl - referrer (will be part of url)
     */
    private void shareAppInviteOnFb(String referrerUrl) {
        // Example: endpoint E, campaign "abc" and referrer "42" give E + "/referral/abc_42".
        String url = RalteTiaConfig.getInstance(getActivity()).getServerEndpoint() + "/referral/" + RalteTiaCampaignSettings.getInstance(getActivity()).getCampaign() + "_" + referrerUrl;
        showShareChooser(url);
    }

    /**
     * Display the share chooser
     * @param url - share url with referrer
     */
    private void showShareChooser(String url) {

        // The progress bar is restored first, so it is also restored when no share target is
        // found.
        hideProgressBar();
        List<Intent> targetShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Lists every activity able to receive a plain-text ACTION_SEND.
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            System.out.println("Have package");
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                Log.i("Package Name", packageName);
                // Packages named in R.array.packages are left out of the chooser.
                String[] list = getResources().getStringArray(R.array.packages);

                if (Arrays.asList(list).contains(packageName)) {
                    continue;
                }

                Intent targetIntent = new Intent();
                // Each entry names its exact activity, so the chooser launches that component and
                // not a resolver.
                targetIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                targetIntent.setAction(Intent.ACTION_SEND);
                targetIntent.setType("text/plain");
                targetIntent.putExtra(Intent.EXTRA_TEXT, url);
                targetIntent.setPackage(packageName);
                targetShareIntents.add(targetIntent);
            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // createChooser shows its main intent plus EXTRA_INITIAL_INTENTS. The first target
                // is removed from the list so it does not appear twice. When every app was
                // filtered out, nothing is shown to the user.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getResources().getString(R.string.main_activity_action_bar_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                System.out.println("Do not Have Intent");
            }
        }
    }

    // ----------------------------------
    // Volley Listeners
    // ----------------------------------

    /**
     * Volley Listener Method for Getting The Invitation Url
     *
     * @return Response.Listener<JSONObject> - referrer url
     */
    private Response.Listener<JSONObject> createGetReferrerInvitationSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // get data reveal the referrer ID and start our action for proceeding the invitation
                try {
                    // A missing "referrer" key throws JSONException: nothing is shared.
                    shareAppInviteOnFb(response.getString("referrer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressBar();
                }
            }
        };
    }

    /**
     * Volley Listener Method for Handling an error
     */
    private Response.ErrorListener createGetReferrerInvitationErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressBar();
            }
        };
    }

    /**
     * Volley Listener Method for Getting Multilevel Data
     *
     * @return Response.Listener<JSONObject>
     */
    private Response.Listener<JSONObject> createGetMultilevelDataSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Index i in "participants" maps to level i + 1. Only indices 0 to 2 are stored,
                // and extra entries reach renderLevels but are ignored there. A JSONException
                // midway keeps the counts already stored but renders nothing, because rendering
                // only starts after the loop.
                try {
                    // read the number of persons per level
                    JSONArray tempArray = response.getJSONArray("participants");
                    dataArrayList.clear();
                    // concat data from JSONArray
                    for (int i = 0; i < tempArray.length(); i++) {
                        MultilevelData data = new MultilevelData();
                        data.id = i + 1;
                        data.persons = tempArray.getInt(i);
                        // set data to shared preferences
                        switch (i) {
                            case 0:
                                sRalteTiaPreferences.setMultilevelLevel1People(tempArray.getInt(i));
                                break;
                            case 1:
                                sRalteTiaPreferences.setMultilevelLevel2People(tempArray.getInt(i));
                                break;
                            case 2:
                                sRalteTiaPreferences.setMultilevelLevel3People(tempArray.getInt(i));
                                break;
                        }
                        // add all data to array list
                        dataArrayList.add(data);
                    }
                    Log.i(TAG, "MULTILEVEL_DATA_FETCH_SUCCEEDED");

                    // display the data on the ui
                    for (int i = 0; i < dataArrayList.size(); i++) {
                        // selected data set
                        MultilevelData data = dataArrayList.get(i);
                        // render it on ui
                        renderLevels(i + 1, data.getPersons());
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "MULTILEVEL_DATA_FETCH_FAILED");
                }
            }
        };
    }

    /**
     * Handle error
     */
    private Response.ErrorListener createGetMultilevelDataErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "MULTILEVEL_DATA_FETCH_FAILED");
            }
        };
    }

    /**
     * Draws one identical person image per person. getCount() is the person count, and items carry
     * no data, hence the null item and zero id.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private int mPersonImage = R.drawable.img_people_unit;
        private int totalPersons;

        public ImageAdapter(Context c, int count) {
            mContext = c;
            totalPersons = count;
        }

        public int getCount() {
            return totalPersons;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views can be reused as they are, since every cell shows the same image and
            // holds no per-position state.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(mPersonImage);
            return imageView;
        }

        /**
         * Changing the count alone does not redraw the grid. notifyDataSetChanged makes the
         * GridView query getCount() again.
         */
        public void updateResults(int numberOfPersons) {
            this.totalPersons = numberOfPersons;
            //Triggers the list update
            notifyDataSetChanged();
        }
    }
}
