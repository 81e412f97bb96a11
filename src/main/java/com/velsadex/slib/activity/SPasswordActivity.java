/*
 * Runs a numeric passcode screen in one of four modes chosen by an intent extra: check the stored
 * password, check it before changing it, create a new one, or repeat the new one. Digit buttons
 * append to mInput, each change animates one of six dots, and check() compares mInput with
 * mTargetInput, which parseIntentExtra fills for each mode. Setting a password chains instances:
 * the check-before-set screen opens the create screen, which opens the repeat screen. When the
 * repeat matches, the create screen saves the password, and each screen finishes with the result
 * passed back down the chain. Only one AnimatorSet is held in mAnimatorSet, and each new animation
 * cancels the previous one first.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SVibrate;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SFindLocalPwdActivity;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SPasswordActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPasswordActivity";

    /**
     * Intent extra keys: the request mode, whether a check-before-set screen stops after the
     * check, and the first entry that the repeat screen must match.
     */
    private static final String EXTRA_PASSWORD_REQUEST = "EXTRA_PASSWORD_REQUEST";
    private static final String EXTRA_PASSWORD_ONLY_CHECK = "EXTRA_PASSWORD_ONLY_CHECK";
    private static final String EXTRA_PASSWORD_INPUT = "EXTRA_PASSWORD_INPUT";

    /**
     * Request modes carried in EXTRA_PASSWORD_REQUEST. An extras bundle without that key gives
     * mRequest 0, which parseIntentExtra handles like the check modes.
     */
    private static final int REQUEST_CHECK_PASSWORD = 10010;
    private static final int REQUEST_CHECK_BEFORE_SET = 10011;
    private static final int REQUEST_SET_PASSWORD = 10012;
    private static final int REQUEST_REPEAT_PASSWORD = 10013;

    /**
     * Dot views in order. Dot i is shown while mInput has more than i digits.
     */
    private static final int[] DOT_V_ID = {R.id.slib_pwa_dot_1, R.id.slib_pwa_dot_2,
            R.id.slib_pwa_dot_3, R.id.slib_pwa_dot_4,
            R.id.slib_pwa_dot_5, R.id.slib_pwa_dot_6};

    private int mRequest;

    private String mTitle = "";
    private String mInput = "";
    /**
     * The entry the user must type to pass check(). Empty means there is nothing to match, and
     * onResume and check() then pass automatically, except when creating a password.
     */
    private String mTargetInput = "";
    private boolean mOnlyCheck = false;
    /**
     * True from the start of playErrorAnim until its end listener runs. inputDigit ignores keys
     * meanwhile, so the shrinking dots are not edited mid-animation.
     */
    private boolean mErrorAnimPlaying = false;

    private AnimatorSet mAnimatorSet;
    private SHandler mHandler;
    /**
     * Starts the error AnimatorSet after playErrorAnim's delay, then drops the handler reference
     * so onPause has nothing left to remove.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAnimatorSet != null) {
                mAnimatorSet.start();
                mHandler = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("PASS onCreate");

        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        isPasswordActivity = true;
        SScreen.setTranslucentStatusBar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_password);

        parseIntentExtra();

        // The back button's result depends on the mode: a plain check reports a password cancel,
        // and every other mode reports a close.
        findViewById(R.id.slib_pwa_sib_back).setOnClickListener((view -> {
            if (mRequest == REQUEST_CHECK_PASSWORD) {
                setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            } else {
                setResult(RESULT_CODE_CLOSE);
            }
            finish();
        }));
        findViewById(R.id.slib_pwa_sib_check).setOnClickListener((view -> check()));
        findViewById(R.id.slib_pwa_stb_0).setOnClickListener((view -> inputDigit(0)));
        findViewById(R.id.slib_pwa_stb_1).setOnClickListener((view -> inputDigit(1)));
        findViewById(R.id.slib_pwa_stb_2).setOnClickListener((view -> inputDigit(2)));
        findViewById(R.id.slib_pwa_stb_3).setOnClickListener((view -> inputDigit(3)));
        findViewById(R.id.slib_pwa_stb_4).setOnClickListener((view -> inputDigit(4)));
        findViewById(R.id.slib_pwa_stb_5).setOnClickListener((view -> inputDigit(5)));
        findViewById(R.id.slib_pwa_stb_6).setOnClickListener((view -> inputDigit(6)));
        findViewById(R.id.slib_pwa_stb_7).setOnClickListener((view -> inputDigit(7)));
        findViewById(R.id.slib_pwa_stb_8).setOnClickListener((view -> inputDigit(8)));
        findViewById(R.id.slib_pwa_stb_9).setOnClickListener((view -> inputDigit(9)));
        // Delete is sent as -1, and inputDigit treats any negative value as delete.
        findViewById(R.id.slib_pwa_stb_del).setOnClickListener((view -> inputDigit(-1)));
    }

    /**
     * Picks the title and target for each mode. Creating has no target, and repeating takes the
     * first entry from the intent. Both check modes and any unknown mode match against
     * SConfigsBase.getPassword(). Without any extras, the title and target keep their empty
     * defaults.
     */
    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRequest = extras.getInt(EXTRA_PASSWORD_REQUEST, 0);
            mOnlyCheck = extras.getBoolean(EXTRA_PASSWORD_ONLY_CHECK, false);
            switch (mRequest) {
                case REQUEST_SET_PASSWORD:
                    mTitle = getString(R.string.slib_create_password);
                    mTargetInput = "";
                    break;
                case REQUEST_REPEAT_PASSWORD:
                    mTitle = getString(R.string.slib_repeat_password);
                    mTargetInput = extras.getString(EXTRA_PASSWORD_INPUT, "");
                    break;
                case REQUEST_CHECK_BEFORE_SET:
                case REQUEST_CHECK_PASSWORD:
                default:
                    mTitle = getString(R.string.slib_input_password);
                    mTargetInput = SConfigsBase.getPassword();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        log("PASS onResume");

        super.onResume();

        setupSystemBars(this, R.id.slib_pwa_lay_status_bar, 0);

        View vForget = findViewById(R.id.slib_pwa_stb_forget);
        // The forget-password link appears only in plain check mode, and only when the loaded
        // account has an id above 0 and a non-empty email.
        if (mRequest == REQUEST_CHECK_PASSWORD) {
            SUserAcc userAcc = new SUserAcc();
            userAcc.load();
            if ((userAcc.id > 0) && (!userAcc.email.isEmpty())) {
                vForget.setVisibility(View.VISIBLE);
            } else {
                vForget.setVisibility(View.GONE);
            }
            // Setting a default result here means that leaving by the system back key gives the
            // same code as the on-screen back button.
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
        } else {
            vForget.setVisibility(View.GONE);
            setResult(RESULT_CODE_CLOSE);
        }
        vForget.setOnClickListener((view -> SFindLocalPwdActivity.startActivityForResult(this)));

        log(mTargetInput);
        // With no stored password, a plain check passes at once. A check before setting goes
        // straight to check(), which accepts the empty entry and then either reports OK when only
        // checking or opens the create screen.
        if (mTargetInput.isEmpty()) {
            if (mRequest == REQUEST_CHECK_PASSWORD) {
                setResult(RESULT_CODE_OK);
                finish();
            } else if (mRequest == REQUEST_CHECK_BEFORE_SET) {
                check();
            }
        }

        TextView tvTitle = findViewById(R.id.slib_pwa_tv_title);
        tvTitle.setText(mTitle);

        // Cleared here because onPause may remove the delayed start of the error animation; its
        // end listener, which normally clears the flag, then never runs.
        mErrorAnimPlaying = false;
        updateDots();
    }

    @Override
    public void onPause() {
        log("PASS onPause");

        super.onPause();

        // Cancelling a started set runs its end listener, so a running error animation still
        // clears the entry and the dots before the screen is left.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_fade_out);
    }

    /**
     * Redraws the dots without animation: filled for each entered digit and invisible beyond that.
     * For example, "123" shows dots 0 to 2 and hides dots 3 to 5.
     */
    private void updateDots() {
        for (int i = 0; i < DOT_V_ID.length; ++i) {
            View vDot = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                vDot.setBackgroundResource(R.drawable.xml_dot8_w);
                vDot.setVisibility(View.VISIBLE);
            } else {
                vDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void inputDigit(int number) {
        if (mErrorAnimPlaying) {
            return;
        }
        SVibrate.vibrate(this, 50);
        // Delete removes the last digit and animates the dot that held it. A digit from 0 to 9 is
        // appended only below SConfigsBase.PASSWORD_LEN_MAX and animates the new last dot. For
        // example, "12" then delete gives "1" and shrinks dot 1; typing 3 then gives "13" and
        // grows dot 1 again.
        if (number < 0) {
            if (mInput.length() > 0) {
                mInput = mInput.substring(0, mInput.length() - 1);
                playExitAnim();
            }
        } else if (number <= 9) {
            if (mInput.length() < SConfigsBase.PASSWORD_LEN_MAX) {
                mInput += String.valueOf(number);
                playEnterAnim();
            }
        }
    }

    private void check() {
        // An empty entry is ignored when there is something to match or a new password is being
        // created. Otherwise, with no target, any entry, even an empty one, is accepted.
        if (mInput.isEmpty() && (!mTargetInput.isEmpty() || mRequest == REQUEST_SET_PASSWORD)) {
            return;
        }
        SVibrate.vibrate(this, 50);
        // A non-empty target must match exactly. A mismatch vibrates longer (200 ms instead of 50)
        // and plays the error animation, which later clears the entry.
        if (!mTargetInput.isEmpty() && !mInput.equals(mTargetInput)) {
            SVibrate.vibrate(this, 200);
            playErrorAnim();
            return;
        }
        // After a pass, the mode decides the next step. Creating opens the repeat screen with this
        // entry, while repeating or a plain check returns OK. A check before setting returns OK
        // when only checking; otherwise it opens the create screen and finishes with whatever
        // result that screen sends back.
        switch (mRequest) {
            case REQUEST_SET_PASSWORD:
                goRepeatPassword(this, mInput);
                break;
            case REQUEST_REPEAT_PASSWORD:
            case REQUEST_CHECK_PASSWORD:
                setResult(RESULT_CODE_OK);
                finish();
                break;
            case REQUEST_CHECK_BEFORE_SET:
                if (mOnlyCheck) {
                    setResult(RESULT_CODE_OK);
                    finish();
                } else {
                    goSetPassword(this, (resultCode, data) -> {
                        setResult(resultCode);
                        finish();
                    });
                }
                break;
        }
    }

    /**
     * Grows the newly entered dot from 10% to full size over 150 ms. Cancelling the previous set
     * first runs its end listener, so an exit animation still in progress hides its dot before
     * this method shows it again.
     */
    private void playEnterAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // mInput already includes the new digit, so length - 1 is the index of its dot.
        final View vTarget = findViewById(DOT_V_ID[mInput.length() - 1]);
        vTarget.setBackgroundResource(R.drawable.xml_dot8_w);
        vTarget.setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();

        Collection<Animator> animList = new ArrayList<>();
        ObjectAnimator objectAnimator;
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(0.1f, 1.0f);
        animList.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(0.1f, 1.0f);
        animList.add(objectAnimator);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clearing the reference lets later calls and onPause skip cancelling a finished
                // set.
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Shrinks the dot of the digit just deleted, then hides it when the set ends or is cancelled.
     */
    private void playExitAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // mInput has already lost the digit, so its old dot index equals the new length. For
        // example, going from "123" to "12" targets dot 2.
        final View vTarget = findViewById(DOT_V_ID[mInput.length()]);
        vTarget.setVisibility(View.VISIBLE);

        mAnimatorSet = new AnimatorSet();

        Collection<Animator> animList = new ArrayList<>();
        ObjectAnimator objectAnimator;
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleX");
        objectAnimator.setFloatValues(1f, 0.1f);
        animList.add(objectAnimator);
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(vTarget);
        objectAnimator.setPropertyName("scaleY");
        objectAnimator.setFloatValues(1f, 0.1f);
        animList.add(objectAnimator);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                vTarget.setVisibility(View.INVISIBLE);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Switches every entered dot to the circle drawable and shrinks them together, and hides the
     * rest. The set starts after 300 ms through mHandler and mRunnable. When it ends or is
     * cancelled, the entry is cleared and input is allowed again.
     */
    private void playErrorAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // Set before the delay, so keys pressed during the 300 ms wait are also ignored.
        mErrorAnimPlaying = true;

        mAnimatorSet = new AnimatorSet();

        Collection<Animator> animList = new ArrayList<>();
        ObjectAnimator objectAnimator;
        for (int i = 0;i < DOT_V_ID.length;++i) {
            View vDot = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                vDot.setBackgroundResource(R.drawable.xml_circle8_w);
                vDot.setVisibility(View.VISIBLE);

                objectAnimator = new ObjectAnimator();
                objectAnimator.setTarget(vDot);
                objectAnimator.setPropertyName("scaleX");
                objectAnimator.setFloatValues(1.0f, 0.1f);
                animList.add(objectAnimator);
                objectAnimator = new ObjectAnimator();
                objectAnimator.setTarget(vDot);
                objectAnimator.setPropertyName("scaleY");
                objectAnimator.setFloatValues(1.0f, 0.1f);
                animList.add(objectAnimator);
            } else {
                vDot.setVisibility(View.INVISIBLE);
            }
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                mErrorAnimPlaying = false;

                mInput = "";
                updateDots();
            }
        });
        mAnimatorSet.playTogether(animList);
        mHandler = new SHandler();
        // The set is not started here; mRunnable starts it after the delay unless onPause removes
        // it first.
        mHandler.postDelayed(mRunnable, 300);
    }

    /**
     * Opens a plain check. The callback gets OK on a match or at once when no password is stored,
     * and a password cancel from the back button.
     */
    public static void startCheckPassword(SActivityBase context, SResultCallback callback) {
        if (context != null) {
            Intent intent = new Intent(context, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_PASSWORD);
            context.startActivityForResult(intent, callback);
            context.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Checks the current password and stops there, giving OK on a match or when none is stored.
     */
    public static void startSetCheckPassword(SActivityBase context, SResultCallback callback) {
        if (context != null) {
            Intent intent = new Intent(context, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, true);
            context.startActivityForResult(intent, callback);
            context.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Runs the full change flow: check the current password, then create and repeat a new one. The
     * callback gets the create screen's result, which is OK once the new password is saved.
     */
    public static void startSetPassword(SActivityBase context, SResultCallback callback) {
        if (context != null) {
            Intent intent = new Intent(context, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_CHECK_BEFORE_SET);
            intent.putExtra(EXTRA_PASSWORD_ONLY_CHECK, false);
            context.startActivityForResult(intent, callback);
            context.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Creates a new password without checking the old one first.
     */
    public static void goSetPassword(SActivityBase context, SResultCallback callback) {
        if (context != null) {
            Intent intent = new Intent(context, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_SET_PASSWORD);
            context.startActivityForResult(intent, callback);
            context.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Opens the repeat screen for the entry just typed on the create screen. On OK, the create
     * screen stores its own mInput (the value passed as password) through SConfigsBase.setPassword
     * and finishes with OK. Any other result leaves the create screen open for another try.
     */
    private static void goRepeatPassword(SPasswordActivity context, String password) {
        if (context != null) {
            Intent intent = new Intent(context, SPasswordActivity.class);
            intent.putExtra(EXTRA_PASSWORD_REQUEST, REQUEST_REPEAT_PASSWORD);
            intent.putExtra(EXTRA_PASSWORD_INPUT, password);
            context.startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK) {
                    SConfigsBase.setPassword(context.mInput);
                    context.setResult(RESULT_CODE_OK);
                    context.finish();
                }
            });
            context.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {}
}
