package com.torvidor.freedialer.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.torvidor.freedialer.data.Contact;
import com.torvidor.freedialer.data.PhoneNumber;
import com.torvidor.freedialer.data.enums.TimePeriod;
import com.torvidor.freedialer.registration.util.RegistrationUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Number, date and display helpers shared by the dialer screens.
 */
public class FreeDialerUtils {

    /**
     * Avatar background colours; an id always maps to the same one.
     */
    private static final int[] AVATAR_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D,
            0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE};

    /**
     * Gives the number in the stored-MSISDN form "00" + calling code + national number, without
     * spaces or other separators. "+30..." becomes "0030...", "00..." stays, and a local number
     * gets the user's calling code in place of its trunk 0.
     */
    public static String insertCountryCodeToPhoneNumber(Context context, String number) {
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+")) {
            return "00" + digits.substring(1);
        }
        if (digits.startsWith("00")) {
            return digits;
        }
        if (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return "00" + getUserCallingCode(context) + digits;
    }

    private static String getUserCallingCode(Context context) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        String callingCode = preferencesManager.getUserInternationalCallingCode();
        if (callingCode.isEmpty()) {
            callingCode = RegistrationUtils.getCountryCallingCode(context, preferencesManager.getUserCountryCode());
        }
        // Registration stores the calling code with a leading "+".
        return callingCode.replace("+", "");
    }

    /**
     * Fills in the ISO country (e.g. "GR"), the calling code ("30") and the description
     * ("mobile" or "landline") of a number in international form. The formatted number is left as
     * it is; a number that cannot be parsed is returned unchanged.
     */
    public static PhoneNumber getCountryCodeAndTypeFromPhoneNumber(Context context, PhoneNumber phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String number = phoneNumber.getFormattedNumber();
        if (number != null && number.startsWith("00")) {
            number = "+" + number.substring(2);
        }
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, null);
            phoneNumber.setCountryCode(phoneUtil.getRegionCodeForNumber(parsed));
            phoneNumber.setCallingCode(String.valueOf(parsed.getCountryCode()));
            PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(parsed);
            boolean mobile = type == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
            phoneNumber.setDescription(mobile ? "mobile" : "landline");
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return phoneNumber;
    }

    /**
     * Label of a contacts phone type (ContactsContract.CommonDataKinds.Phone.TYPE_*), e.g. "Mobile";
     * "" for TYPE_CUSTOM (0), which the call log gives numbers that are not in the contacts.
     */
    public static String getPhoneType(Context context, int numberType) {
        if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
            return "";
        }
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), numberType, "")
                .toString();
    }

    /**
     * TODAY or YESTERDAY when the time falls on that calendar day, else OLDER.
     */
    public static TimePeriod getCallTimePeriod(long timestamp) {
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        if (timestamp >= startOfDay.getTimeInMillis()) {
            return TimePeriod.TODAY;
        }
        startOfDay.add(Calendar.DAY_OF_YEAR, -1);
        if (timestamp >= startOfDay.getTimeInMillis()) {
            return TimePeriod.YESTERDAY;
        }
        return TimePeriod.OLDER;
    }

    /**
     * Display date of a call: the time for today's calls, else day, month and time.
     */
    public static String getTimestampChatHistory(long timestamp) {
        String pattern = getCallTimePeriod(timestamp) == TimePeriod.TODAY ? "HH:mm" : "d MMM, HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    public static int getColorForId(int id) {
        return AVATAR_COLORS[Math.abs(id % AVATAR_COLORS.length)];
    }

    /**
     * Initials of the first and last word that start with a letter, upper-cased, e.g. "JD" for
     * "John Doe". Gives "" (never null) for a null name or one without letters, like a number.
     */
    public static String getContactInitials(String displayName) {
        StringBuilder initials = new StringBuilder();
        if (displayName != null) {
            String last = null;
            for (String word : displayName.trim().split("\\s+")) {
                if (!word.isEmpty() && Character.isLetter(word.charAt(0))) {
                    if (initials.length() == 0) {
                        initials.append(word.charAt(0));
                    } else {
                        last = word;
                    }
                }
            }
            if (last != null) {
                initials.append(last.charAt(0));
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * A contact for a number that is not in the contacts: id "-1", the number as its name, and the
     * number in stored-MSISDN form, with country and type, as its selected number.
     */
    public static Contact generateNewContact(Context context, String number) {
        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.setOriginalNumber(number);
        phoneNumber.setFormattedNumber(insertCountryCodeToPhoneNumber(context, number));
        phoneNumber = getCountryCodeAndTypeFromPhoneNumber(context, phoneNumber);

        Contact contact = new Contact();
        contact.setId("-1");
        contact.setDisplayName(number);
        contact.setPhoneNumberInfo(phoneNumber);
        contact.getPhoneNumberList().add(phoneNumber);
        return contact;
    }

    public static boolean checkIfAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whole minutes and seconds, "mm:ss"; minutes go past 59 ("75:00").
     */
    public static String convertMillisecondsToString(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Same as RegistrationUtils.getFormattedMsisdnZeros: "00" + calling code + national number of
     * a number typed in the given country; throws for a number that is not possible there.
     */
    public static String GetFormattedMsisdnZeros(String countryCode, String number) throws Exception {
        return RegistrationUtils.getFormattedMsisdnZeros(countryCode, number);
    }
}
