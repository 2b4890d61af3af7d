package raltetia.minimob.com.model;

import raltetia.minimob.com.adapter.RalteTiaAdapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * One offer of the native wall, filled from the server's "offers" list.
 */
public class RaltetiaOffer {

    public String mTitle;
    public String mAppRemains;
    public String mDescription;
    public String mLogoUrl;
    public String mAppId;
    public String mCredits;
    public String mAdId;
    public String mObjectiveUrl;
    public int mWeight;

    /** The logo once loadImage has fetched it, else null. */
    public Bitmap mLogo;

    public String getmObjectiveUrl() {
        return mObjectiveUrl;
    }

    /**
     * Fetches the logo on the adapter's image queue and refreshes the rows when it arrives. An
     * offer without a logo URL, or whose logo is already loaded, fetches nothing.
     */
    public void loadImage(final RalteTiaAdapter adapter) {
        if (mLogoUrl == null || mLogoUrl.isEmpty() || mLogo != null) {
            return;
        }
        ImageRequest request = new ImageRequest(mLogoUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                mLogo = bitmap;
                adapter.notifyDataSetChanged();
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The row keeps its placeholder.
            }
        });
        adapter.getImageQueue().add(request);
    }
}
