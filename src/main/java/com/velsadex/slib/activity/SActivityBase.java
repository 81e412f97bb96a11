/*
 * Base activity that, on create, loads screen and config data, builds the HTTP client and runs a
 * throttled server check-in. On each resume it runs a chain of gates in order: splash, ad
 * controller setup, privacy dialog, ad check, runtime permissions, password screen and
 * notification permission. Any gate that takes over the screen returns early and leaves the later
 * steps undone. Activities started through this class's start methods carry a random per-process
 * token, both on the target intent and on this activity's own intent, so the next resume counts as
 * internal and skips splash, password and most ad checks. A privacy dialog re-enters onResume with
 * mInsideResume set so the chain continues after the user agrees.
 */
package com.velsadex.slib.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SWelcomeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SFindLocalPwdActivity;
import com.velsadex.slib.platform.SQAnalyse;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.strategy.SAdStrategy;
import com.velsadex.slib.strategy.SSplashStrategy;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class SActivityBase extends AppCompatActivity {
    private static final String TAG = "SActivityBase";
    static final boolean DEBUG = true;
    /**
     * Logs at info level only while DEBUG is true; DEBUG is a compile-time constant, so the check
     * costs nothing when it is off.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Created in onCreate from the app's API URL prefix, so it is null before then;
     * queryServerFlags and accountCheckIn both post through it.
     */
    public SHttpApi httpApi;

    public static final String START_BY_NOTIFICATION_CLICK = "START_BY_NOTIFICATION_CLICK";
    /**
     * Carries sInsiderToken; parseIntentExtra compares it on resume and then removes it, so each
     * marker counts for one resume only.
     */
    public static final String EXTRA_START_ACTIVITY_FROM = "EXTRA_START_ACTIVITY_FROM";
    public static final String EXTRA_START_ACTIVITY_WAY = "EXTRA_START_ACTIVITY_WAY";
    public static final String EXTRA_RESUME_ACTIVITY_FROM = "EXTRA_RESUME_ACTIVITY_FROM";

    /**
     * Result codes given to SResultCallback; RESULT_CODE_CLOSE from the splash screen makes the
     * main activity finish.
     */
    public static final int RESULT_CODE_OK = 1;
    public static final int RESULT_CODE_CANCEL = 2;
    public static final int RESULT_CODE_CLOSE = 3;
    public static final int RESULT_CODE_ADDED = 4;
    public static final int RESULT_CODE_UPDATED = 5;
    public static final int RESULT_CODE_DELETED = 6;
    public static final int RESULT_CODE_CONFIRMED = 9;
    public static final int RESULT_CODE_MALE = 10;
    public static final int RESULT_CODE_FEMALE = 11;
    /**
     * Handled in onActivityResult: the activity sets it as its own result and finishes, so the
     * cancel passes back through each activity launched with mLauncher.
     */
    public static final int RESULT_CODE_SPX_PASSWORD_CANCEL = 30000;

    /**
     * Subclass result codes start here, clear of the 1 to 11 range above and well below 30000.
     */
    protected static final int RESULT_CODE_USERDEF_START__ = 100;

    public static final int REQUEST_CODE_PERMISSION_UNFORCED = 9999;
    public static final int REQUEST_CODE_PERMISSION = 9998;
    public static final int REQUEST_CODE_WIDGET = 10401;

    /**
     * Static, so colorful items registered by one activity are kept for the whole process and
     * applied by every instance's updateColorfulMode.
     */
    private static final SColorfulModeInterface.Helper sColorfulModeHelper = new SColorfulModeInterface.Helper();
    private static final SResizableFontManager sResizableFontManager = new SResizableFontManager();
    /**
     * Generated once per process when the class loads, so an extra left from an earlier process
     * never matches and is not treated as internal.
     */
    private static final String sInsiderToken = UUID.randomUUID().toString();

    /**
     * When set, setContentView switches the status bar to light mode for every activity of this
     * class.
     */
    protected static boolean sLightTheme = false;
    /**
     * Instantiated by reflection with newInstance in onResume, so it needs an accessible
     * no-argument constructor; null turns off all ad handling.
     */
    protected static Class<? extends SAdControllerBase> sAdControllerClass = null;

    /**
     * Main-activity mode turns on splash, privacy dialog and message dialog checks, moves the task
     * back on Back, and finishes when brought to front.
     */
    protected boolean isMainActivity = false;
    /**
     * fullscreen and keepScreenOn are read in onCreate, so subclasses must set them before
     * super.onCreate runs, for example in field initializers.
     */
    protected boolean fullscreen = false;
    protected boolean keepScreenOn = false;
    protected boolean disableBackKey = false;
    protected boolean allowSysFontScale = false;
    protected boolean needCheckStoragePermission = false;
    protected int adActivityPatternId = 0;
    protected boolean permissionUnforced = true;
    protected boolean isOnResumeFinished = false;
    protected boolean needNotificationPermission = false;
    protected boolean supportNotifySounds = false;
    /**
     * Replaced with an empty list in onCreate, so subclasses add permissions after super.onCreate;
     * the ad controller's permissions are appended on each resume.
     */
    protected List<String> permissionList;
    /**
     * Maps a colorful mode to a theme resource; a mode without an entry reads as 0 and keeps the
     * current theme.
     */
    protected SparseIntArray colorfulThemeList = new SparseIntArray();
    /**
     * Minimum gap between server check-ins, in the units of SDateTime.getEpochTime; a negative
     * value disables them and 0 checks in on every create and resume.
     */
    protected int autoQueryStatInterval = -1;
    /**
     * View shown in onPause and hidden in onResume to cover content while a password may be
     * needed; 0 disables the cover.
     */
    protected int passwordProtectLayResId = 0;
    protected int adNotifyBarResId = 0;
    boolean isPasswordActivity = false;
    protected SRedDotManager rdm = new SRedDotManager(this);

    /**
     * Mode in effect when this instance was created; onResume compares it with the stored mode to
     * decide on a recreate.
     */
    private int mColorfulMode = 0;
    /**
     * True only while onResume is re-entered after the privacy dialog was accepted, which skips
     * splash and permission checks for that pass.
     */
    private boolean mInsideResume = false;
    private boolean mStartFromInsider = false;
    /**
     * Set when this activity starts another or finishes, so the pause that follows does not show
     * the password cover.
     */
    private boolean mPauseFromInsider = false;
    private boolean mHasStoragePermission = true;
    /**
     * Holds one callback at a time; a newer startActivityForResult call replaces it before any
     * earlier result arrives.
     */
    private SResultCallback mResultCallback;
    private SAdControllerBase mAc;

    /**
     * Registered in onCreate, as the framework requires registration before the activity starts;
     * unregistered in onDestroy.
     */
    private ActivityResultLauncher<Intent> mLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen and config data load first because every later step reads SConfigsBase.
        SScreen.load(this);
        SConfigsBase.load(this);

        SAdControllerBase.sChannel = SAppInfo.getChannel(this);
        SHttpApi.init();
        String urlPrefix = SAppInfo.getApiUrlPrefix(this);
        httpApi = new SHttpApi(urlPrefix);
        // Must follow the httpApi construction, since a due check-in posts through it at once.
        tryQueryStat();

        mColorfulMode = SConfigsBase.getColorfulMode();
        mInsideResume = false;
        permissionList = new ArrayList<>();

        if (fullscreen)
            SScreen.setFullscreen(this);
        // Window features have to be requested before setContentView inflates the layout.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (keepScreenOn)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Records the first-launch time once; a stored positive value is never overwritten.
        if(SConfigsBase.getInitiateTime() <= 0)
            SConfigsBase.setInitiateTime(SDateTime.getEpochTime());

        // Results of activities started through the launcher are sent to the private
        // onActivityResult below.
        mLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResult(result.getResultCode(), result.getData()));
    }

    @Override
    public void setContentView(int layoutResID) {
        // The theme has to be set before super.setContentView so the inflated views use it.
        if (colorfulThemeList != null && colorfulThemeList.size() > 0) {
            int colorfulMode = SConfigsBase.getColorfulMode();
            int theme = colorfulThemeList.get(colorfulMode);
            if (theme != 0)
                setTheme(theme);
        }

        log("setContentView");
        super.setContentView(layoutResID);
        // A main activity reached with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes right after
        // inflating and skips status bar setup.
        if (isMainActivity && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            if (sLightTheme)
                SScreen.setStatusBarLightTheme(this, true);
            else {
                // On Marshmallow and later a white primary dark color switches the status bar to
                // light mode, so its dark icons stay visible on white.
                int statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
                if (SBuild.isMarshmallow() && statusBarColor == Color.WHITE)
                    SScreen.setStatusBarLightTheme(this, true);
            }
        }
    }

    @Override
    protected void onStart() {
        log("BASE onStart");
        super.onStart();
        SQAnalyse.getInstance(this).onStart();
        // Sounds are loaded here and released in onDestroy; both depend on supportNotifySounds.
        if(supportNotifySounds)
            SNotifySounds.getInstance().load(this);
    }

    @Override
    protected void onResume() {
        // The splash screen skips the whole check chain and runs only the framework resume.
        if (this instanceof SSplashActivity) {
            super.onResume();
            return;
        }

        log("BASE onResume");

        tryQueryStat();

        // If the mode changed elsewhere, setColorfulMode posts a recreate while this resume
        // carries on.
        int colorfulMode = SConfigsBase.getColorfulMode();
        if (mColorfulMode != colorfulMode)
            setColorfulMode(colorfulMode);

        super.onResume();

        if(passwordProtectLayResId != 0) {
            View view = findViewById(passwordProtectLayResId);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        }

        // Both flags are cleared before parseIntentExtra, which may set mStartFromInsider again
        // from the token.
        mStartFromInsider = false;
        mPauseFromInsider = false;

        isOnResumeFinished = false;
        parseIntentExtra();

        final int SKIP_NONE = 0;
        final int SKIP_ALL_ADS = 2;
        int skip = SKIP_NONE;

        // Splash is checked only on a fresh, external resume of the main activity; when it is
        // shown, resume stops here.
        if (isMainActivity && !mInsideResume && !mStartFromInsider) {
            log("0. check splash");

            isOnResumeFinished = splashCheck();
            if(isOnResumeFinished)
                return;
        }

        // Password, password recovery, ad and ignored activities skip ads, the privacy dialog and
        // the password gate.
        if ((this instanceof SPasswordActivity) ||
                (this instanceof SFindLocalPwdActivity) ||
                (this instanceof SAdActivityBase) ||
                (this instanceof SIgnoreActivityBase))
            skip = SKIP_ALL_ADS;

        if (skip != SKIP_ALL_ADS) {
            // The controller is made once per instance; if reflection fails it stays null and ads
            // are skipped for this resume.
            if (sAdControllerClass != null) {
                if (mAc == null) {
                    try {
                        mAc = sAdControllerClass.newInstance();
                        mAc.init();
                    } catch(IllegalAccessException | InstantiationException e) {
                        log("Exception: " + e.getMessage());
                        mAc = null;
                    }
                }
            }

            if (mAc != null) {
                List<String> permissions = mAc.getPermissionList();
                permissionList.addAll(permissions);

                mAc.setup(this, adNotifyBarResId);
                mAc.onResume();
            }

            log("0. privacyPolicyDlgCheck");

            // Timestamp 0 never exceeds a stored policy timestamp that is 0 or higher, so from
            // here only the first-launch welcome dialog can appear.
            isOnResumeFinished = privacyPolicyDlgCheck(0);
            if(isOnResumeFinished)
                return;
        }

        log("-0. finished");

        int lastShowAdTime = SConfigsBase.getLastShowAdTime();
        // Example: lastShowAdTime -1 forces the check even on an internal resume and then stores
        // 0; with 0 stored, returning from an activity started here skips it.
        boolean skipAdCheck = skip == SKIP_ALL_ADS || mAc == null || (lastShowAdTime >= 0 && (mInsideResume || mStartFromInsider));

        if (!skipAdCheck) {
            if(lastShowAdTime < 0)
                SConfigsBase.setLastShowAdTime(0);

            log("1. check ad");

            // adCheck always returns false, so the chain goes on after asking the controller to
            // show an ad.
            isOnResumeFinished = adCheck();
            if(isOnResumeFinished)
                return;
        }

        log("-1. finished");

        log("2. check permissions");
        // Permissions are not asked again on the re-entry that follows an accepted privacy dialog.
        if (!mInsideResume) {
            isOnResumeFinished = SPermissions.check(this, permissionList, permissionUnforced);
            if (isOnResumeFinished)
                return;
        }

        mInsideResume = false;

        log("-2. finished");

        // The password gate needs a non-exempt activity, an external resume, protection turned on
        // and a non-empty stored password; it returns before the colorful and font updates.
        if (skip != SKIP_ALL_ADS && !mStartFromInsider && SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            log("3. SPasswordActivity");

            SPasswordActivity.startCheckPassword(this, null);
            return;
        }

        log("-3. finished");

        if (needNotificationPermission) {
            log("4. needNotificationPermission");

            isOnResumeFinished = SNotification.check(this);
            if (isOnResumeFinished)
                return;
        }

        log("-4. finished");

        // Pending message dialogs are checked only in a main activity that is not exempt from ads.
        if (skip != SKIP_ALL_ADS && isMainActivity)
            SMsgDlgManager.getInstance(this).check();

        if (needCheckStoragePermission)
            mHasStoragePermission = SPermissions.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // These updates run only when no earlier gate returned.
        updateColorfulMode();
        updateResizableFonts();
        rdm.onResume();
    }

    private void tryQueryStat() {
        log("QueryStat autoQueryStatInterval " + autoQueryStatInterval);
        if (autoQueryStatInterval >= 0) {
            int epoch = SDateTime.getEpochTime();
            int last = SConfigsBase.getLastQueryStatTime();
            if (DEBUG) {
                log("QueryStat epoch " + epoch);
                log("QueryStat last " + last);
            }
            // Example: interval 3600, last 1000: epoch 4600 checks in and epoch 4599 does not. The
            // time is stored when the request is sent, so a failed request also waits a full
            // interval.
            if (epoch >= (last + autoQueryStatInterval)) {
                queryServerFlags();
                accountCheckIn();
                SConfigsBase.setLastQueryStatTime(epoch);
            }
        }
    }

    @Override
    protected void onPause() {
        log("BASE onPause");
        // The cover is skipped when the pause comes from this activity's own start or finish
        // calls.
        if(!mPauseFromInsider && passwordProtectLayResId != 0 && SConfigsBase.needPasswordProtection()) {
            View view = findViewById(passwordProtectLayResId);
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
        if (mAc != null) {
            mAc.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        log("BASE onDestroy " + getClass());
        SQAnalyse.getInstance(this).onDestroy();
        if(supportNotifySounds)
            SNotifySounds.getInstance().release();
        if(mLauncher != null)
            mLauncher.unregister();
        if(mAc != null)
            mAc.release();
        super.onDestroy();
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String from = extras.getString(EXTRA_START_ACTIVITY_FROM, "");
            // Only a value from this process's start methods matches the token.
            if (from.equals(sInsiderToken))
                mStartFromInsider = true;
            log("pack " + from);
        }
        // Consume the marker so it only applies to the current resume
        getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
        log("mStartFromInsider " + mStartFromInsider);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The framework result is passed on to SPermissions, which handles the permission requests
        // made during onResume.
        SPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void onActivityResult(int resultCode, Intent data) {
        // A password cancel is not given to the callback; it closes this activity too and passes
        // the code to its own caller.
        if (resultCode == RESULT_CODE_SPX_PASSWORD_CANCEL) {
            log("RESULT_CODE_SPX_PASSWORD_CANCEL");
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            finish();
        } else {
            if(mResultCallback != null)
                mResultCallback.onActivityResult(resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disableBackKey swallows Back; a main activity sends its task to the background instead
        // of being finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey)
                return true;
            else if (isMainActivity)
                return moveTaskToBack(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Resources getResources() {
        // Unless system font scaling is allowed, the resources are passed through
        // SScreen.getDefFontResources.
        if (allowSysFontScale)
            return super.getResources();
        else
            return SScreen.getDefFontResources(this, super.getResources());
    }

    /**
     * A null activity is ignored, and a type of 0 leaves that bar unchanged.
     */
    public static void setupSystemBars(@Nullable SActivityBase activity, int cutoutType, int navBarType) {
        if (activity == null)
            return;

        if (cutoutType != 0)
            SScreen.supportFixForCutout(activity, cutoutType);

        if (navBarType != 0)
            SScreen.setupFakeNavigationBar(activity, navBarType);
    }

    @Override
    public void startActivity(Intent intent) {
        if(intent != null) {
            mPauseFromInsider = true;

            log("startActivity");

            intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, sInsiderToken);
            super.startActivity(intent);

            getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, sInsiderToken);
        }
    }

    /**
     * Stores the callback and launches through mLauncher, so it must be called after onCreate; the
     * token marks both intents as in startActivity.
     */
    public void startActivityForResult(Intent intent, @Nullable SResultCallback onResult) {
        if(intent != null) {
            mPauseFromInsider = true;

            intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, sInsiderToken);
            mResultCallback = onResult;
            mLauncher.launch(intent);

            getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, sInsiderToken);

            log("startActivityForResult => " + getApplicationInfo().packageName);
        }
    }

    public void startActivityForResult(Intent intent, @Nullable SResultCallback onResult, ActivityOptionsCompat options) {
        if(intent != null) {
            mPauseFromInsider = true;

            intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, sInsiderToken);
            mResultCallback = onResult;
            mLauncher.launch(intent, options);

            getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, sInsiderToken);

            log("startActivityForResult => " + getApplicationInfo().packageName);
        }
    }

    @Override
    public void finish() {
        log("BASE finish " + getClass());
        // Marks the coming pause as internal so a finishing activity does not show the password
        // cover.
        mPauseFromInsider = true;
        super.finish();
    }

    private boolean splashCheck() {
        // Returns true once the splash is launched, which ends the current onResume; a close
        // result from the splash finishes this activity.
        if (!SSplashStrategy.pass()) {
            SSplashActivity.start(this, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_CLOSE)
                    finish();
            });
            return true;
        }
        return false;
    }

    private boolean adCheck() {
        log("adCheck");
        // SAdStrategy decides whether an ad is due; the result never stops the resume chain.
        if (!SAdStrategy.pass())
            mAc.readyToShow();
        else
            log("adCheck pass through");
        return false;
    }

    private boolean privacyPolicyDlgCheck(int timestamp) {
        // Called from onResume with 0 and from the stat check-in with the server policy timestamp.
        // It runs only for a main activity whose resume has not already been stopped.
        if (isMainActivity && !isOnResumeFinished) {
            String specialReq = SAppInfo.getSpecialReq(this);
            log("Special_Req is " + specialReq);
            // Applies only when the app's special request is CHNGVN, and never inside the
            // terms-of-use activity.
            if (!(this instanceof STermsOfUseActivity) && specialReq.equals("CHNGVN")) {
                int resId = 0;
                // Example: the welcome dialog was shown and stored timestamp is 1000; server pp
                // 2000 picks the changed-policy message, and agreeing stores 2000.
                if (!SConfigsBase.isWelcomePolicyDlgShown())
                    resId = R.string.slib_chn_gvn_req_welcome_msg;
                else if (timestamp > SConfigsBase.getPrivacyPolicyTimestamp())
                    resId = R.string.slib_chn_gvn_req_pp_changed_msg;

                if (resId != 0) {
                    SWelcomeDlg.showDialog(this, getString(resId), agree -> {
                        if (agree) {
                            if (!SConfigsBase.isWelcomePolicyDlgShown()) {
                                SConfigsBase.setWelcomePolicyDlgShown(true);
                                SConfigsBase.setPrivacyPolicyTimestamp(SDateTime.getEpochTime());
                            } else if (timestamp > SConfigsBase.getPrivacyPolicyTimestamp())
                                SConfigsBase.setPrivacyPolicyTimestamp(timestamp);
                            // Agreeing re-enters onResume with mInsideResume set so the remaining
                            // steps run; refusing finishes the activity.
                            mInsideResume = true;
                            onResume();
                        } else
                            finish();
                    });
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasStoragePermission() {
        return mHasStoragePermission;
    }

    @SuppressWarnings("unused")
    public void clearAdCounts() {
        // Stores the current time, which also makes the value non-negative, so internal resumes
        // skip the ad check.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
    }

    @SuppressWarnings("unused")
    public void addColorfulItem(int viewId, int key, SColorfulModeInterface.ColorfulType type, int light, int dark) {
        sColorfulModeHelper.addColorfulItem(viewId, key, type, light, dark);
    }

    @SuppressWarnings("unused")
    public void removeColorfulItem(int viewId, int key, SColorfulModeInterface.ColorfulType type, int fromValue) {
        sColorfulModeHelper.removeColorfulItem(viewId, key, type, fromValue);
    }

    public void updateColorfulMode() {
        int mode = SConfigsBase.getColorfulMode();
        sColorfulModeHelper.updateColorfulMode(this, mode);
    }

    public void addResizableFontItem(int viewId, int styleId, int baseSpId, int minSpId) {
        sResizableFontManager.addItem(viewId, styleId, baseSpId, minSpId);
    }

    public void updateResizableFonts() {
        int size = SConfigsBase.getFontSize();
        sResizableFontManager.update(this, size);
    }

    /**
     * Saves the mode, then posts the recreate through a handler so it runs after the current
     * callback returns.
     */
    public void setColorfulMode(int mode) {
        mColorfulMode = mode;
        SConfigsBase.setColorfulMode(mode);
        new SHandler().post(runnableRecreate);
    }

    private final Runnable runnableRecreate = () -> {
        log("recreate");
        recreate();
    };

    protected void queryServerFlags() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", getApplicationInfo().packageName);
        params.put("ver", SAppInfo.getVer(this));
        params.put("lang", SAppInfo.getLang());
        params.put("tkn", "YOUR_STAT_TOKEN");
        // The response is parsed as ApiStatCkin; the returned sys flags are stored and pp goes to
        // the privacy policy check.
        httpApi.post("stat/ckin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiStatCkin.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response is ignored; otherwise the cast matches the class from
                // getParseClass.
                if (resp != null) {
                    ApiStatCkin res = (ApiStatCkin) resp;
                    log("QueryStat res.body.timestamp " + res.body.timestamp);
                    log("QueryStat res.body.pkg " + res.body.pkg);
                    log("QueryStat res.body.sys " + res.body.sys);
                    log("QueryStat res.body.pp " + res.body.pp);
                    SConfigsBase.setServerFlags(res.body.sys);
                    privacyPolicyDlgCheck(res.body.pp);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
            }
        });
    }

    protected void accountCheckIn() {
        SUserAcc acc = new SUserAcc();
        acc.load();
        // Check-in runs only for a stored account with a positive id and a non-empty token.
        if (acc.id > 0 && acc.token != null && !acc.token.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", "" + acc.id);
            params.put("token", acc.token);
            params.put("gid", SAppInfo.getGroupId(this));
            params.put("pkg", getApplicationInfo().packageName);
            httpApi.post("groups/ckin", params, new SHttpApi.Callback() {
                @Override
                public Class<?> getParseClass() {
                    return ApiAccountCkin.class;
                }

                @Override
                public void onDone(SHttpApi.Resp resp) {
                    log("onDone resp ");
                    if (resp != null) {
                        ApiAccountCkin res = (ApiAccountCkin) resp;
                        log("accountCheckIn res.body.timestamp " + res.body.timestamp);
                        log("accountCheckIn res.body.pkg " + res.body.pkg);
                        log("accountCheckIn res.body.params " + res.body.params);
                        // Passes the server params to the subclass hook.
                        onAccParamsUpdated(res.body.params);
                    }
                }

                @Override
                public void onError(int err, String errMsg) {
                    log("onError err " + err + " " + errMsg);
                    // Account verification failed: reset the stored account
                    if (err == SHttpApi.ERR_ACCESS_DENIED) {
                        SUserAcc acc = new SUserAcc();
                        acc.save();
                    }
                }
            });
        }
    }

    /**
     * Hook for subclasses; the base class does nothing with the params.
     */
    protected void onAccParamsUpdated(String params) {
    }

    /**
     * Given to SHttpApi by getParseClass; the body field names and types set the response shape
     * the parser fills.
     */
    private static class ApiAccountCkin extends SHttpApi.Resp {
        _groupsCkin body;

        static class _groupsCkin {
            int timestamp;
            String pkg;
            String params;
        }
    }

    private static class ApiStatCkin extends SHttpApi.Resp {
        _statCkin body;

        /**
         * sys is stored as server flags and pp is the policy timestamp compared in
         * privacyPolicyDlgCheck.
         */
        static class _statCkin {
            int timestamp;
            String pkg;
            String sys;
            int pp;
        }
    }
}
