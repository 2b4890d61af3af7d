/*
 * Shows one contact's details and handles actions on it. The contact's phone rows are loaded from
 * the contacts provider by lookup key into a list adapter. Its photo is shown, or a coloured
 * initials avatar if the photo fails to load, and the favourite button stars or unstars the
 * contact. Starring a contact that has several numbers first asks, through a dialog, which number
 * to make primary. A write that fails for lack of permission records a pending action and shows a
 * permission dialog; onPermissionGranted repeats it once the request comes back granted.
 */
package com.torvidor.freedialer.UI.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torvidor.freedialer.R;
import com.torvidor.freedialer.UI.activity.base.BaseActivity;
import com.torvidor.freedialer.UI.dialog.AllowPermissionDialog;
import com.torvidor.freedialer.UI.dialog.CallHandlerSelectionDialogFragment;
import com.torvidor.freedialer.UI.dialog.NotEnoughCreditsDialogFragment;
import com.torvidor.freedialer.UI.dialog.PhoneNumberDialogFragment;
import com.torvidor.freedialer.adapter.ContactDetailAdapter;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.data.enums.CallHandler;
import com.torvidor.freedialer.event.NavigationActionEvent;
import com.torvidor.freedialer.listener.FreeDialerDialogDismissListener;
import com.torvidor.freedialer.query.util.QueryUtils;
import com.torvidor.freedialer.utils.CallUtils;
import com.torvidor.freedialer.utils.ContactsUtils;
import com.torvidor.freedialer.utils.FreeDialerUtils;
import com.torvidor.freedialer.utils.PreferencesManager;
import com.torvidor.freedialer.utils.exception.DialerPermissionExceptionGroup;
import com.torvidor.freedialer.utils.exception.NotEnoughCreditsException;

import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the loader, permission-result and dialog callback interfaces, so results from the
 * loader, the permission request and the dialogs arrive as method calls on this instance.
 */
