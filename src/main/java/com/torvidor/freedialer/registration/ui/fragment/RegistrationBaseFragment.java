package com.torvidor.freedialer.registration.ui.fragment;

import android.support.v4.app.Fragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Base of the registration screens that show the user's stored number.
 */
public class RegistrationBaseFragment extends Fragment {

    /**
     * Formats a stored MSISDN ("00" + calling code + national number) for display in international
     * form, e.g. "00306912345678" with "GR" gives "+30 691 234 5678". A number that does not parse
     * is returned as stored.
     */
    protected String getInternationalFormattedNumber(String msisdn, String countryCode) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(msisdn.replaceFirst("^00", "+"), countryCode);
            return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            return msisdn;
        }
    }
}
