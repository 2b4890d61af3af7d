package raltetia.minimob.com.adapter;

import raltetia.minimob.com.R;
import raltetia.minimob.com.listener.OnRetentionItemClickedListener;
import raltetia.minimob.com.model.Retention;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the loyalty rewards list: the installed app's icon, its name and the credits. A tap is
 * passed to the listener with the row's retention.
 */
public class RetentionAdapter extends RecyclerView.Adapter<RetentionAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<Retention> mItems;
    private final OnRetentionItemClickedListener mListener;

    public RetentionAdapter(Context context, ArrayList<Retention> items, OnRetentionItemClickedListener listener) {
        mContext = context;
        // A copy: the fragment replaces and clears its own list while the adapter is in use.
        mItems = new ArrayList<>(items);
        mListener = listener;
    }

    public void removeAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void addItem(int position, Retention item) {
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(mContext).inflate(R.layout.row_retention_item, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Retention retention = mItems.get(position);
        holder.mIcon.setImageDrawable(retention.getmLogoImage());
        holder.mName.setText(retention.getmTitle());
        holder.mCredits.setText(mContext.getString(R.string.raltetia_offer_credits, retention.getmCredits()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnRetentionItemClicked(retention);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The package name is unique in the list, so it gives a stable id.
        return mItems.get(position).getmPkgId().hashCode();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mName;
        final TextView mCredits;

        ViewHolder(View row) {
            super(row);
            mIcon = (ImageView) row.findViewById(R.id.row_retention_icon);
            mName = (TextView) row.findViewById(R.id.row_retention_name);
            mCredits = (TextView) row.findViewById(R.id.row_retention_credits);
        }
    }
}