public class ContactDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ActivityCompat.OnRequestPermissionsResultCallback, FreeDialerDialogDismissListener,
        AdapterView.OnItemClickListener, AllowPermissionDialog.AllowPermissionListener,
        NotEnoughCreditsDialogFragment.NotEnoughCreditsInterface {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    public static final int PERMISSION_REQUEST_CODE = 2;
    /**
     * Intent extra key under which the starter must put the Contact parcelable; onCreate
     * dereferences it at once, so it is required.
     */
    public final static String CONTACT_EXTRA = "contactExtra";
    /**
     * Id of the single cursor loader that fetches this contact's phone rows.
     */
    private final static int LOADER_ID = 5;
    private ContactDetailAdapter mContactDetailAdapter;
    /**
     * Numeric form of the contact id, parsed in onCreate and used for the avatar colour; stays -1
     * until then.
     */
    private int mContactId = -1;
    private Contact mSelectedContact;
    private ListView mListView;
    private ImageButton mFavImgBtn;
    /**
     * Cached starred state, re-read from the provider after each favourite write rather than
     * flipped locally; the button background and the click branch both depend on it.
     */
    private boolean mFavouriteStatus;
    /**
     * Lookup key of the contact, used both by the favourite query and as the loader's selection
     * argument.
     */
    private String mLookUpKey;
    private TextView mProfileInitialTextView;
    private ImageView mProfileImgView;
    private String mContactDisplayName = "";
    private PreferencesManager mPreferencesManager;
    /**
     * Which write to retry after a permission grant; null when nothing is pending.
     */
    private PendingActionRequiringPermission mPendingActionRequiringPermission;
    /**
     * Set to the contact's id when a write fails for lack of permission, and reset to empty after
     * a favourite write succeeds.
     */
    private String selectedUserId = "";
    /**
     * The number to make primary once the permission is granted, kept with MARK_NUMBER_AS_DEFAULT.
     */
    private String mPendingPrimaryNumber;
    /**
     * Holder for the navigation action that the credit dialog callbacks post on the default
     * EventBus.
     */
    private NavigationActionEvent mNavigationActionEvent;
    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Hook from BaseActivity; nothing is needed here, as onListItemClick checks mService for null
     * before use.
     */
    @Override
    protected void onServiceInitiated() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_detail);
        mSelectedContact = getIntent().getParcelableExtra(CONTACT_EXTRA);
        mPreferencesManager = PreferencesManager.getInstance(this);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(mSelectedContact.getDisplayName());
        getSupportActionBar().setElevation(0);

        mLookUpKey = mSelectedContact.getLookUpKey();
        // Starred state is queried from the provider by lookup key, not taken from the parcelled
        // contact.
        mFavouriteStatus = QueryUtils.isContactFavourite(this, mLookUpKey);

        mProfileInitialTextView = (TextView) findViewById(R.id.activity_contact_detail_initial_textview);
        mProfileImgView = (ImageView) findViewById(R.id.activity_contact_detail_photo);
        mContactDisplayName = mSelectedContact.getDisplayName();
        // The id string must be a decimal integer, else parseInt throws; this and the display name
        // must be set before setProfileImageUri, whose failure listener reads both.
        mContactId = Integer.parseInt(mSelectedContact.getId());
        Uri photoUri = mSelectedContact.getPhotoUri();

        setProfileImageUri(photoUri);

        // Created with no cursor; rows arrive later through onLoadFinished.
        mContactDetailAdapter = new ContactDetailAdapter(this, null, 0);
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.row_contact_detail_item_header,
                mListView, false);
        mListView = (ListView) findViewById(android.R.id.list);
        // The header is passed with isSelectable false, so it cannot be selected or clicked, and
        // adapter rows sit one position below it in the list.
        mListView.addHeaderView(header, null, false);
        mListView.setAdapter(mContactDetailAdapter);

        mFavImgBtn = (ImageButton) findViewById(R.id.activity_contact_detail_fav_imgbtn);
        // Initial background reflects the starred state read above, before any click can change
        // it.
        setFavImbBtnBackground(mFavouriteStatus);
        mFavImgBtn.setOnClickListener(setupOnFavButtonClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);

        // An existing loader is reattached with initLoader, keeping its data; with none,
        // restartLoader creates a new one and queries again.
        if (loader != null) {
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, so with several permissions the retry runs when
            // the first is granted; an empty array, as from a cancelled request, does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
            }
        }
    }

    /**
     * Shows the dialog named by dialogTag, passing the contact or the denied permission names as
     * arguments. selectedContact may be null for the permission dialog, and pDeniedPermissions is
     * read only for it.
     */
    private void showDialog(String dialogTag, Contact selectedContact, String[] pDeniedPermissions) {
        DialogFragment newFragment;
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(dialogTag);

        // When a fragment with this tag is present, only its removal is added to the transaction
        // and no new dialog is created.
        if (prevFragment != null) {
            ft.remove(prevFragment);
            ft.addToBackStack(null);
        } else {
            newFragment = null;
            // Create bundle to pass data to dialog fragment
            Bundle b = new Bundle();

            switch (dialogTag) {
                case PhoneNumberDialogFragment.FRAGMENT_TAG:
                    newFragment = new PhoneNumberDialogFragment();

                    b.putParcelable(PhoneNumberDialogFragment.CONTACT_EXTRA, selectedContact);
                    newFragment.setArguments(b);
                    break;
                case CallHandlerSelectionDialogFragment.FRAGMENT_TAG:
                    newFragment = new CallHandlerSelectionDialogFragment();

                    b.putParcelable(CallHandlerSelectionDialogFragment.CONTACT_EXTRA, selectedContact);
                    newFragment.setArguments(b);
                    break;

                // Matched by a string literal instead of a FRAGMENT_TAG constant; callers pass the
                // same literal.
                case "NotEnoughCreditsDialogFragment":
                    b.putParcelable(NotEnoughCreditsDialogFragment.CONTACT_EXTRA, selectedContact);
                    newFragment = new NotEnoughCreditsDialogFragment();
                    newFragment.setArguments(b);
                    break;
                case AllowPermissionDialog.FRAGMENT_TAG:
                    // The permission dialog gets the denied permission names instead of a contact.
                    b.putStringArray(AllowPermissionDialog.DENIED_PERMISSIONS_EXTRA, pDeniedPermissions);
                    newFragment = new AllowPermissionDialog();
                    newFragment.setArguments(b);
                    break;
            }
            // Still null when the tag matched no case, so nothing is shown.
            if (newFragment != null) {
                newFragment.show(ft, dialogTag);
            }
        }
    }

    /**
     * Picks the filled or empty star background from the given state; callers pass the freshly
     * queried mFavouriteStatus.
     */
    private void setFavImbBtnBackground(boolean favouriteStatus) {
        if (favouriteStatus) {
            mFavImgBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_fav));
        } else {
            mFavImgBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_unfav));
        }
    }

    /**
     * Loads the photo into mProfileImgView through Glide, caching the transformed result on disk.
     * When the load fails, onException swaps in the initials avatar instead.
     */
    private void setProfileImageUri(Uri uri) {

        Glide.with(this)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .listener(new RequestListener<Uri, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                               boolean isFirstResource) {

                        LayerDrawable userDefaultAvatarLayerDrawable = (LayerDrawable) mProfileInitialTextView.getBackground();
                        // mutate() gives this view its own drawable state, so the recolouring
                        // below does not change other views built from the same drawable resource.
                        userDefaultAvatarLayerDrawable.mutate();

                        GradientDrawable avatarTextViewGradientDrawable = (GradientDrawable) userDefaultAvatarLayerDrawable.
                                findDrawableByLayerId(R.id.avatar_textview_background_shape_item);
                        // Colour comes from the numeric contact id parsed in onCreate.
                        avatarTextViewGradientDrawable.setColor(FreeDialerUtils.getColorForId(mContactId));

                        BitmapDrawable avatarTextViewImageDrawable = (BitmapDrawable) userDefaultAvatarLayerDrawable.
                                findDrawableByLayerId(R.id.avatar_textview_background_image_item);

                        String contactInitials = FreeDialerUtils.getContactInitials(mContactDisplayName);

                        // With initials, the text is shown and the fallback image layer is made
                        // fully transparent (alpha 0); with none, the text is cleared and the
                        // image layer is fully opaque (alpha 255).
                        if (!contactInitials.isEmpty()) {
                            mProfileInitialTextView.setText(contactInitials);
                            avatarTextViewImageDrawable.setAlpha(0);
                        } else {
                            mProfileInitialTextView.setText("");
                            avatarTextViewImageDrawable.setAlpha(255);
                        }

                        mProfileInitialTextView.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE, so the photo view keeps its space in the
                        // layout.
                        mProfileImgView.setVisibility(View.INVISIBLE);
                        // Returning false lets Glide still run its own failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {

                        // Returning false lets Glide set the loaded drawable into mProfileImgView
                        // as usual.
                        return false;
                    }
                }).into(mProfileImgView);
    }

    /**
     * Repeats the write that earlier failed for lack of permission. A number picked on the way to
     * a favourite is made primary, then the contact is starred as the user asked. The pending
     * action is cleared after this one attempt, so a later grant with nothing pending does nothing.
     */
    public void onPermissionGranted() {
        if (mPendingActionRequiringPermission != null) {
            switch (mPendingActionRequiringPermission) {

                case UPDATE_CONTACT_FAVOURITE_STATUS:
                    // Toggles relative to the cached state, then re-reads the real state instead
                    // of assuming the write flipped it.
                    ContactsUtils.updateContactFavouriteStatus(this, mSelectedContact.getId(),
                            !mFavouriteStatus);
                    mFavouriteStatus = QueryUtils.isContactFavourite(ContactDetailActivity.this, mLookUpKey);
                    setFavImbBtnBackground(mFavouriteStatus);
                    break;

                case MARK_NUMBER_AS_DEFAULT:
                    ContactsUtils.updateContactPrimaryNumber(this, mSelectedContact.getId(),
                            mPendingPrimaryNumber);
                    // Same toggle after the primary-number write, so one grant completes both
                    // steps of starring through the number dialog.
                    ContactsUtils.updateContactFavouriteStatus(this, mSelectedContact.getId(),
                            !mFavouriteStatus);
                    mFavouriteStatus = QueryUtils.isContactFavourite(ContactDetailActivity.this, mLookUpKey);
                    setFavImbBtnBackground(mFavouriteStatus);
                    break;
                default:
                    break;
            }
            mPendingActionRequiringPermission = null;
        }
    }

    /**
     * Toggles the starred flag. On a permission failure it records the pending action, shows the
     * permission dialog and returns early; the finally block still re-reads the state and redraws
     * the button on both paths, so a failed write leaves the button showing the unchanged state.
     * Only on success are selectedUserId and the pending action cleared.
     */
    private void markContactAsFav() {
        try {
            ContactsUtils.updateContactFavouriteStatus(this, mSelectedContact.getId(),
                    !mFavouriteStatus);
        } catch (DialerPermissionExceptionGroup dialerPermissionExceptionGroup) {
            // Remembers which write failed so that onPermissionGranted can repeat it once the user
            // grants the missing permission. A number just marked as default stays pending, as
            // its action stars the contact too.
            if (mPendingActionRequiringPermission != PendingActionRequiringPermission.MARK_NUMBER_AS_DEFAULT) {
                mPendingActionRequiringPermission = PendingActionRequiringPermission
                        .UPDATE_CONTACT_FAVOURITE_STATUS;
            }
            selectedUserId = mSelectedContact.getId();
            showDialog(AllowPermissionDialog.FRAGMENT_TAG, null, dialerPermissionExceptionGroup
                    .getMissingPermissions());
            return;
        } finally {
            mFavouriteStatus = QueryUtils.isContactFavourite(ContactDetailActivity.this, mLookUpKey);
            setFavImbBtnBackground(mFavouriteStatus);
        }
        selectedUserId = "";
        mPendingActionRequiringPermission = null;
    }

    /**
     * Makes number the contact's primary number. On a permission failure it stores the number with
     * MARK_NUMBER_AS_DEFAULT, replacing any other pending action, and shows the permission dialog;
     * on success it leaves the pending state untouched.
     */
    private void markNumberAsPrimary(Context context, String contactId,
                                     String number) {
        try {
            ContactsUtils.updateContactPrimaryNumber(context, contactId, number);
        } catch (DialerPermissionExceptionGroup dialerPermissionExceptionGroup) {
            mPendingActionRequiringPermission = PendingActionRequiringPermission.MARK_NUMBER_AS_DEFAULT;
            mPendingPrimaryNumber = number;
            selectedUserId = mSelectedContact.getId();
            showDialog(AllowPermissionDialog.FRAGMENT_TAG, null, dialerPermissionExceptionGroup
                    .getMissingPermissions());
        }
    }

    /**
     * Opens a send-to conversation for number in the app whose package is WHATSAPPACCOUNT, through
     * a chooser with an empty title, or shows a long toast when that package is not installed.
     */
    public void onWhatsappClickListener(String number) {
        final String WHATSAPPACCOUNT = "com.whatsapp";
        if (FreeDialerUtils.checkIfAppInstalled(this, WHATSAPPACCOUNT)) {
            Uri uri = Uri.parse("smsto:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            // setPackage limits the intent to that one package, so only it can receive the smsto:
            // uri.
            intent.setPackage(WHATSAPPACCOUNT);
            startActivity(Intent.createChooser(intent, ""));
        } else {
            Toast.makeText(this, getResources().getString(R.string.activity_contact_toast_app_not_installed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a messaging app for number. If no activity resolves the smsto: intent it returns
     * silently, so startActivity cannot throw ActivityNotFoundException.
     */
    public void onMsgClickListener(String number) {
        Uri uri = Uri.parse("smsto:" + number);
        Intent smsSIntent = new Intent(Intent.ACTION_SENDTO, uri);
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(smsSIntent, 0);
        boolean isIntentSafe = activities != null && activities.size() > 0;
        if (!isIntentSafe) return;
        startActivity(smsSIntent);

    }

    private View.OnClickListener setupOnFavButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: an unstarred contact with 3 numbers opens the number picker, which
                // leads to onFavouriteNumberSelected; a starred contact, or one with 0 or 1
                // number, is toggled at once.
                if (mSelectedContact.getPhoneNumberList().size() > 1 && !mFavouriteStatus) {
                    showDialog(PhoneNumberDialogFragment.FRAGMENT_TAG, mSelectedContact, null);
                } else {
                    markContactAsFav();
                }
            }
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Restricts Data rows to phone entries of this contact; the lookup key is bound as an
        // argument, while the phone mimetype constant is inlined as a quoted literal.
        String selection = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
                + " =? AND " + ContactsContract.Data.MIMETYPE + " = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

        String[] selectionArgs = {mLookUpKey};

        // A null projection returns all columns, and a null sort order leaves row order to the
        // provider.
        return new CursorLoader(this, ContactsContract.Data.CONTENT_URI, null, selection,
                selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {
        // Each finished load, including reloads after the provider's data changes, replaces the
        // rows the adapter shows.
        mContactDetailAdapter.swapCursor(dataCursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor before the loader's cursor goes away, so the list stops
        // reading it.
        mContactDetailAdapter.swapCursor(null);
    }

    /**
     * Does nothing; number taps are handled by onListItemClick.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Resolves the tapped number to a contact, then places or prepares a call. It returns early
     * when no contact matches, the selected number is null or empty, or it consists only of
     * letters; for example "abc" matches [a-zA-Z]+ and stops here, while "555abc" does not.
     */
    public void onListItemClick(String mobileNumber) {

        Contact selectedContact = QueryUtils.getContactByPhoneNumber(this, mobileNumber);
        if (selectedContact == null ||
                (selectedContact.getSelectedPhoneNumber() == null || selectedContact.getSelectedPhoneNumber().isEmpty()) ||
                Pattern.matches("[a-zA-Z]+", selectedContact.getSelectedPhoneNumber())) {
            return;
        }

        selectedContact = QueryUtils.getContactByPhoneNumber(this, mobileNumber);

        // When this app is the default caller, the call starts at once and a credit shortfall
        // opens the credits dialog; otherwise the user picks a call handler.
        if (mPreferencesManager.isFreeDialerDefaultCaller()) {
            try {
                CallUtils.startCallActivity(this, selectedContact);
            } catch (NotEnoughCreditsException e) {
                showDialog("NotEnoughCreditsDialogFragment", selectedContact, null);
            }

        } else {
            // Request the call rate for the selected number
            if (mService != null && selectedContact != null) {
                PhoneNumber selectedContactNumber = selectedContact.getSelectedPhoneNumberInfo();
                mService.getRateRequest(selectedContactNumber.getFormattedNumber());
            }

            // Shown whether or not a rate request could be sent.
            showDialog(CallHandlerSelectionDialogFragment.FRAGMENT_TAG, selectedContact, null);
        }
    }

    @Override
    public void onDialogNegativeDialogPressed(Class dialogClass) {
        Log.d("", "");
    }

    @Override
    public void onEarnCreditsPressed(Class dialogClass) {
        Log.d("EARN", "");
        // Receivers of NavigationActionEvent on the default bus act on this action string; the
        // activity only posts it.
        mNavigationActionEvent = new NavigationActionEvent();
        mNavigationActionEvent.setAction("showOfferwallFragment");
        mEventBus.post(mNavigationActionEvent);
    }

    @Override
    public void onBuyCreditsPressed(Class dialogClass) {
        Log.d("BUY", "");
        mNavigationActionEvent = new NavigationActionEvent();
        mNavigationActionEvent.setAction("showStoreFragment");
        mEventBus.post(mNavigationActionEvent);
    }

    @Override
    public void onNativeCallPressed(Class dialogClass, Contact selectedContact) {
        Log.d("NATIVE", "");
        // Records NATIVE as the selected default caller before dialing; any exception from
        // starting the call is only printed.
        mPreferencesManager.setSelectedDefaultCaller(CallHandler.NATIVE);
        try {
            CallUtils.startCallActivity(this, selectedContact);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void onFavouriteNumberSelected(String selectedNumber) {
        // A primary number is written only when starring; unstarring goes straight to the toggle.
        // If the primary write fails for lack of permission, markContactAsFav still runs and keeps
        // MARK_NUMBER_AS_DEFAULT pending if it fails too.
        if (!mFavouriteStatus) {
            markNumberAsPrimary(this, mSelectedContact.getId(), selectedNumber);
        }

        markContactAsFav();
    }

    @Override
    public void onCallHandlerSelected(Contact selectedContact) {
        //Start call activity
        try {
            CallUtils.startCallActivity(this, selectedContact);
        } catch (NotEnoughCreditsException ee) {
            // Same credit handling as a direct call from onListItemClick.
            showDialog("NotEnoughCreditsDialogFragment", selectedContact, null);
        }
    }

    /**
     * Denial leaves any pending action in place, so a later grant can still retry it through
     * onPermissionGranted.
     */
    @Override
    public void onPermissionDialogDeniedPressed() {
    }

    @Override
    public void onPermissionDialogAllowedPressed(String[] pDeniedPermissions) {
        // The result comes back to onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, pDeniedPermissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * Writes that can be retried after a permission grant; a retried MARK_NUMBER_AS_DEFAULT also
     * toggles the starred flag.
     */
    private enum PendingActionRequiringPermission {
        UPDATE_CONTACT_FAVOURITE_STATUS,
        MARK_NUMBER_AS_DEFAULT
    }

}
