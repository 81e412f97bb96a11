/*
 * Keeps app-wide settings as a static key-value store backed by one private SharedPreferences file
 * named after the app's package. load must run before any other accessor, because every getter and
 * setter goes through the shared sSp field. Each accessor maps to one key, the toString of a
 * BASE_CFG constant. Setters queue their write with apply, and getters return a fixed default when
 * the key is missing. A few methods derive values instead of passing them through: notify-way
 * labels, tone lookups through two parallel arrays, night mode stored as a colorful-mode code, and
 * generated backup codes.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.velsadex.slib.R;

import java.security.SecureRandom;

/**
 * Every member is static, so all callers share the state held in sSp rather than state kept per
 * instance.
 */
public abstract class SConfigsBase {

    /**
     * When false, log returns without writing anything, so the log call inside newBackupCode costs
     * only the string concatenation.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "SConfigsBase";

    /**
     * Default for isNotificationWindowOn while its key has never been written. It is read on every
     * call, so changing it changes the answer for an unset key, but not once a value has been
     * stored.
     */
    public static boolean sDefNotificationWindowOn = true;

    /**
     * Stays null until load runs. Any getter or setter called before that throws
     * NullPointerException when it dereferences sSp.
     */
    protected static SharedPreferences sSp = null;
    /**
     * Each constant's name, through toString, is the literal preference key. Renaming a constant
     * changes its key, and values stored under the old name are no longer found. Reordering
     * constants is harmless because ordinals are never used.
     */
    private enum BASE_CFG {
        INITIATE_TIME,
        DEVICE_ID,

        LAST_SHOW_AD_TIME,
        ALREADY_SCORED,
        SCORE_CHECK_COUNT,
        GUIDE_STEP_ID,
        NOTIFICATION_ON,
        NOTIFY_WAYS,
        TONE,
        SHOW_NOTIFICATION_PERMISSION_QUES,
        COLORFUL_MODE,
        PASSWORD_PROTECTION,
        PASSWORD,
        SYNCHRONIZATION,
        FOREGROUND_NOTIFY_ENABLE,
        FONT_SIZE,

        USER_ACC_ID,
        USER_ACC_TOKEN,
        USER_ACC_SI_TYPE,
        USER_ACC_SI_ID,
        USER_ACC_SI_TOKEN,
        USER_ACC_SI_NAME,
        USER_ACC_SI_GENDER,
        USER_ACC_SI_AVATAR,
        USER_ACC_UNAME,
        USER_ACC_EMAIL,
        USER_ACC_PHONE,
        USER_ACC_GENDER,
        USER_ACC_BIRTHDAY,
        USER_ACC_SIGNATURE,
        USER_ACC_AVATAR,
        USER_ACC_SCODE,

        SERVER_FLAGS,
        LAST_QUERY_STAT_TIME,
        PARAMS_LAST_SYNC_TIMESTAMP,
        PARAMS_LAST_SYNC_VERSION,
        DISCOVERY_LAST_TIMESTAMP,
        NOTIFICATION_WINDOW_ON,
        LAST_ASK_AD_PERMISSION_DEPOCH,
        LAST_ASK_SET_PERMISSION_DEPOCH,
        WELCOME_POLICY_DLG_SHOWN,
        PRIVACY_POLICY_TIMESTAMP,
        TOADY_MY_BG_URI,
        TODAY_MY_BG_CLIP,
        IN_TODAY_MODE,
        FAQ_CHECK_TIMESTAMP,
        AUTH_WORK_CHECK_TIMESTAMP,
        COPY_PICS,
        LAST_BACKUP_CODE,
        LAST_SHOW_QRCODE_DEPOCH,
        LAST_SHOW_SPLASH_TIME,
        LAST_CHECKED_PROMOTION_ID,
        LAST_SHOW_PMT_DLG_DEPOCH,
        LIGHTING_ON
    }

