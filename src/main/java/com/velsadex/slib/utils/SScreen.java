/*
 * Static helpers for screen metrics, dp/px conversion, system bar appearance, cutout and
 * navigation bar placeholder views, and moving content above the soft keyboard. load records
 * density and window size in shared static fields, and the dp conversions, setStatusBarView and
 * putAboveKeyboard read them, so load should run first. viewAreaHeight is set by load, changed by
 * setStatusBarView, and read by the keyboard listener from putAboveKeyboard. Most public methods
 * choose the WindowInsetsController API on R and later and fall back to system UI visibility flags
 * on older releases.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.info.SAppInfo;

import java.util.Locale;

public class SScreen {
    private static final String TAG = "SScreen";
    private static final boolean DEBUG = false;

    /**
     * Fallback height used for the status bar placeholder when no display cutout reports a top
     * inset.
     */
    private static final int STANDARD_STATUS_BAR_HEIGHT_IN_DP = 24;

    /**
     * Negative until a load call runs, which makes the dp conversion methods return -1.
     */
    public static float density = -1.0f;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Visible-frame shortfall seen at the last keyboard layout pass, shared by every listener that
     * putAboveKeyboard registers; reset to 0 on each putAboveKeyboard call.
     */
    private static int sLastDiff;
    /**
     * Comes from the library's status_bar_height dimension resource, not from the window's real
     * insets.
     */
    public static int statusBarHeight;
    /**
     * Window height that the keyboard check treats as fully visible: starts at screenHeight in
     * load, and setStatusBarView reduces it by the fallback status bar height.
     */
    private static int viewAreaHeight;

    /**
     * Sets only density; screenWidth, screenHeight and viewAreaHeight keep their earlier values.
     */
    public static void load(Context context) {
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            density = dm.density;
        }
    }

    /**
     * Also records the window size, and resets viewAreaHeight to the full height, so any earlier
     * status bar adjustment is lost until setStatusBarView runs again.
     */
    public static void load(SActivityBase activity) {
        if (activity != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            density = dm.density;

            Point p = getWindowSize(activity);
            screenWidth = p.x;
            screenHeight = p.y;
            viewAreaHeight = screenHeight;
            statusBarHeight = (int) activity.getResources().getDimension(R.dimen.status_bar_height);
        }
    }

    /**
     * On R and later this takes the current window bounds; earlier it uses Display.getSize, which
     * may be smaller than the real display size, and hasNavigationBar depends on that gap.
     */
    private static Point getWindowSize(SActivityBase activity) {
        Point p = new Point();
        WindowManager wm = activity.getWindowManager();
        if (SBuild.isR()) {
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            p.x = bounds.width();
            p.y = bounds.height();
        } else {
            Display display = wm.getDefaultDisplay();
            display.getSize(p);
        }
        return p;
    }

    private static Display getWindowDisplay(SActivityBase activity) {
        Display display;
        if (SBuild.isR()) {
            display = activity.getDisplay();
        } else {
            WindowManager wm = activity.getWindowManager();
            display = wm.getDefaultDisplay();
        }
        return display;
    }

    /**
     * Rounds half up by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
     * so 5 px.
     */
    public static int dp2Px(float dp) {
        if (density < 0) {
            return -1;
        }
        return (int) (dp * density + 0.5f);
    }

    public static float dpToPx(float dp) {
        if (density < 0) {
            return -1.0f;
        }
        return dp * density;
    }

    /**
     * Uses <= rather than < so that a zero density never reaches the division.
     */
    public static float pxToDp(float px) {
        if (density <= 0.0f) {
            return -1.0f;
        }
        return px / density;
    }

    /**
     * Copies the given configuration but puts back the default font scale from setToDefaults, so
     * text sizes from the returned Resources ignore the user's font size setting.
     */
    public static Resources getDefFontResources(Context context, Resources r) {
        Configuration config = new Configuration();
        Configuration configOrig = new Configuration(r.getConfiguration());

        config.setToDefaults();

        configOrig.fontScale = config.fontScale;

        Context newContext = context.createConfigurationContext(configOrig);
        return newContext.getResources();
    }

    public static void setStatusBarLightTheme(final Activity activity, final boolean lightTheme) {
        if (activity == null) {
            return;
        }

        if (SBuild.isR()) {
            // The mask limits the change to the light-status-bar bit, so other appearance bits
            // stay as they were.
            activity.getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(
                    lightTheme ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            _setStatusBarLightTheme(activity, lightTheme);
        }
    }

    /**
     * Does nothing below Marshmallow, where the flag is not available.
     */
    private static void _setStatusBarLightTheme(final Activity activity, final boolean lightTheme) {
        if (SBuild.isMarshmallow()) {
            // Reads the current flags first so that only the light status bar bit changes.
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            if (lightTheme) {
                //Make background of status bar LIGHT to set hour/battery DARK
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                //Make background of status bar DARK to set hour/battery LIGHT
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    public static void setTranslucentStatusBar(Activity activity) {
        if (activity == null) {
            return;
        }

        if (SBuild.isR()) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            _setTranslucentStatusBar(activity);
        }
    }

    /**
     * Fallback chain: Lollipop gets a transparent colour plus the translucent flag, KitKat only
     * the flag, and older releases get immersive full screen instead.
     */
    private static void _setTranslucentStatusBar(Activity activity) {
        if (SBuild.isLollipop()) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (SBuild.isKitKat()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            _setFullscreen(activity);
        }
    }

    public static void setFullscreen(Activity activity) {
        if (activity == null) {
            return;
        }

        if (SBuild.isR()) {
            // Hides both bars, and the behaviour lets a swipe show them briefly before they hide
            // again.
            WindowInsetsController controller = activity.getWindow().getDecorView().getWindowInsetsController();
            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            _setFullscreen(activity);
        }
    }

    /**
     * The LAYOUT flags let content extend under the bars, and IMMERSIVE keeps them hidden while
     * the user interacts with the app.
     */
    private static void _setFullscreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
        }
    }

    /**
     * Returns the top safe inset of the display cutout, and 0 below Pie, for a null view, when
     * root insets are not yet available (for example before the view is attached) or when there is
     * no cutout.
     */
    public static int getCutoutHeight(View v) {
        if (SBuild.isPie()) {
            WindowInsets windowInsets = null;
            if (v != null) {
                windowInsets = v.getRootWindowInsets();
                log("getRootWindowInsets " + (windowInsets != null));
            }

            DisplayCutout cutout = null;
            if (windowInsets != null) {
                cutout = windowInsets.getDisplayCutout();
                log("getDisplayCutout " + (cutout != null));
            }

            if (cutout != null) {
                final int cutoutHeight = cutout.getSafeInsetTop();
                log("getSafeInsetTop -> h " + cutoutHeight);
                return cutoutHeight;
            }

            return 0;
        }

        return 0;
    }

    /**
     * Sizes the view with id bgViewId as a status bar placeholder; id 0 and a missing view are
     * ignored.
     */
    public static void supportFixForCutout(final SActivityBase activity, final int bgViewId) {
        if (activity == null) {
            return;
        }

        if (bgViewId == 0) {
            return;
        }

        final View v = activity.findViewById(bgViewId);
        log("supportFixForCutout " + (v != null));
        if (v != null) {
            // Insets are only known once the view is attached, so the height is set again on
            // attach; the listener is never removed and runs on every later attach.
            if (!v.isAttachedToWindow()) {
                v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                    @Override
                    public void onViewAttachedToWindow(View view) {
                        setStatusBarView(view);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                    }
                });
            }
            setStatusBarView(v);
        }
    }

    /**
     * Without a cutout the placeholder gets the 24 dp fallback and the keyboard reference height
     * shrinks by that much: screenHeight 2000 at density 2 gives h 48 and viewAreaHeight 1952.
     * With a cutout the reference height stays the full screenHeight.
     */
    private static void setStatusBarView(View v) {
        if (v == null) {
            return;
        }

        int h = getCutoutHeight(v);
        if (h <= 0) {
            h = dp2Px(STANDARD_STATUS_BAR_HEIGHT_IN_DP);
            viewAreaHeight = screenHeight - h;
        } else {
            viewAreaHeight = screenHeight;
        }

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = h;
        v.setLayoutParams(lp);
    }

    /**
     * Returns 0 when the gesture navigation setting is on, or when the platform has no
     * navigation_bar_height dimension; the identifier is looked up by name at run time.
     */
    public static int getNavigationBarHeight(Context context) {

        log("getNavigationBarHeight IN");

        int h = 0;

        if (!navigationGestureEnabled(context)) {
            Resources r = context.getResources();
            int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                h = r.getDimensionPixelSize(id);

                log("getNavigationBarHeight " + h);
            }
        }

        log("getNavigationBarHeight out " + h);

        return h;
    }

    /**
     * Without a permanent menu key the bar is assumed to be present; otherwise the real display
     * height is compared with the app window height, and any difference counts as a navigation
     * bar.
     */
    public static boolean hasNavigationBar(SActivityBase activity) {
        if (!ViewConfiguration.get(activity).hasPermanentMenuKey()) {
            log("hasNavigationBar no PERM MENU");
            return true;
        }

        boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if(!hasMenuKey && !hasBackKey) {
            log("hasNavigationBar no MENU and BACK");
            return true;
        }

        Point size = getWindowSize(activity);
        log("hasNavigationBar size.y: " + size.y);
        Point realSize = new Point();
        Display display = getWindowDisplay(activity);
        display.getRealSize(realSize);
        log("hasNavigationBar realSize.y: " + realSize.y);

        return realSize.y != size.y;
    }

    /**
     * Below R the navigation hide flag is set only when hasNavigationBar reports a bar, and it
     * replaces any other system UI flags already set.
     */
    public static void hideNavigationBar(SActivityBase activity) {
        if (activity == null) {
            return;
        }

        if (SBuild.isR()) {
            activity.getWindow().getDecorView().getWindowInsetsController()
                    .hide(WindowInsets.Type.navigationBars());
        } else {
            _hideNavigationBar(activity);
        }
    }

    private static void _hideNavigationBar(SActivityBase activity) {
        if (hasNavigationBar(activity)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Same attach handling as supportFixForCutout, applied to a view that stands in for the
     * navigation bar.
     */
    public static void setupFakeNavigationBar(final SActivityBase activity, final int bgViewId) {
        if (activity == null) {
            return;
        }

        if (bgViewId == 0) {
            return;
        }

        final View v = activity.findViewById(bgViewId);
        log("setupFakeNavigationBar " + (v != null));
        if (v != null) {
            if (!v.isAttachedToWindow()) {
                v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                    @Override
                    public void onViewAttachedToWindow(View view) {
                        setNavigationBarView(activity, view);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                    }
                });
            }
            setNavigationBarView(activity, v);
        }
    }

    /**
     * Shows the placeholder at the navigation bar height, or sets it GONE when the height is 0.
     * Each call with a positive height registers one more layout listener through
     * startAmendNavBarHeight.
     */
    private static void setNavigationBarView(final SActivityBase activity, final View v) {
        if (v == null || activity == null) {
            return;
        }

        int h = 0;
        if (hasNavigationBar(activity)) {
            h = getNavigationBarHeight(activity);
            log("getNavigationBarHeight: " + h);
        }

        log("setNavigationBarView-> h: " + h);
        if (h > 0) {
            v.setVisibility(View.VISIBLE);
            startAmendNavBarHeight(activity, v);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = h;
            v.setLayoutParams(lp);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * On every global layout, trims the placeholder so it ends at the bottom of the visible frame:
     * visible height 1900, top 1850 and height 120 end at 1970, so dy = 1900 - 1850 = 50. A view
     * that fits, or that starts at or below the frame bottom, leaves dy at -1 and is not resized.
     */
    private static void startAmendNavBarHeight(final SActivityBase activity, final View v) {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // r is filled with the still visible area of the window
            int visibleFrameHeight = r.height();
            int v_h = v.getHeight();
            int v_top = v.getTop();
            log("visibleFrameHeight " + visibleFrameHeight);
            log("top " + v_top);
            if (visibleFrameHeight > 0 && v_top > 0 && v_h > 0) {
                int dy = -1;
                if (v_top < visibleFrameHeight) {
                    if (v_top + v_h > visibleFrameHeight) {
                        dy = visibleFrameHeight - v_top;
                    }
                }

                if (dy >= 0) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.height = dy;
                    v.setLayoutParams(lp);
                }
            }
        });
    }

    /**
     * A missing setting reads as 0, so gesture navigation counts as off.
     */
    public static boolean navigationGestureEnabled(Context context) {
        int val = Settings.Global.getInt(context.getContentResolver(), getNavigationGestureSetting(), 0);
        log("navigationGestureEnabled " + val);
        return val != 0;
    }

    /**
     * Picks the global settings key by the brand id from SAppInfo; ids not listed get the same key
     * as "hw".
     */
    public static String getNavigationGestureSetting() {
        String brandId = SAppInfo.getBrandId();
        log("brandId " + brandId);
        switch (brandId) {
            case "xm":
                return "force_fsg_nav_bar";
            case "1+":
            case "vv":
            case "op":
                return "navigation_gesture_on";
            case "hw":
            default:
                return "navigationbar_is_min";
        }
    }

    /**
     * Moves rootView up by the amount the visible frame has shrunk whenever that amount changes.
     * The check uses viewAreaHeight, so load and any setStatusBarView call should come first. The
     * listener stays registered on the decor view for the activity's lifetime.
     */
    public static void putAboveKeyboard(final Activity activity, final View rootView, final AboveKeyboardEventHander handler) {
        if (activity == null || rootView == null) {
            return;
        }

        sLastDiff = 0;

        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

            log("r.top " + r.top);
            log("r.bottom " + r.bottom);
            log("viewAreaHeight " + viewAreaHeight);

            // Example: viewAreaHeight 1952 and a visible frame of 1100 give diff 852, above the
            // 1952 / 6 = 325 threshold, so the view moves to -852.
            int diff = viewAreaHeight - (r.bottom - r.top);
            // Layout passes with an unchanged diff are skipped; a changed diff notifies the
            // handler again even when show keeps the same value.
            if (diff != sLastDiff) {
                sLastDiff = diff;

                log("diff " + diff);

                //true if more than a sixth of the view area is covered, assumed to be the keyboard
                boolean show = diff > (viewAreaHeight / 6);
                log("showing " + show);

                if (show) {
                    int y = -diff;
                    log("-diff " + y);

                    // Zero duration makes the upward shift immediate, while the return to 0 below
                    // uses the animator's default duration.
                    rootView.animate()
                            .translationY(y)
                            .setDuration(0)
                            .start();
                } else {
                    rootView.animate()
                            .translationY(0)
                            .start();
                }

                if (handler != null) {
                    handler.onKeyboardTurn(show);
                }

            }
        });
    }

    public static void closeSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        // peekDecorView returns null while the window has no decor view yet, and in that case
        // nothing is hidden.
        final View v = activity.getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Follows the default locale's script direction, not the layout direction set on any view or
     * configuration.
     */
    public static boolean isRTL() {
        boolean ret = false;

        final int dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        log("dir " + dir);
        if (dir == View.LAYOUT_DIRECTION_RTL) {
            ret = true;
        }
        log("isRtl TextUtils " + ret);

        return ret;
    }

    /**
     * Called from putAboveKeyboard each time the covered height changes, with true when more than
     * a sixth of the view area is covered.
     */
    public interface AboveKeyboardEventHander {
        void onKeyboardTurn(boolean show);
    }

    /**
     * DEBUG is a compile-time false, so no message is ever logged, though callers still build the
     * message strings.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
