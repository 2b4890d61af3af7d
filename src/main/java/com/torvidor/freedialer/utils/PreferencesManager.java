/*
 * Wraps one private SharedPreferences file as typed getters and setters for registration state,
 * user profile, auth token, caller choice and notification flags. A single instance is created
 * lazily by getInstance from the first Context passed in; later calls return that instance and
 * ignore their argument. Each setter writes one key through apply(), and each getter reads the
 * same key with a fixed default when nothing is stored. setAuthToken also hands the token to
 * RalteTiaConfig, so that copy follows the stored one only when the token is set through this
 * class.
 */
package com.torvidor.freedialer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvidor.freedialer.data.enums.CallHandler;
import raltetia.minimob.com.util.RalteTiaConfig;

public class PreferencesManager {

  /**
   * Names both the preference file opened in the constructor and the prefix of the registration
   * keys, so changing it moves every value to a new, empty file.
   */
  private static final String PREF_NAME = "com.torvidor.freedialer.PREF_NAME";
  /**
   * Registration keys append to PREF_NAME with no separator, giving for example
   * "com.torvidor.freedialer.PREF_NAMEregistration.KEY_USER_COUNTRY_CODE". Changing any key string
   * leaves values stored under the old key unreachable.
   */
  private static final String KEY_USER_COUNTRY_CODE =
          PREF_NAME + "registration.KEY_USER_COUNTRY_CODE";
  private static final String KEY_USER_INTERNATIONAL_CALLING_CODE =
          PREF_NAME + "registration.KEY_USER_INTERNATIONAL_CALLING_CODE";
  /**
   * This key and FORCE_APPLICATION_UPDATE use a different prefix from the rest, but their values
   * still live in the same PREF_NAME file.
   */
  private static final String KEY_APP_VERSION = "app.mobile.freedialer.KEY_USER_APP_VERSION";

  private static final String REGISTRATION_CODE_VALIDATION_PENDING =
          PREF_NAME + "registration.REGISTRATION_CODE_VALIDATION_PENDING";

  /**
   * Key which indicates if registration via SMS failed.
   */
  private static final String REGISTRATION_SMS_FAILED =
          PREF_NAME + "registration.REGISTRATION_SMS_FAILED";

  /**
   * Key which indicates if registration via missed calls failed.
   */
  private static final String REGISTRATION_FLASHCALL_FAILED =
          PREF_NAME + "registration.REGISTRATION_FLASHCALL_FAILED";

  private static final String FORCE_USER_REGISTRATION =
          PREF_NAME + "registration.FORCE_USER_REGISTRATION";

  /**
   * Referrer information for tracking registration<br></br>
   */
  private static final String INSTALL_REFERRER =
          PREF_NAME + "registration.INSTALL_REFERRER";

  /**
   * Referrer information provided by CPA network<br></br>
   */
  private static final String CPA_REFERRER =
          PREF_NAME + "registration.CPA_REFERRER";

  /**
   * Key to check if device has single or multiple SIM cards<br></br>
   */
  private static final String SIM_CARD_ENABLED =
          PREF_NAME + "registration.SIM_CARD_ENABLED";

  /**
   * Key to check whether application performing registration via SMS or flashcall.<br></br>
   */
  private static final String FLASH_CALL_PENDING =
          PREF_NAME + "registration.FLASH_CALL_PENDING";

