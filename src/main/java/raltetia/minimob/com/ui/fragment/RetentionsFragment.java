/*
 * Fetches the user's retention offers through RequestManager on a Volley queue and lists only
 * those whose package is installed on the device, each with its launcher icon. onActivityCreated
 * sets up the adapter and then calls initRetentions, which creates the queue and starts the fetch.
 * The success and error listeners hide the progress bar and switch between the list and the empty
 * view. A tap posts the item's click id on the same queue and launches the package, and a 401 on
 * either request goes to the host's auth listener. The queue's requests are cancelled on detach,
 * and the queue is stopped when the view is destroyed.
 */
package raltetia.minimob.com.ui.fragment;

import raltetia.minimob.com.R;
import raltetia.minimob.com.adapter.RetentionAdapter;
import raltetia.minimob.com.listener.RalteTiaAuthListener;
import raltetia.minimob.com.listener.OnRetentionItemClickedListener;
import raltetia.minimob.com.model.Retention;
import raltetia.minimob.com.server.RequestManager;
import raltetia.minimob.com.server.util.JsonParser;
import raltetia.minimob.com.util.RalteTiaConfig;
import raltetia.minimob.com.util.RalteTiaUtils;
import raltetia.minimob.com.util.RetentionUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists the retention offers whose apps are still installed so the user can reopen one. Tapping an
 * item reports its click id to the server and then launches the app. The host activity must
 * implement RalteTiaAuthListener.
 */
public class RetentionsFragment extends Fragment implements OnRetentionItemClickedListener {

    public static final String TAG = RetentionsFragment.class.getSimpleName();

    private Context mContext;
    private RetentionAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Created in initRetentions and used for the list fetch and for every click post; onDetach
     * cancels through it and onDestroyView stops it.
     */
    private RequestQueue mQueue;
    private ArrayList<Retention> mRetentions = new ArrayList<>();
    /**
     * Retentions from the last response whose package is not installed. While the loop runs, its
     * size is how many items have been skipped so far, which setPositionAdapter uses.
     */
    private ArrayList<Retention> mUnistalledRetentions = new ArrayList<>();
    private String mToken;

    private ProgressBar mProgressBar;


    private RelativeLayout mEmptyView;
    private ImageView mEmptyImage;
    private RelativeLayout mRetentionRelative;

    /**
     * Set in initRetentions and told about a 401 from either request; both error listeners check
     * it for null first.
     */
    private RalteTiaAuthListener mRalteTiaAuthListener;

