/*
 * Shows a contacts cursor in a RecyclerView, building a light Contact from the row at each
 * position on every bind and on every fast-scroll bubble request. Binding, the bubble and clicks
 * all share the cursor's position, so each of them moves it first and reads right after. A click
 * reads only the contact id from the cursor and fetches the full contact, numbers included, before
 * handing it to the fragment. The two static helpers are package-visible, so the favourites grid
 * builds and draws its cells the same way.
 */
package com.torvidor.freedialer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.fragment.ContactsFragment;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.query.util.QueryUtils;
import com.torvidor.freedialer.utils.FreeDialerUtils;
import com.torvidor.freedialer.view.RecyclerViewFastScroller;

/**
 * The contacts list: one row per contact of the cursor (columns _ID, DISPLAY_NAME, PHOTO_URI,
 * LOOKUP_KEY) with its photo, or coloured initials when it has none. A row tap hands the contact,
 * with its phone numbers, to {@link ContactsFragment#onListItemClickListener(Contact)}.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>
        implements RecyclerViewFastScroller.BubbleTextGetter {

    private final Context mContext;
    private final int mLayoutResId;
    private final ContactsFragment mFragment;
    private Cursor mCursor;

    public ContactsAdapter(Context context, int layoutResId, Cursor cursor, ContactsFragment fragment) {
        mContext = context;
        mLayoutResId = layoutResId;
        mCursor = cursor;
        mFragment = fragment;
    }

    /**
     * Replaces the cursor and redraws every row; the previous cursor is not closed here, so its
     * owner closes it.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor gives an empty list rather than a crash.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
        return new ContactViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        mCursor.moveToPosition(position);
        Contact contact = contactFromCursor(mCursor);
        holder.mNameTextView.setText(contact.getDisplayName());
        bindAvatar(mContext, contact, holder.mPhotoImageView, holder.mInitialsTextView);
    }

    /**
     * The first letter of the contact's name, upper case.
     */
    @Override
    public String getTextToShowInBubble(int position) {
        mCursor.moveToPosition(position);
        String name = contactFromCursor(mCursor).getDisplayName();
        // For a display name of "anna" this returns "A"; a null or empty name gives an empty
        // bubble.
        return name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }

    /**
     * The contact of the cursor's current row, without its phone numbers.
     */
    static Contact contactFromCursor(Cursor cursor) {
        Contact contact = new Contact();
        contact.setId(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));
        contact.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
        // A null PHOTO_URI stays null, which later makes bindAvatar draw initials instead of
        // loading an image.
        contact.setPhotoUri(photoUri == null ? null : Uri.parse(photoUri));
        contact.setLookUpKey(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)));
        return contact;
    }

    /**
     * Shows the contact's photo, or, when it has none, its initials on a circle of the contact's
     * colour.
     */
    static void bindAvatar(Context context, Contact contact, ImageView photoImageView, TextView initialsTextView) {
        // Both branches set the visibility of both views, because a recycled row may still show
        // the other mode from its previous contact.
        if (contact.getPhotoUri() != null) {
            initialsTextView.setVisibility(View.INVISIBLE);
            photoImageView.setVisibility(View.VISIBLE);
            Glide.with(context).load(contact.getPhotoUri()).dontAnimate().into(photoImageView);
        } else {
            // Clearing cancels any load still running for this view, so a recycled row does not
            // get the old contact's photo after drawing initials.
            Glide.clear(photoImageView);
            photoImageView.setVisibility(View.INVISIBLE);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // The id must parse as an int, else NumberFormatException is thrown.
            circle.setColor(FreeDialerUtils.getColorForId(Integer.parseInt(contact.getId())));
            initialsTextView.setBackground(circle);
            initialsTextView.setText(FreeDialerUtils.getContactInitials(contact.getDisplayName()));
            initialsTextView.setVisibility(View.VISIBLE);
        }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView mPhotoImageView;
        final TextView mInitialsTextView;
        final TextView mNameTextView;

        ContactViewHolder(View row) {
            super(row);
            mPhotoImageView = (ImageView) row.findViewById(R.id.row_contact_list_item_photo);
            mInitialsTextView = (TextView) row.findViewById(R.id.row_contact_list_item_initials);
            mNameTextView = (TextView) row.findViewById(R.id.row_contact_list_item_name);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the row is being removed or before a data change has
            // been laid out; a click then does nothing.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            mCursor.moveToPosition(position);
            // The id is read from the cursor at the adapter position, not kept in the holder, so
            // it follows the current cursor after swapCursor.
            long contactId = mCursor.getLong(mCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            // Read again with the contact's phone numbers.
            mFragment.onListItemClickListener(QueryUtils.fetchContactById(mContext, contactId));
        }
    }
}