  /**
   * Keys from here on carry no registration prefix; like every key above, they are stored in the
   * PREF_NAME file.
   */
  private static final String USER_REGISTERED =
          "com.torvidor.freedialer.USER_REGISTERED";
  private static final String USER_NAME =
          "com.torvidor.freedialer.USER_NAME";
  private static final String USER_PHOTO_URI =
          "com.torvidor.freedialer.USER_PHOTO_URI";
  private static final String USER_MSISDN =
          "com.torvidor.freedialer.USER_MSISDN";
  private static final String USER_DEVICE_ID =
          "com.torvidor.freedialer.USER_DEVICE_ID";
  private static final String USER_CREDITS =
          "com.torvidor.freedialer.USER_CREDITS";
  private static final String AUTH_TOKEN =
          "com.torvidor.freedialer.AUTH_TOKEN";
  private static final String DAILY_REWARDS_NOTIFICATION_ENABLED =
          "com.torvidor.freedialer.DAILY_REWARDS_NOTIFICATION_ENABLED";
  private static final String DAILY_REWARDS_NOTIFICATION_SENT =
          "com.torvidor.freedialer.DAILY_REWARDS_NOTIFICATION_SENT";
  private static final String FREEDIALER_DEFAULT_CALLER =
          "com.torvidor.freedialer.FREEDIALER_DEFAULT_CALLER";
  private static final String SELECTED_DEFAULT_CALLER =
          "com.torvidor.freedialer.SELECTED_DEFAULT_CALLER";
  private static final String NOTIFICATIONS_ENABLED =
          "com.torvidor.freedialer.NOTIFICATIONS_ENABLED";
  private static final String FORCE_APPLICATION_UPDATE =
          "app.mobile.freedialer.FORCE_APPLICATION_UPDATE";

    private final SharedPreferences mPref;
    /**
     * Set once inside the synchronized getInstance and then kept for the life of the process.
     */
    private static PreferencesManager sInstance;
    /**
     * Context from the first getInstance call, kept here only so setAuthToken can pass it to
     * RalteTiaConfig.
     */
    private Context sContext;

  private PreferencesManager(Context context) {
    // MODE_PRIVATE makes the file readable only by this app.
    mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    this.sContext = context;
  }

  /**
   * Synchronized so that two threads racing on first use cannot build two instances; the context
   * argument matters only on that first call.
   */
  public static synchronized PreferencesManager getInstance(Context context) {
      if (sInstance == null) {
          sInstance = new PreferencesManager(context);
      }

      return sInstance;
  }

  public void setUserCoutryCode(String value) {
    // apply() updates the in-memory map at once and writes to disk in the background, so a
    // following get sees the new value even before it is saved.
    mPref.edit().putString(KEY_USER_COUNTRY_CODE, value).apply();
  }

  public String getUserCountryCode() {
    // An empty string means the value was never set, and callers cannot tell that apart from a
    // stored empty string.
    return mPref.getString(KEY_USER_COUNTRY_CODE, "");
  }

  public void setUserInternationalCallingCode(String value) {
    mPref.edit().putString(KEY_USER_INTERNATIONAL_CALLING_CODE, value).apply();
  }

  public String getUserInternationalCallingCode() {
    return mPref.getString(KEY_USER_INTERNATIONAL_CALLING_CODE, "");
  }

  public void setRegistrationCodeValidationPending(boolean value) {
    mPref.edit().putBoolean(REGISTRATION_CODE_VALIDATION_PENDING, value).apply();
  }

  public boolean isRegistrationCodeValidationPending() {
    return mPref.getBoolean(REGISTRATION_CODE_VALIDATION_PENDING, false);
  }

  public void setRegistrationSmsFailed(boolean value) {
      mPref.edit().putBoolean(REGISTRATION_SMS_FAILED, value).apply();
  }

  public boolean didRegistrationSmsFail() {
      return mPref.getBoolean(REGISTRATION_SMS_FAILED, false);
  }

  public void setRegistrationFlashcallFailed(boolean value) {
      mPref.edit().putBoolean(REGISTRATION_FLASHCALL_FAILED, value).apply();
  }

  public void setForceUserRegistration(boolean value) {
      mPref.edit().putBoolean(FORCE_USER_REGISTRATION, value).apply();
  }

  public void setInstallReferrer(String value) {
    mPref.edit().putString(INSTALL_REFERRER, value).apply();
  }

  public String getInstallReferrer() {
    return mPref.getString(INSTALL_REFERRER, "");
  }

  public void setCpaReferrer(String value) {
    mPref.edit().putString(CPA_REFERRER, value).apply();
  }

  public String getCpaReferrer() {
    return mPref.getString(CPA_REFERRER, "");
  }

  public boolean isSimCardEnabled() {
      // Defaults to true, unlike most flags here, so a device with nothing stored is treated as
      // having its SIM card enabled.
      return mPref.getBoolean(SIM_CARD_ENABLED, true);
  }

