/*
 * Each test starts the app and opens Settings from the home screen, keeping both controllers with
 * home paused behind Settings. backToHome destroys Settings and resumes home, so the home pager
 * reflects the change just made. The helpers read home cards through ViewPager2's fragment tags,
 * fetch pages over HTTP, and post to the test server's check-in endpoint to read back the params
 * it stores for an account. closeApp destroys whatever is still alive, newest first, and saves a
 * newly built account over the stored one, so a signed-in account does not carry into the next
 * test.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SUserAcc;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings' rows, each from the app's start: base currency, auto locating, share, score, version, pages, upload. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @ClassRule
    public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private ActivityController<MainActivity> mMain;
    private ActivityController<SettingsActivity> mSettings;

    @After
    public void closeApp() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            // Settings may already be destroyed by backToHome, so only live activities are torn
            // down.
            if (!mControllers.get(i).get().isDestroyed()) mControllers.get(i).pause().stop().destroy();
        }
        new SUserAcc().save();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        // Fails at once if the intent targets a different screen than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller;
    }

    /** Starts the app and opens Settings from the home screen, which stays paused behind it. */
    private SettingsActivity openSettings() throws Exception {
        mMain = AppTestSupport.startApp();
        mControllers.add(mMain);
        MainActivity main = mMain.get();
        // Waits until home has finished its first load before Settings opens.
        assertTrue(AppTestSupport.idleUntil(() -> text(main, R.id.tv_main_update).length() > 0));
        main.findViewById(R.id.sib_main_settings).performClick();
        // Home is paused as Android would pause it when Settings covers it.
        mMain.pause();
        mSettings = build(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        return mSettings.get();
    }

    /** Closes Settings and resumes the home screen. */
    private void backToHome() {
        mSettings.pause().stop().destroy();
        mMain.resume();
        // The condition holds at once; the call is made only for the queued main-thread work it
        // lets run.
        AppTestSupport.idleUntil(() -> true);
    }

    private ViewPager2 pager() {
        return mMain.get().findViewById(R.id.cdv_vp_viewer);
    }

    /** The card at the pager's position. */
    private View page(int position) {
        // Switching without smooth scrolling lands on the page at once.
        pager().setCurrentItem(position, false);
        AppTestSupport.idleUntil(() -> true);
        long id = pager().getAdapter().getItemId(position);
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which is how
        // the card's fragment is found.
        return mMain.get().getSupportFragmentManager().findFragmentByTag("f" + id).requireView();
    }

    /** The settings the server keeps for the account, as its check-in answers them. */
    private static JsonObject serverParams(int id) throws Exception {
        // The check-in form carries the account id and its token, both taken from the test server.
        String form = "gid=1&pkg=com.velsadex.exchangerates&id=" + id + "&token=" + SERVER.api.tokenOf(id);
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.api.apiUrlPrefix() + "groups/ckin").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            JsonObject answer = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // The params arrive as a JSON string inside body; an empty string means nothing is
            // stored yet and becomes an empty object.
            String params = answer.getAsJsonObject("body").get("params").getAsString();
            return params.isEmpty() ? new JsonObject() : new Gson().fromJson(params, JsonObject.class);
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void baseCurrencyIsShownKeptAndUsedByNewCards() throws Exception {
        SettingsActivity settings = openSettings();
        // Chooses a currency different from the current base, so the change is always visible.
        String base = Configs.getBaseCurrency().equals("GBP") ? "EUR" : "GBP";
        settings.findViewById(R.id.lay_set_base_cur).performClick();
        AppTestSupport.chooseCurrency(settings, base.toLowerCase());
        assertEquals(base, Configs.getBaseCurrency());
        assertEquals(base.equals("GBP") ? "British Pound" : "Euro", text(settings, R.id.tv_set_base_cur));

        backToHome();
        int count = pager().getAdapter().getItemCount();
        // The assertions expect that choosing a currency from the last page's to-currency button
        // adds one card.
        page(count - 1).findViewById(R.id.card_iv_to).performClick();
        AppTestSupport.chooseCurrency(mMain.get(), "usd");
        assertEquals(count + 1, pager().getAdapter().getItemCount());
        // The new card sits at index count and must take the base currency set in Settings.
        assertEquals(base, ((TextView) page(count).findViewById(R.id.card_tv_base_code)).getText().toString());
    }

    @Test
    public void autoLocatingSwitchRemovesAndRestoresLocationCard() throws Exception {
        // Two rounds test both directions, on to off and off to on, whatever the stored state is
        // at the start.
        for (int i = 0; i < 2; i++) {
            SettingsActivity settings = openSettings();
            boolean on = Configs.isAutoLocatingOn();
            int count = pager().getAdapter().getItemCount();
            settings.findViewById(R.id.sis_set_auto_loc).performClick();
            assertEquals(!on, Configs.isAutoLocatingOn());

            backToHome();
            // Turning locating off removes the location card and hides the indicator; turning it
            // on adds the card and shows the indicator.
            assertEquals(on ? count - 1 : count + 1, pager().getAdapter().getItemCount());
            assertEquals(on ? View.GONE : View.VISIBLE, mMain.get().findViewById(R.id.iv_main_ind_pos).getVisibility());
            assertEquals(!on, DataController.getInstance(settings).hasAutoLocCard());
            // Tears down this round's screens and empties the list, so the next round starts fresh
            // and the final closeApp does not repeat the work.
            closeApp();
            mControllers.clear();
        }
    }

    @Test
    public void shareScoreAndVersion() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("V1.3.24", text(settings, R.id.tv_set_ver));

        settings.findViewById(R.id.lay_set_share).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(settings.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The typed getParcelableExtra overload needs API 33 or later.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(settings.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.lay_set_score).performClick();
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.velsadex.exchangerates", market.getDataString());
        // Tapping Score also marks the app as scored.
        assertTrue(Configs.isAlreadyScored());
    }

    @Test
    public void faqAndTermsOpenTheirPages() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.lay_set_faq).performClick();
        SBrowserActivity faq = build(SBrowserActivity.class, shadowOf(settings).getNextStartedActivity()).get();
        assertEquals(settings.getString(R.string.slib_faq), text(faq, R.id.slib_browser_tv_title));
        // FAQ loads from the app's bundled assets, not from the server.
        assertEquals("file:///android_asset/web/faq.html",
                shadowOf((WebView) faq.findViewById(R.id.slib_browser_wv_cont)).getLastLoadedUrl());
        try (InputStream page = faq.getAssets().open("web/faq.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("location card"));
        }

        settings.findViewById(R.id.lay_set_terms_of_use).performClick();
        STermsOfUseActivity terms = build(STermsOfUseActivity.class, shadowOf(settings).getNextStartedActivity()).get();
        // Each Terms row is paired with the string its browser page should show as its title.
        Map<Integer, Integer> rows = new HashMap<>();
        rows.put(R.id.slib_tua_lay_user_terms, R.string.slib_user_terms);
        rows.put(R.id.slib_tua_lay_privacy_policy, R.string.slib_privacy_policy);
        for (Map.Entry<Integer, Integer> row : rows.entrySet()) {
            terms.findViewById(row.getKey()).performClick();
            SBrowserActivity browser = build(SBrowserActivity.class, shadowOf(terms).getNextStartedActivity()).get();
            String title = terms.getString(row.getValue());
            assertEquals(title, text(browser, R.id.slib_browser_tv_title));
            String url = shadowOf((WebView) browser.findViewById(R.id.slib_browser_wv_cont)).getLastLoadedUrl();
            // These pages come from the test server's web endpoint; the fetch checks that their
            // heading matches the title.
            assertTrue(url.startsWith(SERVER.api.apiUrlPrefix() + "groups/web?page="));
            assertTrue(get(url).contains("<h1>" + title + "</h1>"));
        }
    }

    @Test
    public void authorsWorksListsOtherProductsFromServer() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.lay_set_authors_works).performClick();
        SAuthorsWorksActivity works = build(SAuthorsWorksActivity.class, shadowOf(settings).getNextStartedActivity()).get();
        RecyclerView list = works.findViewById(R.id.slib_awa_slv_list);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        assertEquals("Small Tools Team", text(works, R.id.slib_awa_tv_team_name));
        assertEquals(View.VISIBLE, works.findViewById(R.id.slib_awa_lay_team).getVisibility());

        AppTestSupport.layOut(list);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.slib_tv_item_name)).getText().toString(), row);
        }
        assertTrue(rows.containsKey("Notes"));
        // The app itself must not appear in its own list of other products.
        assertFalse(rows.containsKey(settings.getString(R.string.app_name)));
        View converter = rows.get("Unit Converter");
        assertNotNull(converter);
        // Only the promoted product shows the promotion marker; the others keep it INVISIBLE.
        assertEquals(View.VISIBLE, converter.findViewById(R.id.slib_iv_item_pmt).getVisibility());
        assertEquals(View.INVISIBLE, rows.get("Notes").findViewById(R.id.slib_iv_item_pmt).getVisibility());

        converter.performClick();
        assertEquals("market://details?id=com.example.unitconverter", shadowOf(works).getNextStartedActivity().getDataString());
    }

    @Test
    public void changedSettingReachesServerAfterOneSecond() throws Exception {
        SettingsActivity settings = openSettings();
        // Signs an account in by saving its id and token, which gives settings changes an account
        // to reach on the server.
        int id = SERVER.api.createAccount("settings@example.com", "pw-123");
        SUserAcc acc = new SUserAcc();
        acc.clear();
        acc.id = id;
        acc.token = SERVER.api.tokenOf(id);
        acc.email = "settings@example.com";
        acc.save();

        boolean on = Configs.isAutoLocatingOn();
        // Three taps leave a net change of one toggle from the starting state.
        settings.findViewById(R.id.sis_set_auto_loc).performClick();
        settings.findViewById(R.id.sis_set_auto_loc).performClick();
        settings.findViewById(R.id.sis_set_auto_loc).performClick();
        // After half a second, nothing has reached the server yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(serverParams(id).has("isAutoLocatingOn"));
        // The test expects the toggles to reach the server as one upload, about a second after the
        // taps, carrying the final value.
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                return serverParams(id).has("isAutoLocatingOn");
            } catch (Exception e) {
                return false;
            }
        }));
        JsonObject params = serverParams(id);
        assertEquals(!on, params.get("isAutoLocatingOn").getAsBoolean());
        // The upload carries the other settings too, such as the base currency.
        assertEquals(Configs.getBaseCurrency(), params.get("baseCurrency").getAsString());
    }
}
