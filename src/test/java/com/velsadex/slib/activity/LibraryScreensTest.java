/*
 * Opens the library's screens under Robolectric with native graphics and checks that each one
 * shows its main view, and draws the library's controls into bitmaps. A stub ApiServer is started
 * once for the class, and its URL prefix is published as the process-wide system property
 * slib.apiUrlPrefix before any test runs. Abstract bases are opened through minimal nested
 * subclasses that supply only the required hooks. Shared helpers do the work: open builds an
 * activity and checks its main view is visible with a non-zero size, started captures the intent a
 * starter gave the host, and place, layOut and assertDraws size a control exactly and require more
 * than one colour in its drawing.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.activity.tab.SGuideActivityBase;
import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.activity.tab.STabPageInfo;
import com.velsadex.slib.activity.tab.STabsActivityBase;
import com.velsadex.slib.bookshelf.SBookContActivityBase;
import com.velsadex.slib.bookshelf.SBookCoverView;
import com.velsadex.slib.content.SDiscoveryActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SBackupRestoreTask;
import com.velsadex.slib.platform.SSyncActivityBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SColorBar;
import com.velsadex.slib.widget.calendarview.SCalendarView;
import com.velsadex.slib.widget.chart.SLineChart;
import com.velsadex.slib.widget.listview.SListViewItem;
import com.velsadex.slib.widget.palettewindow.SPaletteWindow;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import stubserver.ApiServer;

/** The library's screens and controls that the app does not reach: each opens and shows, each control draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreensTest {
    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ApiServer.start();
        // The property is set for the whole JVM and is not cleared in stopServer, so it outlives
        // this class.
        System.setProperty("slib.apiUrlPrefix", sServer.apiUrlPrefix());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** A plain library screen: the starters run from it and the controls sit in its frame. */
    public static class Host extends SActivityBase {
        FrameLayout frame;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            frame = new FrameLayout(this);
            // A generated id lets fragments be added into this frame by container id, as the cover
            // test does.
            frame.setId(View.generateViewId());
            setContentView(frame);
        }
    }

    public static class Page extends SPageFragmentBase {
        public Page() {
            // Uses the framework's one-row list layout as the page layout.
            super(android.R.layout.simple_list_item_1);
        }

        @Override
        protected void init() {
        }

        @Override
        public void update() {
        }
    }

    public static class Tabs extends STabsActivityBase {
        /**
         * Robolectric builds the activity from its class alone, so the style is passed through
         * this static field and must be set before each open. It keeps its last value after the
         * test.
         */
        static int sStyle;

        @Override
        protected SPageFragmentBase createPage(int pageIndex) {
            return new Page();
        }

        @Override
        protected STabPageInfo[] onFrameworkCreate(Bundle icicle) {
            // tabStyle is assigned before the pages are returned. Each page gets a tab name and a
            // title colour from library resources.
            tabStyle = sStyle;
            STabPageInfo[] pages = {new STabPageInfo(), new STabPageInfo()};
            for (STabPageInfo page : pages) {
                page.tabNameResId = R.string.slib_discover;
                page.titleColorResId = R.color.colorPrimary;
            }
            return pages;
        }
    }

    public static class Guide extends SGuideActivityBase {
        @Override
        protected SPageFragmentBase createPage(int index) {
            return new Page();
        }

        @Override
        protected int onFrameworkCreate(@Nullable Bundle savedInstanceState) {
            // Returns the int the base asks onFrameworkCreate for, here 2. Every index given to
            // createPage gets a plain Page.
            return 2;
        }
    }

    public static class Search extends SSearchActivityBase {
        @Override
        protected List<SListViewItem> getItemList() {
            return new ArrayList<>();
        }

        @Override
        protected SparseIntArray getLayoutResMap() {
            return new SparseIntArray();
        }

        @Override
        protected void search(String keyword) {
        }
    }

    public static class Share extends SShareActivityBase {
        @Override
        protected void hideBeforeShare() {
        }

        @Override
        protected void showAfterShare() {
        }
    }

    public static class Ad extends SAdActivityBase {
        @Override
        protected void loadAd(String unitId) {
        }
    }

    public static class Sync extends SSyncActivityBase {
        @Override
        protected void uploadParams() {
        }

        @Override
        protected List<SListViewItem> getList() {
            return new ArrayList<>();
        }
    }

    /** A book cover tile; the content screen's layout holds the three shared views it hands over. */
    public static class Cover extends SBookCoverView {
        public Cover() {
            // Borrows the book content screen's layout, so the cover has the title, background
            // image and mask views that the three getters return.
            super(R.layout.slib_activity_book_content);
        }

        @Override
        protected View setupViews(View rootView) {
            ((TextView) rootView.findViewById(R.id.slib_bca_tv_title)).setText("Atlas");
            return rootView;
        }

        @Override
        protected View getTitleView(View rootView) {
            return rootView.findViewById(R.id.slib_bca_tv_title);
        }

        @Override
        protected View getBgImageView(View rootView) {
            return rootView.findViewById(R.id.slib_bca_iv_bg);
        }

        @Override
        protected View getBgMaskView(View rootView) {
            return rootView.findViewById(R.id.slib_bca_v_mask);
        }
    }

    /** A month calendar whose day cells are one framework text row each. */
    public static class MonthCalendar extends SCalendarView {
        /**
         * Counts itemUpdate calls; the calendar test requires at least 42 of them.
         */
        int updatedCells;

        public MonthCalendar(Activity activity) {
            super(activity);
        }

        @Override
        protected int getItemLayout() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected boolean itemUpdate(ViewGroup item, int monthBeginDepoch, int depoch, int row, int col, int monthRefDepoch) {
            updatedCells++;
            ((TextView) item.getChildAt(0)).setText("D");
            return true;
        }

        @Override
        protected boolean selectable(int depoch) {
            return true;
        }
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by the given time, so posted and delayed work due in
        // that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Host host() {
        // setup() drives the activity through create, start, resume and visible, so its views are
        // attached before a test touches them.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /** Opens the screen with the intent and checks that the view the code binds is shown. */
    private static <T extends Activity> T open(String screen, Class<T> cls, Intent intent, int mainViewId) {
        T activity;
        try {
            // Any failure while building, including an Error, is turned into an AssertionError
            // that names the screen.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle(100);
        } catch (RuntimeException | Error e) {
            throw new AssertionError(screen + " cannot open", e);
        }
        assertShown(screen, activity.findViewById(mainViewId));
        return activity;
    }

    private static void assertShown(String screen, View view) {
        assertNotNull(screen + ": main view missing", view);
        // Requiring a non-zero width and height as well as isShown rules out a view that is
        // attached and visible but was never given a size.
        assertTrue(screen + ": main view not shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** The intent the starter gave the host, for result or plain. */
    private static Intent started(String screen, Activity host, Runnable starter) {
        starter.run();
        // getNextStartedActivity removes the intent it returns, so each starter call is followed
        // by exactly one read.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(screen + ": starter started nothing", intent);
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void concreteScreensOpenFromTheirStarters() {
        Host host = host();

        Intent intent = started("STextInputActivity", host,
                () -> STextInputActivity.startActivityForResult(host, "Nickname", "Ann", "Your name", 20, null));
        STextInputActivity input = open("STextInputActivity", STextInputActivity.class, intent, R.id.slib_tia_ste_text_input);
        assertEquals("Nickname", text(input, R.id.slib_tia_tv_title));

        intent = started("SBrowserActivity", host,
                () -> SBrowserActivity.startActivity(host, "Help", "about:blank", "", ""));
        SBrowserActivity browser = open("SBrowserActivity", SBrowserActivity.class, intent, R.id.slib_browser_tv_title);
        assertEquals("Help", text(browser, R.id.slib_browser_tv_title));
        // The shadow WebView records the last URL loaded, which confirms the page address reached
        // the browser view.
        assertEquals("about:blank", shadowOf((WebView) browser.findViewById(R.id.slib_browser_wv_cont)).getLastLoadedUrl());

        intent = started("SDiscoveryActivity", host, () -> SDiscoveryActivity.startActivity(host, "News"));
        SDiscoveryActivity discovery = open("SDiscoveryActivity", SDiscoveryActivity.class, intent, R.id.slib_discovery_slv_cont);
        assertEquals("News", text(discovery, R.id.slib_discovery_tv_title));

        // Storage read permission is granted before the gallery screen is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        intent = started("SGalleryActivity", host, () -> SGalleryActivity.startActivityForResult(host, 4, "_av",
                SGalleryActivity.CLIP_SHAPE_CIRCLE, 0, 0, 256, "", null));
        SGalleryActivity gallery = open("SGalleryActivity", SGalleryActivity.class, intent, R.id.slib_aga_list_container);
        assertShown("SGalleryActivity picture grid", gallery.findViewById(R.id.smv_photo));

        // The task is given the host and its frame. The test expects openBackupDialog to add a
        // dialog fragment tagged "SOptionMenu" whose title is the backup-and-restore string.
        SBackupRestoreTask task = new SBackupRestoreTask(host, host.frame, null, null);
        task.openBackupDialog(false);
        idle(100);
        DialogFragment menu = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("SOptionMenu");
        assertNotNull("SBackupRestoreTask: no backup menu", menu);
        TextView title = menu.requireDialog().findViewById(R.id.slib_dlg_om_tv_title);
        assertEquals("SBackupRestoreTask menu", host.getString(R.string.slib_backup_and_restore), title.getText().toString());
    }

    @Test
    public void abstractBasesOpenThroughMinimalSubclasses() {
        // Styles 0 to 2 each open a fresh Tabs activity, which reads sStyle in onFrameworkCreate.
        for (int style = 0; style <= 2; style++) {
            Tabs.sStyle = style;
            Tabs tabs = open("STabsActivityBase style " + style, Tabs.class, null, R.id.slib_avt_vp_cont);
            assertShown("STabsActivityBase style " + style + " tabs", tabs.findViewById(R.id.slib_avt_lay_nav));
        }
        open("SGuideActivityBase", Guide.class, null, R.id.slib_atg_vp_cont);
        open("SSearchActivityBase", Search.class, null, R.id.slib_sra_ste_text_input);
        Share share = open("SShareActivityBase", Share.class, null, R.id.slib_sha_lay_body);
        // Seeing the body shown is not enough, so this also checks that the share body's main
        // layout received children.
        assertTrue("SShareActivityBase: share body not inflated", ((ViewGroup) share.findViewById(R.id.slib_sha_lay_main)).getChildCount() > 0);
        open("SAdActivityBase", Ad.class, null, R.id.slib_aad_lay_body);
        Sync sync = open("SSyncActivityBase", Sync.class, null, R.id.slib_syna_lay_sync_msg);
        // Expects the sync message to be the "off" text.
        assertEquals(sync.getString(R.string.slib_sync_msg_off), text(sync, R.id.slib_syna_tv_sync_msg));

        Host host = host();
        // commitNow puts the cover's view into the frame synchronously, so the click on the next
        // line reaches it.
        host.getSupportFragmentManager().beginTransaction().add(host.frame.getId(), new Cover()).commitNow();
        host.frame.getChildAt(0).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull("SBookCoverView: a tap opened nothing", intent);
        SBookContActivityBase book = open("SBookContActivityBase", SBookContActivityBase.class, intent, R.id.slib_bca_tv_title);
        assertEquals("Atlas", text(book, R.id.slib_bca_tv_title));
        // The cover's mask colour must reach the content screen unchanged, so both masks are
        // compared.
        int coverMask = ((ColorDrawable) host.findViewById(R.id.slib_bca_v_mask).getBackground()).getColor();
        assertEquals(coverMask, ((ColorDrawable) book.findViewById(R.id.slib_bca_v_mask).getBackground()).getColor());
    }

    @Test
    public void passwordScreenClosesOnlyOnTheStoredDigits() {
        Host host = host();
        // Stores the password to check against. The finally block resets it to an empty string so
        // later tests are not affected.
        SConfigsBase.setPassword("2580");
        try {
            int[] result = {0};
            SPasswordActivity.startCheckPassword(host, (resultCode, data) -> result[0] = resultCode);
            // The for-result intent is taken from the host and used to open the password screen
            // directly.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            SPasswordActivity password = open("SPasswordActivity", SPasswordActivity.class, started.intent, R.id.slib_pwa_tv_title);

            type(password, "2581");
            assertFalse("a wrong password closed the password screen", password.isFinishing());
            // A wrong entry leaves the screen open with the cancel result code set.
            assertEquals(SActivityBase.RESULT_CODE_SPX_PASSWORD_CANCEL, shadowOf(password).getResultCode());

            // Lets delayed work from the wrong attempt run before the right digits are typed.
            idle(1000);
            type(password, "2580");
            assertTrue("the right password left the password screen open", password.isFinishing());
            assertEquals(SActivityBase.RESULT_CODE_OK, shadowOf(password).getResultCode());
            // The password screen's result is handed back to the host by hand, which is what
            // invokes the callback registered at startCheckPassword.
            shadowOf(host).receiveResult(started.intent, shadowOf(password).getResultCode(), null);
            idle(100);
            assertEquals(SActivityBase.RESULT_CODE_OK, result[0]);
        } finally {
            SConfigsBase.setPassword("");
        }
    }

    /**
     * Each character indexes the key table as digit - '0', for example '5' selects the key with
     * index 5. The input must therefore hold only the digits 0 to 9. The looper is advanced after
     * every key and after the check button.
     */
    private static void type(SPasswordActivity password, String digits) {
        int[] keys = {R.id.slib_pwa_stb_0, R.id.slib_pwa_stb_1, R.id.slib_pwa_stb_2, R.id.slib_pwa_stb_3, R.id.slib_pwa_stb_4,
                R.id.slib_pwa_stb_5, R.id.slib_pwa_stb_6, R.id.slib_pwa_stb_7, R.id.slib_pwa_stb_8, R.id.slib_pwa_stb_9};
        for (char digit : digits.toCharArray()) {
            password.findViewById(keys[digit - '0']).performClick();
            idle(200);
        }
        password.findViewById(R.id.slib_pwa_sib_check).performClick();
        idle(50);
    }

    @Test
    public void controlsInflateAndDraw() {
        Host host = host();

        MonthCalendar calendar = make("SCalendarView", () -> new MonthCalendar(host));
        calendar.init(null);
        // The range ends at SDateTime.getDepoch(0) and starts 62 depochs earlier, so there is a
        // month before the last one to page back to.
        calendar.setRange(SDateTime.getDepoch(0) - 62, SDateTime.getDepoch(0));
        place(host, calendar, 1080, 1400);
        assertDraws("SCalendarView", calendar);
        assertTrue("SCalendarView: no day cell filled", calendar.updatedCells >= 42);
        assertFalse("SCalendarView: no month title", ((TextView) calendar.findViewById(R.id.slib_cv_tv_month)).getText().toString().isEmpty());
        // its range ends this month, and it pages back to the month before
        String month = ((TextView) calendar.findViewById(R.id.slib_cv_tv_month)).getText().toString();
        calendar.prevMonth();
        // The calendar is laid out again after paging so the month title read next reflects the
        // new month.
        layOut(calendar, 1080, 1400);
        assertNotEquals("SCalendarView: no month before", month, ((TextView) calendar.findViewById(R.id.slib_cv_tv_month)).getText().toString());

        SLineChart chart = make("SLineChart", () -> new SLineChart(host));
        place(host, chart, 1080, 600);
        // Values and labels are set after the chart is placed, so the chart must take them while
        // already laid out.
        chart.setValues(Arrays.asList(3f, 5f, 4f, 6f), Arrays.asList("Mon", "Tue", "Wed", "Thu"));
        assertDraws("SLineChart", chart);
        // The chart's cells live in a RecyclerView; at least one must be bound.
        assertTrue("SLineChart: no chart cells", ((RecyclerView) chart.findViewById(R.id.slib_lc_slv_list)).getChildCount() > 0);

        SColorBar bar = make("SColorBar", () -> new SColorBar(host));
        // The colour bar is placed tall and narrow, at 160 by 1400.
        place(host, bar, 160, 1400);
        assertDraws("SColorBar", bar);

        int[] closed = {0};
        // The palette is anchored on the host frame and opened with the colour bar's colours.
        SPaletteWindow palette = new SPaletteWindow(host.frame, bar.getColors());
        palette.setOnWindowClosed(result -> closed[0]++);
        make("SPaletteWindow", () -> {
            palette.open();
            return palette;
        });
        // Robolectric records the popup shown last, which is taken here to be the palette window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("SPaletteWindow did not open", popup);
        View content = popup.getContentView();
        assertNotNull("SPaletteWindow: no palette", content.findViewById(R.id.slib_pw_spv_palette));
        // The popup content is not inside the host's frame, so it is measured and laid out by hand
        // at a screen-sized area before drawing.
        layOut(content, 1080, 1920);
        assertDraws("SPaletteWindow", content);
        // Tapping close must dismiss the popup and call the close listener exactly once.
        content.findViewById(R.id.slib_pw_sib_close).performClick();
        assertFalse("SPaletteWindow stayed open", popup.isShowing());
        assertEquals(1, closed[0]);
    }

    private static <T> T make(String control, Supplier<T> factory) {
        try {
            return factory.get();
        } catch (RuntimeException e) {
            throw new AssertionError(control + " cannot inflate", e);
        }
    }

    /** Puts the control alone in the host's frame at the size and lays it out. */
    private static void place(Host host, View view, int width, int height) {
        // Removing earlier children keeps each control alone in the frame, so one control's
        // drawing is not mixed with another's.
        host.frame.removeAllViews();
        host.frame.addView(view, new FrameLayout.LayoutParams(width, height));
        layOut(view, width, height);
    }

    private static void layOut(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the control asks for, so every control is
        // drawn at a known size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        idle(100);
    }

    /** Lays the control out again, draws it into a bitmap and checks that it drew more than one colour. */
    private static void assertDraws(String control, View view) {
        // The size comes from the earlier layout. A zero size makes createBitmap throw, and that
        // failure is reported as this control failing to lay out or draw.
        int width = view.getWidth();
        int height = view.getHeight();
        int[] pixels = new int[width * height];
        try {
            layOut(view, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (RuntimeException e) {
            throw new AssertionError(control + " cannot lay out or draw", e);
        }
        boolean drawn = false;
        // Each pixel is compared with the first, and the loop stops at the first difference. A
        // blank or single-colour bitmap fails the check.
        for (int i = 1; i < pixels.length && !drawn; i++) drawn = pixels[i] != pixels[0];
        assertTrue(control + " draws nothing", drawn);
    }
}
