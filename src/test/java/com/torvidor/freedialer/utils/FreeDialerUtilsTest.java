/*
 * Checks the FreeDialerUtils helpers against fixed inputs. These cover normalising numbers to the
 * 00-prefixed form from the calling code or country stored in PreferencesManager, and detecting a
 * number's country, calling code and mobile or landline type. They also cover sorting timestamps
 * into today, yesterday or older, and formatting initials and remaining time. Singletons are reset
 * first, so codes stored by other tests cannot change the results.
 */
package com.torvidor.freedialer.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torvidor.freedialer.TestSupport;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.data.enums.TimePeriod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The number, day and display rules of FreeDialerUtils. */
@RunWith(RobolectricTestRunner.class)
public class FreeDialerUtilsTest {

    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void insertCountryCodeGivesTheStoredMsisdnForm() {
        PreferencesManager preferences = PreferencesManager.getInstance(mContext);
        preferences.setUserInternationalCallingCode("+44");
        // Worked example: the leading + becomes 00 and the spaces are dropped, so "+44 7911
        // 123456" gives "00447911123456". A number that already starts with 00 is kept as it is.
        assertEquals("00447911123456", FreeDialerUtils.insertCountryCodeToPhoneNumber(mContext, "+44 7911 123456"));
        assertEquals("00306912345678", FreeDialerUtils.insertCountryCodeToPhoneNumber(mContext, "00306912345678"));
        // A local number loses its trunk 0 and gets the user's calling code.
        assertEquals("00447911123456", FreeDialerUtils.insertCountryCodeToPhoneNumber(mContext, "07911 123-456"));

        // Without a stored calling code, the user's country gives it.
        preferences.setUserInternationalCallingCode("");
        // With the stored calling code empty, GR supplies 30: "6912345678" has no trunk 0 to drop
        // and becomes "0030" followed by the number.
        preferences.setUserCoutryCode("GR");
        assertEquals("00306912345678", FreeDialerUtils.insertCountryCodeToPhoneNumber(mContext, "6912345678"));
    }

    @Test
    public void countryCallingCodeAndTypeComeFromTheNumber() {
        PhoneNumber greekMobile = detect("00306912345678");
        assertEquals("GR", greekMobile.getCountryCode());
        assertEquals("30", greekMobile.getCallingCode());
        assertEquals("mobile", greekMobile.getDescription());
        // Detection leaves the formatted number unchanged and fills in the other fields.
        assertEquals("00306912345678", greekMobile.getFormattedNumber());

        // The same 30 prefix with a different national number is told apart as landline.
        assertEquals("landline", detect("00302101234567").getDescription());

        // Numbers that may be either (all US numbers) are priced as mobile.
        PhoneNumber us = detect("0012015550123");
        assertEquals("US", us.getCountryCode());
        assertEquals("1", us.getCallingCode());
        assertEquals("mobile", us.getDescription());
    }

    @Test
    public void callTimePeriodFollowsCalendarDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Midnight today in the default time zone. The day before is reached by stepping the
        // calendar back one day, not by subtracting 24 hours, which keeps it at midnight across a
        // daylight-saving change.
        long startOfToday = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        long startOfYesterday = calendar.getTimeInMillis();

        // Boundaries are inclusive at each midnight. startOfToday is TODAY, while one millisecond
        // earlier is already YESTERDAY. startOfYesterday is YESTERDAY, while one millisecond
        // before it is OLDER.
        assertEquals(TimePeriod.TODAY, FreeDialerUtils.getCallTimePeriod(startOfToday));
        assertEquals(TimePeriod.YESTERDAY, FreeDialerUtils.getCallTimePeriod(startOfToday - 1));
        assertEquals(TimePeriod.YESTERDAY, FreeDialerUtils.getCallTimePeriod(startOfYesterday));
        assertEquals(TimePeriod.OLDER, FreeDialerUtils.getCallTimePeriod(startOfYesterday - 1));
    }

    @Test
    public void initialsAndRemainingTimeAsTheRowsShowThem() {
        // Only the first and last words count, and they are upper-cased: "john Ronald Doe" gives J
        // from john and D from Doe, skipping Ronald.
        assertEquals("JD", FreeDialerUtils.getContactInitials("john Ronald Doe"));
        // No letters, no initials: the row shows its placeholder instead.
        assertEquals("", FreeDialerUtils.getContactInitials(null));
        assertEquals("", FreeDialerUtils.getContactInitials("+30 691 234"));

        // Milliseconds are truncated to whole seconds and shown as minutes:seconds. 599987 ms is
        // 599 s, so "09:59". 4500000 ms is 4500 s, which is 75 minutes and is not carried into
        // hours.
        assertEquals("09:59", FreeDialerUtils.convertMillisecondsToString(599_987));
        assertEquals("75:00", FreeDialerUtils.convertMillisecondsToString(4_500_000));
    }

    private PhoneNumber detect(String number) {
        // Only the formatted number is set; the helper returns the PhoneNumber with country,
        // calling code and description filled in.
        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.setFormattedNumber(number);
        return FreeDialerUtils.getCountryCodeAndTypeFromPhoneNumber(mContext, phoneNumber);
    }
}