    /**
     * Only the first call opens the file. Later calls, even with a different Context, keep the
     * existing instance. The file name is the package name and the mode is MODE_PRIVATE.
     */
    public static void load(@NonNull Context context) {
        if(null == sSp)
            sSp = context.getSharedPreferences(context.getApplicationInfo().packageName,
                    Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a get right
     * after this call already sees the new value.
     */
    public static void setInitiateTime(int initiateTime) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.INITIATE_TIME.toString(), initiateTime);
        editor.apply();
    }

    /**
     * Returns 0 when nothing has been stored, so callers cannot tell an unset value from a stored
     * 0.
     */
    public static int getInitiateTime() {
        return sSp.getInt(BASE_CFG.INITIATE_TIME.toString(), 0);
    }

    public static void setDeviceId(int deviceId) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.DEVICE_ID.toString(), deviceId);
        editor.apply();
    }

    public static int getDeviceId() {
        return sSp.getInt(BASE_CFG.DEVICE_ID.toString(), 0);
    }

    public static void setLastShowAdTime(int lastShowAdTime) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_AD_TIME.toString(), lastShowAdTime);
        editor.apply();
    }

    public static int getLastShowAdTime() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_AD_TIME.toString(), 0);
    }

    public static void setAlreadyScored(boolean alreadyScored) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.ALREADY_SCORED.toString(), alreadyScored);
        editor.apply();
    }

    /**
     * False until setAlreadyScored(true) is called.
     */
    public static boolean isAlreadyScored() {
        return sSp.getBoolean(BASE_CFG.ALREADY_SCORED.toString(), false);
    }

    public static void setScoreCheckCount(int scoreCheckCount) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.SCORE_CHECK_COUNT.toString(), scoreCheckCount);
        editor.apply();
    }

    /**
     * Starts at 0. Callers that count must read, add and write back themselves, because nothing
     * here increments it.
     */
    public static int getScoreCheckCount() {
        return sSp.getInt(BASE_CFG.SCORE_CHECK_COUNT.toString(), 0);
    }

    public static void setGuideStepId(int guideStepId) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.GUIDE_STEP_ID.toString(), guideStepId);
        editor.apply();
    }

    public static int getGuideStepId() {
        return sSp.getInt(BASE_CFG.GUIDE_STEP_ID.toString(), 0);
    }

    public static void setNotificationOn(boolean notificationOn) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.NOTIFICATION_ON.toString(), notificationOn);
        editor.apply();
    }

    /**
     * Defaults to true, so notifications count as on until they are explicitly turned off.
     */
    public static boolean isNotificationOn() {
        return sSp.getBoolean(BASE_CFG.NOTIFICATION_ON.toString(), true);
    }

    /**
     * Codes for how a notification alerts. NOTIFY_VIB_SOUND (3) doubles as the default in
     * getNotifyWays.
     */
    public static final int NOTIFY_SILENCE = 0;
    public static final int NOTIFY_VIB = 1;
    public static final int NOTIFY_SOUND = 2;
    public static final int NOTIFY_VIB_SOUND = 3;

    /**
     * Maps a notify-way code to a string resource id. Any code outside 0..3, for example 7 or -1,
     * falls through to the default branch and gets the same vib-and-sound label as code 3.
     */
    @StringRes public static int getNotifyWayName(int notifyWay) {
        switch (notifyWay) {
            case NOTIFY_SILENCE: return R.string.slib_notification_silence;
            case NOTIFY_VIB: return R.string.slib_notification_vib;
            case NOTIFY_SOUND: return R.string.slib_notification_sound;
            case NOTIFY_VIB_SOUND: return R.string.slib_notification_vib_and_sound;
            default: return R.string.slib_notification_vib_and_sound;
        }
    }

    /**
     * setNotifyWays stores whatever int it is given, so this can return values outside 0..3.
     * getNotifyWayName tolerates such values.
     */
    public static int getNotifyWays() {
        return sSp.getInt(BASE_CFG.NOTIFY_WAYS.toString(), NOTIFY_VIB_SOUND);
    }

    public static void setNotifyWays(int notifyWays) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.NOTIFY_WAYS.toString(), notifyWays);
        editor.apply();
    }

    /**
     * Parallel to TONE_NAME: the same index selects an id here and its label there. Both hold five
     * entries, and they must stay the same length because getToneName bounds-checks with
     * TONE_ID.length but reads TONE_NAME.
     */
    private static final int[] TONE_ID = {
            2,
            0,
            1,
            3,
            -1
    };

    /**
     * String resources for the tones, in the same order as TONE_ID.
     */
    private static final int[] TONE_NAME = {
            R.string.slib_tone_klik,
            R.string.slib_tone_guru,
            R.string.slib_tone_ding,
            R.string.slib_tone_fresh,
            R.string.slib_system
    };

    /**
     * Returns the stored array index, not a tone id. The default 0 selects TONE_ID[0], which is 2,
     * and the first name in TONE_NAME.
     */
    public static int getTone() {
        return sSp.getInt(BASE_CFG.TONE.toString(), 0);
    }

    public static void setTone(int tone) {
        // Rejects any index outside 0..4 before anything is written. A tone stored through this
        // method is therefore always a valid array index.
        if(tone < 0 || tone >= TONE_ID.length) {
            throw new IllegalArgumentException("Illegal tone value! (" + tone + ")");
        }
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.TONE.toString(), tone);
        editor.apply();
    }

    public static int getToneId(int idx) {
        // Out-of-range indexes fall back to 0 instead of throwing. For example, getToneId(9)
        // returns TONE_ID[0], which is 2.
        if(idx < 0 || idx >= TONE_ID.length) idx = 0;
        return TONE_ID[idx];
    }

    @StringRes public static int getToneName(int idx) {
        // Uses the same fallback as getToneId, so an invalid index yields the first name, matching
        // the id that getToneId returns.
        if(idx < 0 || idx >= TONE_ID.length) idx = 0;
        return TONE_NAME[idx];
    }

    /**
     * Returns the internal array itself, not a copy. Writing into it changes the ids that every
     * later getToneId call returns.
     */
    public static int[] getToneIdArray() {
        return TONE_ID;
    }

    public static void setShowNotificationPermissionQuestion(boolean showNotificationPermQ) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.SHOW_NOTIFICATION_PERMISSION_QUES.toString(), showNotificationPermQ);
        editor.apply();
    }

    /**
     * Defaults to true, so the question counts as pending until it is set to false.
     */
    public static boolean needShowNotificationPermissionQuestion() {
        return sSp.getBoolean(BASE_CFG.SHOW_NOTIFICATION_PERMISSION_QUES.toString(), true);
    }

    public static final int COLORFUL_MODE_NORMAL = 0;
    public static final int COLORFUL_MODE_NIGHT = 1;

    /**
     * Only COLORFUL_MODE_NIGHT counts as night. Any other stored value, including codes above 1
     * written through setColorfulMode, reads as not night.
     */
    public static boolean isNightMode() {
        return getColorfulMode() == COLORFUL_MODE_NIGHT;
    }

    /**
     * Writes through the same key as setColorfulMode, so isNightMode and getColorfulMode always
     * agree.
     */
    public static void setNightMode(boolean isNight) {
        setColorfulMode(isNight ? COLORFUL_MODE_NIGHT : COLORFUL_MODE_NORMAL);
    }

    public static int getColorfulMode() {
        return sSp.getInt(BASE_CFG.COLORFUL_MODE.toString(), COLORFUL_MODE_NORMAL);
    }

    /**
     * Stores any int unchecked. Values other than 0 and 1 are kept, and isNightMode reports them
     * as not night.
     */
    public static void setColorfulMode(int sColorfulMode) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.COLORFUL_MODE.toString(), sColorfulMode);
        editor.apply();
    }

    /**
     * The flag is applied first, then the password may be cleared in a second, separate edit. The
     * password is emptied only when protection is turned off and clear is true. Turning protection
     * off with clear false keeps the old password, so re-enabling restores it.
     */
    public static void setPasswordProtection(boolean passwordProtection, boolean clear) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.PASSWORD_PROTECTION.toString(), passwordProtection);
        editor.apply();
        if(!passwordProtection && clear)
            setPassword("");
    }

    public static boolean needPasswordProtection() {
        return sSp.getBoolean(BASE_CFG.PASSWORD_PROTECTION.toString(), false);
    }

    /**
     * Length limits published for callers. setPassword does not check them, so any string,
     * including an empty one, is stored.
     */
    public static final int PASSWORD_LEN_MIN = 1;
    public static final int PASSWORD_LEN_MAX = 6;

    public static void setPassword(String passwd) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PASSWORD.toString(), passwd);
        editor.apply();
    }

    /**
     * Returns an empty string both when no password was ever set and after
     * setPasswordProtection(false, true) has cleared it.
     */
    public static String getPassword() {
        return sSp.getString(BASE_CFG.PASSWORD.toString(), "");
    }

    /**
     * Sync modes. The getter falls back to SYNCHRONIZATION_OFF when unset, and the setter accepts
     * any int.
     */
    public static final int SYNCHRONIZATION_OFF = 0;
    public static final int SYNCHRONIZATION_ON_WIFI_ONLY = 1;
    public static final int SYNCHRONIZATION_ON_WIFI_DATA = 2;

    public static int getSynchronization() {
        return sSp.getInt(BASE_CFG.SYNCHRONIZATION.toString(), SYNCHRONIZATION_OFF);
    }

    public static void setSynchronization(int sync) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.SYNCHRONIZATION.toString(), sync);
        editor.apply();
    }

    /**
     * Its getter is isLightingOn further down, which defaults to false.
     */
    public static void setLightingOn(boolean sLightingOn) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.LIGHTING_ON.toString(), sLightingOn);
        editor.apply();
    }

    public static void setForegroundNotifyEnabled(boolean sForegroundNotifyEnabled) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.FOREGROUND_NOTIFY_ENABLE.toString(), sForegroundNotifyEnabled);
        editor.apply();
    }

    /**
     * Font size codes. NORMAL is the default, and setFontSize does not clamp to the 0..3 range.
     */
    public static final int FONT_SIZE_SMALL = 0;
    public static final int FONT_SIZE_NORMAL = 1;
    public static final int FONT_SIZE_LARGE = 2;
    public static final int FONT_SIZE_MAX = 3;

    public static int getFontSize() {
        return sSp.getInt(BASE_CFG.FONT_SIZE.toString(), FONT_SIZE_NORMAL);
    }

    public static void setFontSize(int size) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.FONT_SIZE.toString(), size);
        editor.apply();
    }

    /**
     * False until setForegroundNotifyEnabled(true) is called.
     */
    public static boolean isForegroundNotifyEnabled() {
        return sSp.getBoolean(BASE_CFG.FOREGROUND_NOTIFY_ENABLE.toString(), false);
    }

    public static boolean isLightingOn() {
        return sSp.getBoolean(BASE_CFG.LIGHTING_ON.toString(), false);
    }

    /**
     * Account accessors have package access, so only classes in com.velsadex.slib.info can read or
     * change these keys. The id is a long with default 0.
     */
    static long getUserAccId() {
        return sSp.getLong(BASE_CFG.USER_ACC_ID.toString(), 0);
    }

    static void setUserAccId(long accId) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(BASE_CFG.USER_ACC_ID.toString(), accId);
        editor.apply();
    }

    /**
     * Every string account field defaults to an empty string when unset, so an empty result also
     * covers "never stored".
     */
    static String getUserAccToken() {
        return sSp.getString(BASE_CFG.USER_ACC_TOKEN.toString(), "");
    }

    static void setUserAccToken(String token) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_TOKEN.toString(), token);
        editor.apply();
    }

    static String getUserAccSiType() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_TYPE.toString(), "");
    }

    static void setUserAccSiType(String sType) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_TYPE.toString(), sType);
        editor.apply();
    }

    static String getUserAccSiId() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_ID.toString(), "");
    }

    static void setUserAccSiId(String id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_ID.toString(), id);
        editor.apply();
    }

    static String getUserAccSiToken() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_TOKEN.toString(), "");
    }

    static void setUserAccSiToken(String token) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_TOKEN.toString(), token);
        editor.apply();
    }

    static String getUserAccSiName() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_NAME.toString(), "");
    }

    static void setUserAccSiName(String name) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_NAME.toString(), name);
        editor.apply();
    }

    /**
     * Integer account fields, such as this gender code and the birthday below, default to 0. This
     * class defines no meaning for their values.
     */
    static int getUserAccSiGender() {
        return sSp.getInt(BASE_CFG.USER_ACC_SI_GENDER.toString(), 0);
    }

    static void setUserAccSiGender(int sGender) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.USER_ACC_SI_GENDER.toString(), sGender);
        editor.apply();
    }

    static String getUserAccSiAvatar() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_AVATAR.toString(), "");
    }

    static void setUserAccSiAvatar(String siAvatar) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_AVATAR.toString(), siAvatar);
        editor.apply();
    }

    static String getUserAccUname() {
        return sSp.getString(BASE_CFG.USER_ACC_UNAME.toString(), "");
    }

    static void setUserAccUname(String uname) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_UNAME.toString(), uname);
        editor.apply();
    }

    static String getUserAccEmail() {
        return sSp.getString(BASE_CFG.USER_ACC_EMAIL.toString(), "");
    }

    static void setUserAccEmail(String email) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_EMAIL.toString(), email);
        editor.apply();
    }

    static String getUserAccPhone() {
        return sSp.getString(BASE_CFG.USER_ACC_PHONE.toString(), "");
    }

    static void setUserAccPhone(String phone) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_PHONE.toString(), phone);
        editor.apply();
    }

    static int getUserAccGender() {
        return sSp.getInt(BASE_CFG.USER_ACC_GENDER.toString(), 0);
    }

    static void setUserAccGender(int sGender) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.USER_ACC_GENDER.toString(), sGender);
        editor.apply();
    }

    /**
     * The birthday is held in a single int. No encoding is imposed here, so readers and writers
     * must use the same format.
     */
    static int getUserAccBirthday() {
        return sSp.getInt(BASE_CFG.USER_ACC_BIRTHDAY.toString(), 0);
    }

    static void setUserAccBirthday(int sBirthday) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.USER_ACC_BIRTHDAY.toString(), sBirthday);
        editor.apply();
    }

    static String getUserAccSignature() {
        return sSp.getString(BASE_CFG.USER_ACC_SIGNATURE.toString(), "");
    }

    static void setUserAccSignature(String signature) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SIGNATURE.toString(), signature);
        editor.apply();
    }

    static String getUserAccAvatar() {
        return sSp.getString(BASE_CFG.USER_ACC_AVATAR.toString(), "");
    }

    static void setUserAccAvatar(String sAvatar) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_AVATAR.toString(), sAvatar);
        editor.apply();
    }

    static String getUserAccScode() {
        return sSp.getString(BASE_CFG.USER_ACC_SCODE.toString(), "");
    }

    static void setUserAccScode(String sScode) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SCODE.toString(), sScode);
        editor.apply();
    }

    /**
     * All server flags are kept in one string, stored and returned exactly as given, with no
     * parsing here.
     */
    public static String getServerFlags() {
        return sSp.getString(BASE_CFG.SERVER_FLAGS.toString(), "");
    }

    public static void setServerFlags(String flags) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.SERVER_FLAGS.toString(), flags);
        editor.apply();
    }

    /**
     * Times and timestamps in this group are stored as int and read back as 0 when unset.
     */
    public static int getLastQueryStatTime() {
        return sSp.getInt(BASE_CFG.LAST_QUERY_STAT_TIME.toString(), 0);
    }

    public static void setLastQueryStatTime(int lastQueryStatTime) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_QUERY_STAT_TIME.toString(), lastQueryStatTime);
        editor.apply();
    }

    public static int getParamsLastSyncTimestamp() {
        return sSp.getInt(BASE_CFG.PARAMS_LAST_SYNC_TIMESTAMP.toString(), 0);
    }

    public static void setParamsLastSyncTimestamp(int paramsLastSyncTimestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.PARAMS_LAST_SYNC_TIMESTAMP.toString(), paramsLastSyncTimestamp);
        editor.apply();
    }

    /**
     * Defaults to an empty string when no sync version has been stored.
     */
    public static String getParamsLastSyncVersion() {
        return sSp.getString(BASE_CFG.PARAMS_LAST_SYNC_VERSION.toString(), "");
    }

    public static void setParamsLastSyncVersion(String paramsLastSyncVersion) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PARAMS_LAST_SYNC_VERSION.toString(), paramsLastSyncVersion);
        editor.apply();
    }

    public static int getDiscoveryLastTimestamp() {
        return sSp.getInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP.toString(), 0);
    }

    public static void setDiscoveryLastTimestamp(int ts) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP.toString(), ts);
        editor.apply();
    }

    /**
     * Falls back to sDefNotificationWindowOn, read at call time, only while the key has never been
     * written.
     */
    public static boolean isNotificationWindowOn() {
        return sSp.getBoolean(BASE_CFG.NOTIFICATION_WINDOW_ON.toString(),
                sDefNotificationWindowOn);
    }

    public static void setNotificationWindowOn(boolean notificationWindowOn) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.NOTIFICATION_WINDOW_ON.toString(),
                notificationWindowOn);
        editor.apply();
    }

    /**
     * The "depoch" values in this class are stored as int and default to 0.
     */
    public static int getLastAskAdPermissionsDepoch() {
        return sSp.getInt(BASE_CFG.LAST_ASK_AD_PERMISSION_DEPOCH.toString(), 0);
    }

    public static void setLastAskAdPermissionsDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_ASK_AD_PERMISSION_DEPOCH.toString(),
                depoch);
        editor.apply();
    }

    public static int getLastAskSetPermissionsDepoch() {
        return sSp.getInt(BASE_CFG.LAST_ASK_SET_PERMISSION_DEPOCH.toString(), 0);
    }

    public static void setLastAskSetPermissionsDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_ASK_SET_PERMISSION_DEPOCH.toString(),
                depoch);
        editor.apply();
    }

    public static boolean isWelcomePolicyDlgShown() {
        return sSp.getBoolean(BASE_CFG.WELCOME_POLICY_DLG_SHOWN.toString(), false);
    }

    public static void setWelcomePolicyDlgShown(boolean welcomePolicyDlgShown) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.WELCOME_POLICY_DLG_SHOWN.toString(),
                welcomePolicyDlgShown);
        editor.apply();
    }

    public static int getPrivacyPolicyTimestamp() {
        return sSp.getInt(BASE_CFG.PRIVACY_POLICY_TIMESTAMP.toString(), 0);
    }

    public static void setPrivacyPolicyTimestamp(int privacyPolicyTimestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.PRIVACY_POLICY_TIMESTAMP.toString(), privacyPolicyTimestamp);
        editor.apply();
    }

    /**
     * The key string is TOADY_MY_BG_URI, exactly as the constant is spelled. Changing the spelling
     * would change the key and lose stored values.
     */
    public static String getTodayMyBgUri() {
        return sSp.getString(BASE_CFG.TOADY_MY_BG_URI.toString(), "");
    }

    public static void setTodayMyBgUri(String todayBgUri) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.TOADY_MY_BG_URI.toString(), todayBgUri);
        editor.apply();
    }

    /**
     * The clip value is an opaque string that defaults to empty. Its format is set by whoever
     * writes it.
     */
    public static String getTodayMyBgClip() {
        return sSp.getString(BASE_CFG.TODAY_MY_BG_CLIP.toString(), "");
    }

    public static void setTodayMyBgClip(String todayBgClip) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.TODAY_MY_BG_CLIP.toString(), todayBgClip);
        editor.apply();
    }

    /**
     * Defaults to true, so the today mode counts as active until it is explicitly set to false.
     */
    public static boolean isInTodayMode() {
        return sSp.getBoolean(BASE_CFG.IN_TODAY_MODE.toString(), true);
    }

    public static void setInTodayMode(boolean sInTodayMode) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.IN_TODAY_MODE.toString(), sInTodayMode);
        editor.apply();
    }

    public static int getFaqCheckTimestamp() {
        return sSp.getInt(BASE_CFG.FAQ_CHECK_TIMESTAMP.toString(), 0);
    }

    public static void setFaqCheckTimestamp(int faqCheckTimestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.FAQ_CHECK_TIMESTAMP.toString(), faqCheckTimestamp);
        editor.apply();
    }

    public static int getAuthWorkCheckTimestamp() {
        return sSp.getInt(BASE_CFG.AUTH_WORK_CHECK_TIMESTAMP.toString(), 0);
    }

    public static void setAuthWorkCheckTimestamp(int authWorkCheckTimestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.AUTH_WORK_CHECK_TIMESTAMP.toString(), authWorkCheckTimestamp);
        editor.apply();
    }

    /**
     * Defaults to true until setCopyPics(false) is stored.
     */
    public static boolean needCopyPics() {
        return sSp.getBoolean(BASE_CFG.COPY_PICS.toString(), true);
    }

    public static void setCopyPics(boolean copyPics) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.COPY_PICS.toString(), copyPics);
        editor.apply();
    }

    public static String getLastBackupCode() {
        return sSp.getString(BASE_CFG.LAST_BACKUP_CODE.toString(), "");
    }

    public static void setLastBackupCode(String code) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.LAST_BACKUP_CODE.toString(), code);
        editor.apply();
    }

    /**
     * Builds a code from four random numbers, each in 1000..9998 because nextInt(8999) yields
     * 0..8998 and 1000 is added. Every part is therefore exactly four digits, and the code is
     * always 16 digits. For example, draws of 0, 8998, 3321 and 17 give "1000999843211017". The
     * code is saved before it is returned, so getLastBackupCode returns it afterwards.
     */
    public static String newBackupCode() {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // Exactly four rounds, each appending four digits.
        for(int i = 0; i < 4; i++) {
            log("i " + i);
            sb.append(r.nextInt(8999) + 1000);
        }
        String s = sb.toString();
        setLastBackupCode(s);
        return s;
    }

    /**
     * Defaults to 0 when no QR code display day has been recorded.
     */
    public static int getShowQrCodeDepoch() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_QRCODE_DEPOCH.toString(), 0);
    }

    public static void setShowQrCodeDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_QRCODE_DEPOCH.toString(), depoch);
        editor.apply();
    }

    public static void setLastShowSplashTime(int lastShowSplashTime) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_SPLASH_TIME.toString(), lastShowSplashTime);
        editor.apply();
    }

    public static int getLastShowSplashTime() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_SPLASH_TIME.toString(), 0);
    }

    /**
     * Defaults to 0 when no promotion id has been stored.
     */
    public static int getLastCheckedPromotionId() {
        return sSp.getInt(BASE_CFG.LAST_CHECKED_PROMOTION_ID.toString(), 0);
    }

    public static void setLastCheckedPromotionId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_CHECKED_PROMOTION_ID.toString(), id);
        editor.apply();
    }

    /**
     * Defaults to 0 when unset.
     */
    public static int getLastShowPmtDlgDepoch() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_PMT_DLG_DEPOCH.toString(), 0);
    }

    public static void setLastShowPmtDlgDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_PMT_DLG_DEPOCH.toString(), depoch);
        editor.apply();
    }

    /**
     * Writes at debug level under TAG with a "Lib --- " prefix, but only when DEBUG is true.
     */
    private static void log(String msg) {
        if(DEBUG) {
            Log.d(TAG, "Lib --- " + msg);
        }
    }
}
