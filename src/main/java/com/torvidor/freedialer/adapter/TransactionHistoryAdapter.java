/*
 * Shows a history of credit transactions, one row per Transaction held by the ArrayAdapter, with
 * an icon, a text naming where the credits came from and a formatted timestamp. getView inflates
 * the row layout or reuses the ViewHolder in a recycled row's tag, then picks the text by
 * transaction type and formats the credit amount into a string resource. Items are added through
 * the inherited ArrayAdapter methods, since the constructor takes none.
 */
package com.torvidor.freedialer.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.data.Transaction;
import com.torvidor.freedialer.utils.DateTimeUtils;

public class TransactionHistoryAdapter extends ArrayAdapter<Transaction> {

    /**
     * The same context given to the superclass, used here for string resources and timestamp
     * formatting.
     */
    private Context mContext;


    public TransactionHistoryAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
    }


    @Override
    public int getCount() {
        // Delegates to ArrayAdapter, so the count is the number of transactions added to it.
        return super.getCount();
    }


    @Override
    public Transaction getItem(int position) {
        return super.getItem(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Used only when the row is inflated here; a recycled row's own holder replaces it below.
        ViewHolder viewHolder = new ViewHolder();

        if(view == null){

            view = LayoutInflater.from(getContext()).inflate(R.layout.row_transaction_history_item, parent,false);
            viewHolder.mTransactionTypeImageView    = (ImageView) view.findViewById(R.id.transaction_type_image);
            viewHolder.mTransactionTextView         = (TextView) view.findViewById(R.id.transaction_description_text);
            viewHolder.mTimestampTextView           = (TextView) view.findViewById(R.id.transaction_timestamp_text);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Transaction mTransaction = getItem(position);
        // The null check below also keeps null out of the string switch, where Java would throw a
        // NullPointerException.
        String transactionType = mTransaction.getTransactionType();

        // Views are filled only for rows with a nonempty type. Otherwise the text, icon and
        // timestamp a recycled row still shows are cleared.
        if (transactionType != null && !transactionType.isEmpty()) {

            // Every typed row starts with the credits-added icon and only the "call" case swaps in
            // the credits-subtracted one, so a recycled row never keeps the wrong icon.
            viewHolder.mTransactionTypeImageView.setImageResource(R.drawable.ic_activity_creditsadded);

            switch (transactionType) {

                case "payment":
                    // The credits are formatted into the resource string and the result parsed
                    // with Html.fromHtml, so these strings may carry markup such as bold text.
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.fragment_transaction_credits_from_purchase), mTransaction.getCredits())));
                    break;

                case "call":
                    viewHolder.mTransactionTypeImageView.setImageResource(R.drawable.ic_activity_creditssubtracted);
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.fragment_transaction_credits_from_call), mTransaction.getCredits())));
                    break;

                case "video":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_video), mTransaction.getCredits())));
                    break;

                case "daily":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_daily_rewards), mTransaction.getCredits())));
                    break;

                case "adw-retention":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_loaylty_reward), mTransaction.getCredits())));
                    break;

                case "referral":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_invitation), mTransaction.getCredits())));
                    break;

                case "raltetia":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_app), mTransaction.getCredits())));
                    break;

                case "registration":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_registration), mTransaction.getCredits())));
                    break;

                case "adw-tree":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_adwalltree), mTransaction.getCredits())));
                    break;

                case "googleplay":
                    viewHolder.mTransactionTextView.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_transaction_credits_from_payment), mTransaction.getCredits())));
                    break;

                // Any other type uses the rewards message as plain text, with no HTML parsing.
                default:
                    viewHolder.mTransactionTextView.setText(String.format(mContext.getResources().getString(R.string.fragment_rewards_credits_message), mTransaction.getCredits()));
                    break;
            }

            // The stored timestamp is turned into milliseconds first, then formatted for display
            // with the context.
            String timestamp = DateTimeUtils.getTimestampTransactionDate(mContext, DateTimeUtils.getMillsFromTimeStamp(mTransaction.getTimestamp()));
            viewHolder.mTimestampTextView.setText(timestamp);

        } else {
            viewHolder.mTransactionTypeImageView.setImageDrawable(null);
            viewHolder.mTransactionTextView.setText("");
            viewHolder.mTimestampTextView.setText("");
        }

        return view;
    }


    /**
     * Static, as it needs nothing from the adapter instance.
     */
    private static class ViewHolder {
        ImageView mTransactionTypeImageView;
        TextView mTransactionTextView;
        TextView mTimestampTextView;
    }
}
