/*
 * Runs the home screen against the test server and, by presetting stored preferences before the
 * start, makes one extra come due: the promotion, the rate-the-app prompt or the QR dialog. Each
 * test then checks the dialog, the intent its button starts and the preferences it writes. The ad
 * tests read the main looper's queue to tell whether the ad controller is still polling. The
 * red-dot test renders Settings labels into bitmaps. Every test that starts the app keeps its
 * controller in mController, so closeApp can drain the looper and tear the screen down.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velsadex.slib.activity.SAdControllerBase;
import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.dialog.SPromotionDlg;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

/** The home screen's extras from the app's start: promotion, rate-the-app and QR dialogs, the ad step, red dots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainExtrasTest {
    /**
     * A class rule wraps the whole class run, so one server instance serves every test here.
     */
    @ClassRule
    public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
    /**
     * Seconds in a day; epoch times from SDateTime.getEpochTime are in seconds, so getEpochTime()
     * - 2 * DAY means two days ago.
     */
    private static final int DAY = 86400;
    /**
     * Set only by startApp; it stays null in a test that never starts the app, and closeApp checks
     * for that.
     */
    private ActivityController<MainActivity> mController;

    /** The ad SDK as seen by the app: counts load requests and never answers. */
    @Implements(InterstitialAd.class)
    public static class CountingAdLoads {
        /**
         * Static because the shadowed load is static; the test that reads it resets it to zero
         * first.
         */
        static int sLoads;

        @Implementation
        protected static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback callback) {
            sLoads++;
        }
    }

    /**
     * Runs before every test, so the preference setters each test calls before startApp act on
     * loaded preferences.
     */
    @Before
    public void loadPreferences() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeApp() {
        // the ad SDK's answers still on their way reach the app before it closes
        shadowOf(Looper.getMainLooper()).idle();
        // Pause, stop and destroy follow the real lifecycle order; skipped when the test never
        // started the app.
        if (mController != null) mController.pause().stop().destroy();
    }

    /**
     * Keeping the controller lets leaveAndComeBack and closeApp drive the same activity instance.
     */
    private MainActivity startApp() throws Exception {
        mController = AppTestSupport.startApp();
        return mController.get();
    }

    /** The user leaves the app with Home and comes back from the launcher. */
    private void leaveAndComeBack() {
        // restart() between stop and start gives the onRestart path taken when returning from the
        // launcher, not a fresh launch.
        mController.pause().stop().restart().start().resume();
    }

    private static int today() {
        // The stored ...Depoch preferences are compared with this value, and the tests subtract
        // whole days from it, e.g. today() - 30 for a month ago.
        return SDateTime.getDepoch(0);
    }

    /** The dialog of that class showing on the screen, or null. */
    private static <T extends DialogFragment> T dialog(MainActivity main, Class<T> cls) {
        // A DialogFragment can sit in the manager with no Dialog, before it is created or after
        // dismissal; only fragments with a live Dialog count as showing.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && cls.cast(f).getDialog() != null) return cls.cast(f);
        }
        return null;
    }

    /** Whether the ad controller's check is waiting on the main looper. */
    private static boolean adCheckPending() {
        StringBuilder queue = new StringBuilder();
        // Looper.dump writes one line per queued message, naming its target and callback classes.
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        // contains rather than equals, so inner classes of the controller such as Name$1 also
        // match; no match means no check is queued.
        return queue.toString().contains(SAdControllerBase.class.getName());
    }

    private static void idleFor(int seconds) {
        // The clock moves in 100 ms slices rather than one jump, so messages posted during the
        // wait with short delays also run; 5 seconds gives 50 slices.
        for (int i = 0; i < seconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Whether the label, drawn as it is, shows a red dot. */
    private static boolean hasRedDot(View view) {
        // UNSPECIFIED specs let the label take its natural size, so the bitmap holds all of its
        // content, dot included.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap rejects a zero width or height, so the label must measure to a non-empty
        // size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels reach the bitmap only because the class runs in GraphicsMode NATIVE.
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                // Nearly pure opaque red: alpha and red above 200, green and blue below 80. Text,
                // background and faint anti-aliased edges fall outside this, and one such pixel is
                // enough.
                if (Color.alpha(c) > 200 && Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) return true;
            }
        }
        return false;
    }

    @Test
    public void promotionShowsServerProductAndOpensItsStorePage() throws Exception {
        // The last promotion was three days ago; the test expects the promotion to show and the
        // stored day to move to today.
        SConfigsBase.setLastShowPmtDlgDepoch(today() - 3);
        MainActivity main = startApp();

        assertTrue(AppTestSupport.idleUntil(() -> dialog(main, SPromotionDlg.class) != null));
        SPromotionDlg dlg = dialog(main, SPromotionDlg.class);
        assertEquals("Unit Converter", ((TextView) dlg.getDialog().findViewById(R.id.slib_dlg_pmt_tv_name)).getText().toString());
        assertEquals(today(), SConfigsBase.getLastShowPmtDlgDepoch());

        // OK starts the store intent for the promoted product and records that promotion's id, 2,
        // as checked.
        dlg.getDialog().findViewById(R.id.slib_dlg_pmt_stb_ok).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.unitconverter", store.getDataString());
        assertEquals(2, SConfigsBase.getLastCheckedPromotionId());
    }

    @Test
    public void rateTheAppAsksOnTheSecondDayAndGoesToTheStore() throws Exception {
        // The promotion counts as shown today and rating as not done, with first run two days
        // back, so only the rating prompt should appear.
        SConfigsBase.setLastShowPmtDlgDepoch(today());
        SConfigsBase.setAlreadyScored(false);
        SConfigsBase.setScoreCheckCount(0);
        SConfigsBase.setInitiateTime(SDateTime.getEpochTime() - 2 * DAY);
        MainActivity main = startApp();

        assertTrue(AppTestSupport.idleUntil(() -> dialog(main, SAskScoringDlg.class) != null));
        // Only one extra shows per start; the promotion must stay away here.
        assertNull(dialog(main, SPromotionDlg.class));
        dialog(main, SAskScoringDlg.class).getDialog().findViewById(R.id.slib_dlg_as_stb_go_score).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // Going to the store marks the app as scored, so the prompt is not asked again.
        assertTrue(SConfigsBase.isAlreadyScored());
    }

    @Test
    public void qrCodeShowsOnceAMonthFromTheDayAfterFirstRunAndSharesItsPicture() throws Exception {
        // Rating done and promotion shown today keep those two back. The last QR showing 30 days
        // ago makes the monthly QR due.
        SConfigsBase.setLastShowPmtDlgDepoch(today());
        SConfigsBase.setAlreadyScored(true);
        SConfigsBase.setInitiateTime(SDateTime.getEpochTime() - 2 * DAY);
        SConfigsBase.setShowQrCodeDepoch(today() - 30);
        MainActivity main = startApp();

        assertTrue(AppTestSupport.idleUntil(() -> dialog(main, SQrCodeDlg.class) != null));
        assertEquals(today(), SConfigsBase.getShowQrCodeDepoch());
        // tapping the code shares its picture, once storage may be written
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Drops intents started earlier, so the next one read is the share chooser.
        shadowOf(main).clearNextStartedActivities();
        dialog(main, SQrCodeDlg.class).getDialog().findViewById(R.id.slib_dlg_qc_iv_qrcode).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, and its EXTRA_STREAM carries the picture.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        dialog(main, SQrCodeDlg.class).getDialog().findViewById(R.id.slib_dlg_qc_sib_close).performClick();
        // The result is not checked; the wait only lets the dismissal finish before leaving the
        // app.
        AppTestSupport.idleUntil(() -> dialog(main, SQrCodeDlg.class) == null);

        // The stored QR day is now today, so coming back the same day must not show the dialog
        // again.
        leaveAndComeBack();
        idleFor(2);
        assertNull(dialog(main, SQrCodeDlg.class));
    }

    @Test
    public void adThatNeverFillsLeavesBarHiddenAndStopsPolling() throws Exception {
        // No flags leaves ads allowed, so the ad controller starts checking. The test expects its
        // checks to end by themselves and the bar to stay hidden.
        SConfigsBase.setServerFlags("");
        MainActivity main = startApp();
        leaveAndComeBack();

        // First wait until no check is queued, then five more seconds prove that no new check gets
        // posted later.
        assertTrue(AppTestSupport.idleUntil(() -> !adCheckPending()));
        idleFor(5);
        assertFalse(adCheckPending());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.anb_main_bar).getVisibility());
    }

    @Test
    @Config(shadows = CountingAdLoads.class)
    public void serverFlagPTurnsAdsOff() throws Exception {
        // Per the test's name, the P flag turns ads off, so the SDK's load must never be called.
        SConfigsBase.setServerFlags("P");
        SConfigsBase.setLastQueryStatTime(SDateTime.getEpochTime());
        // The counter is static, so it is reset before the app starts.
        CountingAdLoads.sLoads = 0;
        MainActivity main = startApp();
        leaveAndComeBack();

        idleFor(5);
        assertEquals(0, CountingAdLoads.sLoads);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.anb_main_bar).getVisibility());
    }

    /** Taps a Settings row that opens a page, and comes back from that page. */
    private static void openPageAndComeBack(ActivityController<SettingsActivity> settings, int rowId) {
        // The row must start some activity. The pause and resume that follow stand in for coming
        // back from it, and the dot checks after this call depend on that resume.
        settings.get().findViewById(rowId).performClick();
        assertNotNull(shadowOf(settings.get()).getNextStartedActivity());
        settings.pause().resume();
    }

    @Test
    public void redDotsShowUntilFaqAndAuthorsWorksAreOpened() throws Exception {
        MainActivity main = startApp();
        View homeDot = main.findViewById(R.id.lay_main_red_dot);
        // The home dot shows while either Settings row still has its dot.
        assertEquals(View.VISIBLE, homeDot.getVisibility());

        homeDot.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Settings comes to the front, so home is paused, as on a device.
        mController.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        View faq = settings.get().findViewById(R.id.rdtv_set_faq);
        View works = settings.get().findViewById(R.id.rdtv_set_authors_works);
        assertTrue(hasRedDot(faq));
        assertTrue(hasRedDot(works));

        openPageAndComeBack(settings, R.id.lay_set_faq);
        // Opening FAQ clears only its own dot; Authors' Works keeps its dot.
        assertFalse(hasRedDot(faq));
        assertTrue(hasRedDot(works));
        settings.pause();
        mController.resume();
        // One row still unseen keeps the home dot visible after home resumes.
        assertEquals(View.VISIBLE, homeDot.getVisibility());

        mController.pause();
        settings.resume();
        openPageAndComeBack(settings, R.id.lay_set_authors_works);
        assertFalse(hasRedDot(works));
        settings.pause().stop().destroy();
        mController.resume();
        // With both rows opened, the home dot becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, homeDot.getVisibility());
    }
}
