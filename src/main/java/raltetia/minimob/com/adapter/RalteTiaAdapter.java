package raltetia.minimob.com.adapter;

import raltetia.minimob.com.R;
import raltetia.minimob.com.model.RaltetiaOffer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Rows of the native offer wall: logo, title, description and credits of each offer, in the order
 * they were added.
 */
public class RalteTiaAdapter extends ArrayAdapter<RaltetiaOffer> {

    private final LayoutInflater mInflater;
    private RequestQueue mImageQueue;

    /**
     * The resource is not used: every row is inflated from row_raltetia_offer.
     */
    public RalteTiaAdapter(Context context, int resource) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Queue the offers' logos are fetched on, made on first use.
     */
    public RequestQueue getImageQueue() {
        if (mImageQueue == null) {
            mImageQueue = Volley.newRequestQueue(getContext());
        }
        return mImageQueue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.row_raltetia_offer, parent, false);
        }
        RaltetiaOffer offer = getItem(position);
        ImageView logo = (ImageView) row.findViewById(R.id.row_raltetia_offer_logo);
        if (offer.mLogo != null) {
            logo.setImageBitmap(offer.mLogo);
        } else {
            logo.setImageDrawable(null);
        }
        ((TextView) row.findViewById(R.id.row_raltetia_offer_title)).setText(offer.mTitle);
        ((TextView) row.findViewById(R.id.row_raltetia_offer_description)).setText(offer.mDescription);
        ((TextView) row.findViewById(R.id.row_raltetia_offer_credits)).setText(
                getContext().getString(R.string.raltetia_offer_credits, offer.mCredits));
        return row;
    }
}