  public boolean isFlashCallPending() {
      return mPref.getBoolean(FLASH_CALL_PENDING, false);
  }

  public void setAppVersion(int value) {
    mPref.edit().putInt(KEY_APP_VERSION, value).apply();
  }

  public int getAppVersion() {
    // -1 marks that no version has been stored yet, as on a first launch.
    return mPref.getInt(KEY_APP_VERSION, -1);
  }

  public void setUserRegistered(boolean value) {
    mPref.edit().putBoolean(USER_REGISTERED, value).apply();
  }

  public boolean isUserRegistered() {
    return mPref.getBoolean(USER_REGISTERED, false);
  }

  public void setUserName(String value) {
    mPref.edit().putString(USER_NAME, value).apply();
  }

  public String getUserName() {
    return mPref.getString(USER_NAME, "");
  }

  public void setUserPhotoUri(String value) {
    mPref.edit().putString(USER_PHOTO_URI, value).apply();
  }

  public String getUserPhotoUri() {
    return mPref.getString(USER_PHOTO_URI, "");
  }

  public void setUserMsisdn(String value) {
    mPref.edit().putString(USER_MSISDN, value).apply();
  }

  public String getUserMsisdn() {
    return mPref.getString(USER_MSISDN, "");
  }

  public void setUserDeviceId(String value) {
    mPref.edit().putString(USER_DEVICE_ID, value).apply();
  }

  public String getUserDeviceId() {
    return mPref.getString(USER_DEVICE_ID, "");
  }

  public void setUserCredits(int value) {
    mPref.edit().putInt(USER_CREDITS, value).apply();
  }

  public int getUserCredits() {
    // Credits start at 0 until a value is stored.
    return mPref.getInt(USER_CREDITS, 0);
  }

  public void setAuthToken(String value) {
    mPref.edit().putString(AUTH_TOKEN, value).apply();
    // Runs after the preference write is queued, so if this call throws, the stored token has
    // already changed.
    RalteTiaConfig.getInstance(sContext).setAuthToken(value);
  }

  public String getAuthToken() {
    return mPref.getString(AUTH_TOKEN, "");
  }

  public void setDailyRewardsNotificationEnabled(boolean value) {
    mPref.edit().putBoolean(DAILY_REWARDS_NOTIFICATION_ENABLED, value).apply();
  }

  public boolean isDailyRewardsNotificationEnabled() {
    return mPref.getBoolean(DAILY_REWARDS_NOTIFICATION_ENABLED, false);
  }

  public boolean isFreeDialerDefaultCaller() {
    return mPref.getBoolean(FREEDIALER_DEFAULT_CALLER, false);
  }

  public void setFreedialerDefaultCaller(boolean value) {
    mPref.edit().putBoolean(FREEDIALER_DEFAULT_CALLER, value).apply();
  }

  public CallHandler getSelectedDefaultCaller() {
    // The stored value is an enum ordinal, so the default 0 maps to the first CallHandler constant
    // and a stored 2 maps to values()[2]. Reordering or inserting constants changes which handler
    // a saved index means, and an index outside the range of values() throws
    // ArrayIndexOutOfBoundsException.
    int callerIndex = mPref.getInt(SELECTED_DEFAULT_CALLER, 0);
    return CallHandler.values()[callerIndex];
  }

  public void setSelectedDefaultCaller(CallHandler caller) {
    // ordinal() is the inverse of the lookup in getSelectedDefaultCaller; a null caller throws
    // NullPointerException here before anything is written.
    int callerIndex = caller.ordinal();
    mPref.edit().putInt(SELECTED_DEFAULT_CALLER, callerIndex).apply();
  }

  public void setNotificationsEnabled(boolean value) {
    mPref.edit().putBoolean(NOTIFICATIONS_ENABLED, value).apply();
  }

  public boolean isNotificationEnabled() {
    // Defaults to true, so notifications count as enabled until the user turns them off.
    return mPref.getBoolean(NOTIFICATIONS_ENABLED, true);
  }

  public void setForceApplicationUpdate(boolean value) {
    mPref.edit().putBoolean(FORCE_APPLICATION_UPDATE, value).apply();
  }

}
