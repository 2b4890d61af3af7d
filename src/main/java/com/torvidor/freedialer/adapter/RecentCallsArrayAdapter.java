/*
 * Binds a list of per-day call groupings to recent-call rows, each showing the group's most recent
 * call with an avatar, a name, a phone type, a timestamp and icons for its calls. The groupings
 * and the positions where a time-period header starts come together from a CallLogData, at
 * construction or through swapData. getView recycles rows through a ViewHolder kept in the row's
 * tag, looks up the caller's contact id and photo, and has Glide load the photo, falling back to a
 * coloured initials avatar when the load fails. Taps on a row or on its info area go to the owning
 * fragment, which is cast to RecentsCallsFragment, so the adapter works only with that fragment.
 */
package com.torvidor.freedialer.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.fragment.RecentsCallsFragment;
import com.torvidor.freedialer.data.Call;
import com.torvidor.freedialer.data.CallLogData;
import com.torvidor.freedialer.data.CallsPerDayAgreggation;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.query.util.QueryUtils;
import com.torvidor.freedialer.utils.FreeDialerUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RecentCallsArrayAdapter extends BaseAdapter {

    private Context mContext;
    private Fragment mFragment;
    /**
     * One entry per row; getCount, getItem and getView all index it directly by list position.
     */
    private ArrayList<CallsPerDayAgreggation> mData;
    private int mLayoutResourceId;
    /**
     * Row positions that start a new time period; a row whose position is listed shows its header
     * text, and all other rows hide it.
     */
    private ArrayList<Integer> mSectionStartPositions;

    public RecentCallsArrayAdapter(Fragment fragment,
                                   int layoutResourceId,
                                   CallLogData callData) {

        try {
            mFragment                   = fragment;
            // The context is the fragment's activity, so the fragment must be attached when the
            // adapter is built; it serves inflation, resources, contact queries and Glide.
            mContext                    = fragment.getActivity();
            // Both lists come from the same CallLogData so that the section positions match
            // indexes in mData.
            mData                       = callData.getCallLogs();
            mSectionStartPositions      = callData.getSectionStartPositions();
            mLayoutResourceId           = layoutResourceId;

        } catch (Exception e) {
        }
    }

    @Override
    public int getCount() {
        // Counts every grouping, including those without a most recent call; such rows are still
        // created but hidden in getView.
        return mData.size();
    }

    @Override
    public CallsPerDayAgreggation getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a place in the current list and changes
        // meaning after swapData.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View itemLayout = convertView;
        final ViewHolder holder;
        // Only a freshly inflated row looks up its child views; a recycled row reuses the holder
        // stored in its tag.
        if(itemLayout == null) {

            itemLayout = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

            holder                              = new ViewHolder();
            holder.timePeriodHeader             = (TextView) itemLayout.findViewById(R.id.row_recent_call_header);

            holder.avatarImageView              = (CircleImageView) itemLayout.findViewById(R.id.row_recent_call_avatar_img);
            holder.avatarTextView               = (TextView) itemLayout.findViewById(R.id.row_recent_call_avatar_txt);

            holder.displayNameTextView          = (TextView) itemLayout.findViewById(R.id.row_recent_call_name_txt);
            holder.callTypeTextView             = (TextView) itemLayout.findViewById(R.id.row_recent_call_type_txt);

            holder.callTimestampTextView        = (TextView) itemLayout.findViewById(R.id.row_recent_call_timestamp_txt);
            holder.callInfoImageView            = (ImageView) itemLayout.findViewById(R.id.row_recent_call_info_img);
            holder.callsIconsLayout             = (LinearLayout) itemLayout.findViewById(R.id.row_recent_calls_icons_layout);


            holder.callsInfoRelative            = (RelativeLayout) itemLayout.findViewById(R.id.row_recent_call_info_layout);
            holder.containerLayout              = (RelativeLayout) itemLayout.findViewById(R.id.row_recent_call_container);
            holder.starredNumberImg             = (ImageView) itemLayout.findViewById(R.id.row_recent_call_starred_img);

            itemLayout.setTag(holder);
        } else {
            holder = (ViewHolder) itemLayout.getTag();
        }


        // Call icons are added anew on every bind, so the icons of the row this view showed before
        // must go first or they would pile up.
        holder.callsIconsLayout.removeAllViews();

        CallsPerDayAgreggation currCallsAgreggation = mData.get(position);
        // The holder keeps the bound grouping so its click handler acts on the row now shown, not
        // on the one the view was first inflated for.
        holder.callsPerDayAgreggation = currCallsAgreggation;

        // position is boxed to an Integer here, so contains compares values. Other rows clear and
        // hide the header so a recycled header row does not keep its label.
        if (mSectionStartPositions.contains(position)) {
            holder.timePeriodHeader.setText(currCallsAgreggation.getTimePeriodTag());
            holder.timePeriodHeader.setVisibility(View.VISIBLE);
        } else {
            holder.timePeriodHeader.setText("");
            holder.timePeriodHeader.setVisibility(View.GONE);
        }

        holder.callTimestampTextView.setText(currCallsAgreggation.getFormattedDate());

        final Call currentCall                  = currCallsAgreggation.getMostRecentCall();
        // An empty contact id means no matching contact. It decides both the photo lookup and how
        // the fallback avatar colour is picked. A row without a call has none.
        final String contactId = currentCall == null ? "" : QueryUtils.fetchContactIdFromPhoneNumber(mContext, currentCall.getNumber(), currentCall.getDisplayName());
        // Stays null when there is no contact or the contact has no photo URI, and Glide is then
        // given that null model.
        String imgUri = null;

        if (!contactId.isEmpty()) {
            Uri photoUri = QueryUtils.getContactPhotoUri(mContext, contactId);
            if (photoUri != null){
                imgUri = photoUri.toString();
            }
        }

        if (currentCall != null) {

            // A recycled row may have been hidden for a row without a call.
            itemLayout.setVisibility(View.VISIBLE);

            int callsCount = currCallsAgreggation.getCallCount();
            // Example: a grouping of 5 calls gets icons for i = 0, 1 and 2, then at i = 3 the text
            // "(5)" is added and the loop stops; with 3 or fewer calls only icons appear.
            for (int i=0; i < callsCount; i++) {

                // Show at most three call icons, then the total count
                if (i > 2) {
                    TextView callsCountTxt = new TextView(mContext);
                    callsCountTxt.setText("(" + callsCount + ")");
                    holder.callsIconsLayout.addView(callsCountTxt);
                    break;
                }

                ImageView callIconView = new ImageView(mContext);
                // The first icon uses the most recent call and the rest come from getCall(i). A
                // null call adds no icon, so fewer than three icons may appear.
                Call tempCall = i == 0 ? currentCall : currCallsAgreggation.getCall(i);
                if (tempCall != null){
                    // Any call that is neither incoming nor outgoing gets the missed icon.
                    if (tempCall.isIncoming()) {
                        callIconView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_incoming));
                    } else if (tempCall.isOutgoing()) {
                        callIconView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_outgoing));
                    } else {
                        callIconView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_missed));
                    }
                    holder.callsIconsLayout.addView(callIconView);
                }
            }

            // Each bind starts by showing the photo view and a blank, hidden initials view; the
            // failure listener below swaps them if no photo loads.
            holder.avatarTextView.setText("");
            holder.avatarTextView.setVisibility(View.INVISIBLE);
            holder.avatarImageView.setVisibility(View.VISIBLE);

            // Glide keeps the transformed result in its disk cache.
            Glide.with(mContext)
                    .load(imgUri)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        // Runs when Glide cannot load imgUri.
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // No photo: show a colored avatar with initials or a placeholder pattern
                            LayerDrawable drawable = (LayerDrawable) holder.avatarTextView.getBackground();
                            // The background comes from a shared resource, so it is mutated first;
                            // without that, this row's colour and pattern alpha could also change
                            // the avatars of other rows using the same drawable.
                            drawable.mutate();

                            GradientDrawable color          = (GradientDrawable) drawable.findDrawableByLayerId(R.id.avatar_textview_background_shape_item);
                            // With a contact the colour is taken from the numeric contact id,
                            // otherwise from the call id.
                            if (!contactId.isEmpty()) {
                                color.setColor(FreeDialerUtils.getColorForId(Integer.valueOf(contactId)));
                            } else {
                                color.setColor(FreeDialerUtils.getColorForId(currentCall.getCallId()));
                            }

                            BitmapDrawable inselPattern     = (BitmapDrawable) drawable.findDrawableByLayerId(R.id.avatar_textview_background_image_item);

                            final String initials = FreeDialerUtils.getContactInitials(currentCall.getDisplayName());

                            // With initials the pattern layer is hidden (alpha 0); without them it
                            // is drawn fully opaque (alpha 255) behind an empty text.
                            if (!initials.isEmpty()) {
                                holder.avatarTextView.setText(initials);
                                inselPattern.setAlpha(0);

                            } else {
                                holder.avatarTextView.setText("");
                                inselPattern.setAlpha(255);
                            }

                            holder.avatarTextView.setVisibility(View.VISIBLE);
                            holder.avatarImageView.setVisibility(View.INVISIBLE);

                            // Returning false lets Glide go on with its own failure handling for
                            // the target after this listener.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false leaves Glide to put the loaded photo into
                            // avatarImageView.
                            return false;
                        }
                    })
                    .into(holder.avatarImageView);

            // A call that is both private and unknown shows the unknown-caller string; otherwise
            // the display name is preferred, then the raw number.
            if (currentCall.isPrivate() && currentCall.isUnknown()) {
                holder.displayNameTextView.setText(this.mContext.getResources().getString(R.string.caller_unknown));
            } else if (currentCall.getDisplayName() != null && !currentCall.getDisplayName().isEmpty()){
                holder.displayNameTextView.setText(currentCall.getDisplayName());
            } else if (currentCall.getNumber() != null){
                holder.displayNameTextView.setText(currentCall.getNumber());
            }

            String phoneType = FreeDialerUtils.getPhoneType(mContext, currentCall.getNumberType());
            holder.callTypeTextView.setText(phoneType);

        } else {
            // A grouping without a most recent call gets no visible row.
            itemLayout.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, recycled rows included.
        holder.setClickListener();

        // A new listener is made on each bind so it carries the position this view now shows.
        holder.callsInfoRelative.setOnClickListener(setupOnInfoClickListener(position));

        return itemLayout;
    }

    /**
     * Null data is ignored and the current lists stay; otherwise both lists are replaced together
     * and the list is told to redraw.
     */
    public void swapData(CallLogData data) {
        if (data != null) {
            mData                   = data.getCallLogs();
            mSectionStartPositions  = data.getSectionStartPositions();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views and handles taps on the whole row, using the grouping stored at
     * the last bind.
     */
    private class ViewHolder implements View.OnClickListener{

        TextView                timePeriodHeader;
        CircleImageView         avatarImageView;
        TextView                avatarTextView;
        TextView                displayNameTextView;
        TextView                callTypeTextView;
        TextView                callTimestampTextView;
        ImageView               callInfoImageView;
        LinearLayout            callsIconsLayout;
        RelativeLayout          containerLayout;
        RelativeLayout          callsInfoRelative;
        ImageView               starredNumberImg;

        CallsPerDayAgreggation  callsPerDayAgreggation;


        /**
         * The container may be absent from the row layout, and then row taps are not handled.
         */
        public void setClickListener(){
            if (this.containerLayout != null) {
                this.containerLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {

            // Only the grouping's most recent call decides what a tap does; rows without one do
            // nothing.
            if (this.callsPerDayAgreggation != null && this.callsPerDayAgreggation.getMostRecentCall() != null) {

                Call call = this.callsPerDayAgreggation.getMostRecentCall();
                Contact contactFromNumber = null;
                // With a number, a private call goes to the private-caller handler, a number
                // matching a saved contact opens that contact, and any other number is offered as
                // a new unsaved contact. Without a number, an unknown call also goes to the
                // private-caller handler.
                if (call.getNumber() != null && !call.getNumber().isEmpty()) {

                    if (call.isPrivate())
                        ((RecentsCallsFragment) mFragment).onPrivateCallerClicked();


                    else {
                        try {
                            // A NullPointerException from the lookup is printed and treated as no
                            // matching contact.
                            contactFromNumber = QueryUtils.getContactByPhoneNumber(mContext, call.getNumber());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        if (contactFromNumber == null && call.getNumber() != null && !call.getNumber().isEmpty()) {

                            Contact newContact = FreeDialerUtils.generateNewContact(mContext, call.getNumber());
                            ((RecentsCallsFragment) mFragment).onUnsavedNumberClicked(newContact);

                        } else if (contactFromNumber != null) {

                            ((RecentsCallsFragment) mFragment).onItemListClicked(contactFromNumber);
                        }
                    }
                }


                else if (call.isUnknown()) {
                    ((RecentsCallsFragment) mFragment).onPrivateCallerClicked();
                }

                else {

                    // The display name may hold a number; treat a leading "+" as "00" for the numeric check
                    String phone = call.getDisplayName();

                    // Without a number, a display name of digits, or of "+" then digits, counts as
                    // a number. Example: "+4912345" becomes "004912345", passes the numeric check,
                    // and the unsaved contact is built from the original "+4912345"; a name like
                    // "Anna" goes to the private-caller handler.
                    if (phone.startsWith("+"))
                        phone = phone.replaceFirst("\\+", "00");

                    if (StringUtils.isNumeric(phone)){
                        Contact newContact = FreeDialerUtils.generateNewContact(mContext, call.getDisplayName());
                        ((RecentsCallsFragment) mFragment).onUnsavedNumberClicked(newContact);
                    } else {
                        ((RecentsCallsFragment) mFragment).onPrivateCallerClicked();
                    }
                }
            }
        }
    }

    /**
     * The position is captured when the row is bound and handed to the fragment on tap.
     */
    private View.OnClickListener setupOnInfoClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RecentsCallsFragment) mFragment).onItemInfoClicked(position);
            }
        };
    }
}
