/*
 * Robolectric tests of the contact detail screen against the contacts data of
 * ContactsTestProvider. The first test walks one activity through steps that depend on each other:
 * number rows, the WhatsApp shortcut's toast, the star with its number picker, the star with the
 * write permission withheld, and a tap on a number. After each step it checks the starred flag and
 * the default number with SQL on the provider. The second test checks that a contact without a
 * photo comes back from a Parcel with no photo URI. allowAndGrant plays both the user and the
 * system in the permission flow.
 */
package com.torvidor.freedialer.UI.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.UI.fragment.ContactsTestProvider;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.query.util.QueryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    @Test
    public void detailsShowNumbersAndStarTogglesFavouriteThroughNumberPickerOrPermissionDialog() {
        ContactsTestProvider provider = ContactsTestProvider.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // One contact with two numbers, mobile then home; the argument order decides which row
        // sits at position 1 and which at 2.
        long id = provider.addContact("Ann Lee", false, "6912345678", Phone.TYPE_MOBILE, "2101234567", Phone.TYPE_HOME);
        Intent intent = new Intent(app, ContactDetailActivity.class)
                .putExtra(ContactDetailActivity.CONTACT_EXTRA, QueryUtils.fetchContactById(app, id));
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();

        final ListView numbers = (ListView) activity.findViewById(android.R.id.list);
        // Rows come from the adapter: activity_contact_detail's header takes the list's whole height.
        TestSupport.idleMainLooperUntil(() -> numbers.getAdapter().getCount() == 3, 10000);
        // getView with a null convertView inflates a new row, which the test clicks directly
        // instead of a laid-out child of the list.
        View mobileRow = numbers.getAdapter().getView(1, null, numbers);
        View homeRow = numbers.getAdapter().getView(2, null, numbers);
        assertEquals("2101234567", text(homeRow, R.id.row_contact_detail_number));
        assertEquals("Home", text(homeRow, R.id.row_contact_detail_type));
        // WhatsApp is not installed on the Robolectric device, so the shortcut shows the
        // not-installed toast.
        mobileRow.findViewById(R.id.row_contact_detail_whatsapp).performClick();
        assertEquals(activity.getString(R.string.activity_contact_toast_app_not_installed), ShadowToast.getTextOfLatestToast());

        // Two numbers: the star asks which one is the favourite.
        View star = activity.findViewById(R.id.activity_contact_detail_fav_imgbtn);
        star.performClick();
        // Runs what the click posted, so the picker exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second number, the home one, which the next assertion expects as the
        // super-primary number.
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The provider returns the column as a string, so the starred flag compares as "1".
        assertEquals("1", provider.value("SELECT starred FROM contacts WHERE _id = ?", id));
        assertEquals("2101234567", provider.value("SELECT data1 FROM data WHERE is_super_primary = 1 AND contact_id = ?", id));

        // Without the contacts permission the star explains, asks, and unstars once it is granted.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        star.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog permissionDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.allow_permission_dialog_title), shadowOf(permissionDialog).getTitle());
        // Comparing the whole array also checks that no permission besides WRITE_CONTACTS was
        // requested.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, allowAndGrant(activity, permissionDialog));
        assertEquals("0", provider.value("SELECT starred FROM contacts WHERE _id = ?", id));

        // A number picked without the permission becomes the default, and the contact a favourite,
        // once it is granted.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        star.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the mobile number, which replaces the home number chosen earlier as the
        // default.
        shadowOf(picker).clickOnItem(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog here is the permission dialog that followed the picker.
        allowAndGrant(activity, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", provider.value("SELECT starred FROM contacts WHERE _id = ?", id));
        assertEquals("6912345678", provider.value("SELECT data1 FROM data WHERE is_super_primary = 1 AND contact_id = ?", id));

        // This app is not the default caller: a tap on a number offers the handlers.
        mobileRow.performClick();
        // Lets the fragment transaction commit before findFragmentByTag looks for the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CallHandlerSelectionDialogFragment"));
    }

    @Test
    public void contactWithoutPhotoHasNoneAfterAParcel() {
        Application app = RuntimeEnvironment.getApplication();
        Contact contact = QueryUtils.fetchContactById(app, ContactsTestProvider.setUp().addContact("Ann Lee", false, "6912345678", Phone.TYPE_MOBILE));
        // The contact is written, rewound to position 0 and read back, as it would be when passed
        // as an intent extra.
        Parcel parcel = Parcel.obtain();
        contact.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(Contact.CREATOR.createFromParcel(parcel).getPhotoUri());
    }

    /** Allows in the permission dialog and grants what it asked for; returns what was asked. */
    private static String[] allowAndGrant(ContactDetailActivity activity, AlertDialog permissionDialog) {
        permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric shows no system permission dialog, so the test grants the permissions itself
        // and then calls onRequestPermissionsResult directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A single PERMISSION_GRANTED entry, which matches the one permission these tests request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        return request.requestedPermissions;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