    public static RetentionsFragment newInstance() {
        RetentionsFragment fragment = new RetentionsFragment();
        Bundle args = new Bundle();
        args.putString("TAG", "RetentionsFragment");
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retentions, container, false);
        mRetentionRelative = (RelativeLayout) view.findViewById(R.id.retentino_main_relative);
        mEmptyImage = (ImageView) view.findViewById(R.id.empty_view_image);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.retention_progressbar);
        // The spinner stays until the first response arrives; both list listeners hide it, on
        // success and on failure.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        // specify an adapter
        mAdapter = new RetentionAdapter(mContext, mRetentions, this);
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        // The cast throws ClassCastException if the host activity does not implement
        // RalteTiaAuthListener. The fetch starts only after the adapter is set, because the success
        // listener writes into mAdapter.
        initRetentions(getActivity(), ((RalteTiaAuthListener) getActivity()));
        // Sets the empty view's theme colour, image and three texts. Volley delivers responses on
        // the main thread, so the listeners cannot run before this setup finishes, even though the
        // fetch has already started.
        RalteTiaUtils.initEmptyView(mEmptyView,
                RalteTiaConfig.getInstance(getActivity()).getThemeColor(),
                R.drawable.img_empty_retention,
                getResources().getString(R.string.activity_retention_no_apps_text),
                getResources().getString(R.string.activity_retention_above_text),
                getResources().getString(R.string.activity_retention_below_text));

    }


    @Override
    public void onDetach() {
        super.onDetach();
        //cancel all requests
        RequestManager.getInstance(getActivity(),
                mQueue,
                RalteTiaConfig.getInstance(getActivity()).getAuthToken()).cancelRequests();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue made with this view stops its threads; the next view makes a new one.
        mQueue.stop();
    }

    /* Initializer */
    public void initRetentions(Context context, RalteTiaAuthListener ralteTiaAuthListener) {
        // Must run before getRetentions or any click, because both send through mQueue; each call
        // builds a new queue and starts a new fetch.
        mRalteTiaAuthListener = ralteTiaAuthListener;
        mQueue = Volley.newRequestQueue(context);
        getRetentions();
    }

    /* Retentions Getter */
    public void getRetentions() {
        // The auth token is read from RalteTiaConfig at call time.
        RequestManager.getInstance(getActivity(), mQueue, RalteTiaConfig.getInstance(getActivity()).getAuthToken())
                .getRetentionApps(
                        createGetRetentionAppsSuccessListener(),
                        createGetRetentionAppsErrorListener());
    }

    /**
     * Used when the fetch fails or when no fetched package is installed; it clears the adapter so
     * no old rows stay behind the empty view.
     */
    private void showEmptyView() {
        mAdapter.removeAll();
        mRetentionRelative.setVisibility(View.GONE);
        mEmptyImage.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mRetentionRelative.setVisibility(View.VISIBLE);
        mEmptyImage.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    private Integer setPositionAdapter(Integer installedApps, Integer uNinstalledApps) {
        // Index in the response minus the number of earlier items skipped, so installed items sit
        // next to each other in server order. For installed, missing, installed, installed at
        // indexes 0 to 3, the positions are 0, then 2-1=1 and 3-1=2. The clamp keeps the result at
        // zero or more.
        Integer position = installedApps - uNinstalledApps;
        if (position <= 0) {
            position = 0;
        }
        return position;
    }

    @Override
    public void OnRetentionItemClicked(Retention retention) {

        try {
            // The click post is queued but not awaited: the app is launched right away whatever
            // the server answers, and the post's listeners only watch for a 401.
            RequestManager.getInstance(
                    getActivity(),
                    mQueue,
                    RalteTiaConfig.getInstance(getActivity()).getAuthToken())
                    .createPostRetentionRequest(
                            createPostRetentionAppsSuccessListener(),
                            createPostRetentionAppsErrorListener(),
                            retention.getmClickId());

            // getLaunchIntentForPackage returns null when the package is gone or has no launcher
            // entry. The catch below prints and swallows any exception from the post or the
            // launch, so a failed tap leaves the screen unchanged.
            Intent launchApp = mContext.getPackageManager().getLaunchIntentForPackage(retention.getmPkgId());
            startActivity(launchApp);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /* Volley Helpers*/
    private Response.Listener<JSONObject> createGetRetentionAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mProgressBar.setVisibility(View.GONE);
                // Both lists are emptied before refilling so repeated responses do not pile up,
                // and mRetentions is then replaced by the freshly parsed list.
                mRetentions.clear();
                mUnistalledRetentions.clear();
                mRetentions = JsonParser.parseRetentions(jsonObject);
                mAdapter.removeAll();
                // Any parsed item shows the list area first; if none turns out to be installed,
                // the check after the loop switches back to the empty view.
                if (mRetentions.size() > 0) {
                    hideEmptyView();
                }
                for (int i = 0; i < mRetentions.size(); i++) {
                    Retention data = mRetentions.get(i);
                    // Installed packages get their launcher drawable and an adapter slot; the
                    // others are only counted in the uninstalled list.
                    if (RetentionUtils.isPackageExisted(mContext, data.getmPkgId())) {
                        data.setmLogoImage(RetentionUtils.getPacageLauncherDrawable(mContext, data.getmPkgId()));
                        mAdapter.addItem(setPositionAdapter(i, mUnistalledRetentions.size()), data);
                    } else {
                        mUnistalledRetentions.add(data);
                    }

                }
                // Also true for an empty response, where both sizes are 0, so an empty list shows
                // the empty view.
                if (mRetentions.size() == mUnistalledRetentions.size()) {
                    showEmptyView();
                }
            }
        };
    }

    private Response.ErrorListener createGetRetentionAppsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any failure, whether a 401 or not, leaves the empty view showing.
                mProgressBar.setVisibility(View.GONE);
                showEmptyView();
                //detect invalid auth token
                if (volleyError.networkResponse != null) {
                    // networkResponse is null when no HTTP reply arrived, for example on a timeout
                    // or with no connection. Only a 401 triggers the token callback; other status
                    // codes change nothing more.
                    switch (volleyError.networkResponse.statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                            if (mRalteTiaAuthListener != null) {
                                mRalteTiaAuthListener.onInvalidTokenSent();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * The click post's reply carries nothing this screen uses.
     */
    private Response.Listener<JSONObject> createPostRetentionAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                //do nothing
            }
        };
    }

    /**
     * Same 401 handling as the list error listener, but it touches no views, because the tap has
     * already launched the app.
     */
    private Response.ErrorListener createPostRetentionAppsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //detect invalid auth token
                if (volleyError.networkResponse != null) {
                    switch (volleyError.networkResponse.statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                            if (mRalteTiaAuthListener != null) {
                                mRalteTiaAuthListener.onInvalidTokenSent();
                            }
                            break;
                    }
                }
            }
        };
    }


}
