/*
 * Drives the home screen under Robolectric: each test starts the app through AppTestSupport, waits
 * until the update label has text, then clicks views on the pager's cards and checks their text.
 * The helpers find a card by moving the ViewPager2 to a position and looking up the fragment whose
 * tag is "f" plus the adapter's item id. FixedGeocoder replaces Geocoder for the whole class, so
 * any location resolves to one fixed address. After each test the controller started last is
 * paused, stopped and destroyed.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.widget.listview.SListView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The home screen's jobs, each from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.FixedGeocoder.class)
public class HomeScreenTest {
    /**
     * A class rule, so one instance serves every test in this class rather than one per test.
     */
    @ClassRule
    public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
    /**
     * Set by startApp and null until then, which closeApp checks.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    /** The geocoder of the device: every location lies in Tokyo. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The arguments and maxResults are ignored; one address with only country and locality
            // set comes back, so the location test can expect Tokyo whatever fix it sends.
            Address address = new Address(Locale.US);
            address.setCountryName("Japan");
            address.setLocality("Tokyo");
            return Collections.singletonList(address);
        }
    }

    @After
    public void closeApp() {
        // Guarded because a test can fail before startApp assigns the controller; the chain takes
        // the activity through its lifecycle to destruction.
        if (mController != null) mController.pause().stop().destroy();
    }

    private void startApp() throws Exception {
        mController = AppTestSupport.startApp();
        mMain = mController.get();
        // The result of idleUntil is asserted, so a label that never gets text fails the test
        // instead of letting it go on with an empty screen.
        assertTrue(AppTestSupport.idleUntil(() -> text(mMain.findViewById(R.id.tv_main_update)).length() > 0));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private ViewPager2 pager() {
        return mMain.findViewById(R.id.cdv_vp_viewer);
    }

    /** The card shown at the pager's position. */
    private View page(int position) {
        ViewPager2 pager = pager();
        // Passing false skips the smooth scroll, so the page is current at once.
        pager.setCurrentItem(position, false);
        // Fragments may not be attached right after setCurrentItem, so this waits for at least
        // one; its result is not asserted.
        AppTestSupport.idleUntil(() -> !mMain.getSupportFragmentManager().getFragments().isEmpty());
        long id = pager.getAdapter().getItemId(position);
        // Relies on page fragments being tagged "f" followed by the item id, e.g. item id 3 gives
        // tag "f3"; requireView throws if that fragment has no view.
        return mMain.getSupportFragmentManager().findFragmentByTag("f" + id).requireView();
    }

    private int lastPosition() {
        // The last card is the blank one awaiting a currency, as the choosing test shows.
        return pager().getAdapter().getItemCount() - 1;
    }

    /** Opens the currency picker from a card's flag, searches and taps the first currency found. */
    private void chooseCurrency(View card, int flagId, String search) {
        card.findViewById(flagId).performClick();
        AppTestSupport.chooseCurrency(mMain, search);
    }

    private static void press(MainActivity main, int... keys) {
        // Clicks in the order given, so the keys enter the input left to right.
        for (int key : keys) main.findViewById(key).performClick();
    }

    @Test
    public void ratesArriveAndUpdateTimeShows() throws Exception {
        startApp();
        assertTrue(text(mMain.findViewById(R.id.tv_main_update)).startsWith(mMain.getString(R.string.updated_at)));
        // A positive time stamp shows the rates reached the DataController as well as the label.
        assertTrue(DataController.getInstance(mMain).getXratesTimeStamp() > 0);
        // the location card's base currency, looked up before the download, shows once it is in
        assertEquals("CNY", text(page(0).findViewById(R.id.card_tv_base_code)));

        // turning the device rebuilds the screen and its cards
        mController.recreate();
        // recreate replaces the activity, so the field must be refreshed before views are looked
        // up.
        mMain = mController.get();
        assertEquals("CNY", text(page(0).findViewById(R.id.card_tv_base_code)));
    }

    @Test
    public void choosingCurrencyFillsCardAndAddsBlankCard() throws Exception {
        startApp();
        // Taken before choosing, so the added blank card shows up as count + 1.
        int count = pager().getAdapter().getItemCount();
        View card = page(lastPosition());
        assertEquals(mMain.getString(R.string.select_hint), text(card.findViewById(R.id.card_tv_rate_info)));

        chooseCurrency(card, R.id.card_iv_to, "usd");
        assertEquals("USD", text(card.findViewById(R.id.card_tv_to_code)));
        // The base stays CNY from the location card; the pattern needs a rate under 1 shown with
        // four decimals.
        assertTrue(text(card.findViewById(R.id.card_tv_rate_info)).matches("1 CNY = 0\\.\\d{4} USD"));
        assertEquals(count + 1, pager().getAdapter().getItemCount());

        // the currency just chosen now leads the list as a frequent one
        View next = page(lastPosition());
        next.findViewById(R.id.card_iv_to).performClick();
        // The flag starts the picker for a result; Robolectric only records the intent, so the
        // test builds the picker from it.
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        SetCurrencyActivity picker = Robolectric.buildActivity(SetCurrencyActivity.class, intent).setup().get();
        SListView list = picker.findViewById(R.id.slv_scr_list);
        // Lays the list out so its child rows exist to be read.
        AppTestSupport.layOut(list);
        assertEquals(mMain.getString(R.string.freq_currencies), text(list.getChildAt(0).findViewById(R.id.item_tv_label)));
        assertTrue(text(list.getChildAt(1).findViewById(R.id.item_tv_name)).contains("USD"));
    }

    @Test
    public void keypadBuildsFormulaAndCardShowsBothAmounts() throws Exception {
        startApp();
        View card = page(lastPosition());
        chooseCurrency(card, R.id.card_iv_to, "usd");
        // rate is USD's rate divided by CNY's; the expected base amount is the to-amount divided
        // by it.
        double rate = DataController.getInstance(mMain).getXrate("USD").rate / DataController.getInstance(mMain).getXrate("CNY").rate;

        // 12+3×4 = 24: multiplication binds tighter
        press(mMain, R.id.tv_main_btn1, R.id.tv_main_btn2, R.id.tv_main_btn_plus, R.id.tv_main_btn3,
                R.id.tv_main_btn_multiply, R.id.tv_main_btn4);
        assertEquals("24", text(card.findViewById(R.id.card_tv_to_amount)));
        assertEquals(Calculator.formatAmountString(24 / rate), text(card.findViewById(R.id.card_tv_base_amount)));
        // The equal button is visible while the amount comes from a formula.
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_sib_equal).getVisibility());
        assertTrue(text(card.findViewById(R.id.card_tv_formula)).length() > 0);

        // a term divided by zero counts as 0: 12+3×4÷0 = 12
        press(mMain, R.id.tv_main_btn_divide, R.id.tv_main_btn0);
        assertEquals("12", text(card.findViewById(R.id.card_tv_to_amount)));

        // delete drops the last operand, "=" makes the amount the formula
        press(mMain, R.id.iv_main_btn_del, R.id.iv_main_btn_del);
        // The two deletes remove "0" and then "÷", leaving 12+3×4 = 24 again.
        assertEquals("24", text(card.findViewById(R.id.card_tv_to_amount)));
        card.findViewById(R.id.card_sib_equal).performClick();
        // The equal button hides once the formula is applied.
        assertEquals(View.GONE, card.findViewById(R.id.card_sib_equal).getVisibility());
    }

    @Test
    public void switchSwapsCurrenciesAndConvertsAmount() throws Exception {
        startApp();
        View card = page(lastPosition());
        chooseCurrency(card, R.id.card_iv_to, "usd");
        // Read before the switch, because this base amount must become the new to-amount.
        String converted = text(card.findViewById(R.id.card_tv_base_amount));

        card.findViewById(R.id.card_sib_switch).performClick();
        assertEquals("CNY", text(card.findViewById(R.id.card_tv_to_code)));
        assertEquals("USD", text(card.findViewById(R.id.card_tv_base_code)));
        assertEquals(converted, text(card.findViewById(R.id.card_tv_to_amount)));
        // The rate is now given per USD, with any integer part and four decimals.
        assertTrue(text(card.findViewById(R.id.card_tv_rate_info)).matches("1 USD = \\d+\\.\\d{4} CNY"));
    }

    @Test
    public void closingCardAsksFirstAndKeysReachTheCardThenShown() throws Exception {
        startApp();
        int position = lastPosition();
        View card = page(position);
        chooseCurrency(card, R.id.card_iv_to, "eur");
        View next = page(lastPosition());
        chooseCurrency(next, R.id.card_iv_to, "usd");
        // Two filled cards now exist, EUR at position and USD after it, plus a blank one; going
        // back makes the EUR card current.
        page(position);
        int count = pager().getAdapter().getItemCount();
        assertEquals(mMain.getString(R.string.close_card), text(card.findViewById(R.id.card_stb_loc_close)));

        card.findViewById(R.id.card_stb_loc_close).performClick();
        assertEquals(mMain.getString(R.string.close_question), text(mMain.findViewById(R.id.slib_pw_tv_title)));
        // The second button cancels, so the count is unchanged.
        mMain.findViewById(R.id.slib_pw_stb_btn2).performClick();
        assertEquals(count, pager().getAdapter().getItemCount());

        card.findViewById(R.id.card_stb_loc_close).performClick();
        // The first button confirms; the count is awaited, since it may drop only after the looper
        // runs.
        mMain.findViewById(R.id.slib_pw_stb_btn1).performClick();
        AppTestSupport.idleUntil(() -> pager().getAdapter().getItemCount() < count);
        assertEquals(count - 1, pager().getAdapter().getItemCount());
        // The pager stays at the same position, which now holds the USD card that followed.
        assertEquals(position, pager().getCurrentItem());
        press(mMain, R.id.tv_main_btn7);
        // The key reaches the card now shown, not the closed one.
        assertEquals("7", text(next.findViewById(R.id.card_tv_to_amount)));
    }

    @Test
    public void currencyNamesOfANewDeviceLanguageArrive() throws Exception {
        // The default locale is saved and restored in finally, so later tests keep their language.
        Locale before = Locale.getDefault();
        try {
            startApp();
            // dc is kept across restarts; the waits after each new start read names through it.
            DataController dc = DataController.getInstance(mMain);
            assertTrue(AppTestSupport.idleUntil(() -> "US Dollar".equals(dc.getCurrencyName("USD"))));
            // Closed by hand before the locale changes so the next startApp builds a fresh
            // activity; closeApp later destroys only the controller started last.
            mController.pause().stop().destroy();

            Locale.setDefault(Locale.CHINA);
            startApp();
            assertTrue(AppTestSupport.idleUntil(() -> "\u7f8e\u5143".equals(dc.getCurrencyName("USD"))));
            mController.pause().stop().destroy();

            // a language without a region: the server has no names in it and sends English ones
            Locale.setDefault(Locale.FRENCH);
            startApp();
            assertTrue(AppTestSupport.idleUntil(() -> "US Dollar".equals(dc.getCurrencyName("USD"))));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void locationCardTakesCurrencyOfTheFix() throws Exception {
        // Both permissions are granted so the screen starts locating when it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        startApp();
        View card = page(0);
        // Before any fix arrives, the close button shows the locating text.
        assertEquals(mMain.getString(com.velsadex.slib.R.string.slib_loc_locating), text(card.findViewById(R.id.card_stb_loc_close)));

        // the screen's location service has GPS on and the network provider off, so the fix comes from GPS
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        // The coordinates do not decide the result, since FixedGeocoder returns Tokyo for any
        // location.
        fix.setAccuracy(50);
        // the screen's own location service, which its listener is registered with
        shadowOf(mMain.getSystemService(LocationManager.class)).simulateLocation(fix);
        // JPY follows from the geocoder's country; the wait covers the geocoding and rate update.
        assertTrue(AppTestSupport.idleUntil(() -> "JPY".equals(text(card.findViewById(R.id.card_tv_to_code)))));
        assertTrue(text(card.findViewById(R.id.card_stb_loc_close)).contains("Tokyo"));
        // The base stays CNY while the to-currency comes from the fix.
        assertTrue(text(card.findViewById(R.id.card_tv_rate_info)).matches("1 CNY = \\d+\\.\\d{4} JPY"));
    }

    @Test
    public void savingConversionAddsRecord() throws Exception {
        startApp();
        View card = page(lastPosition());
        chooseCurrency(card, R.id.card_iv_to, "usd");
        // Counted before saving, so the new record shows up as records + 1.
        int records = DataController.getInstance(mMain).getRecords().size();

        View save = card.findViewById(R.id.card_sib_save);
        save.performClick();
        assertEquals(records + 1, DataController.getInstance(mMain).getRecords().size());
        // Right after saving, the button hides and the tip shows; later the button comes back on
        // its own and the tip hides.
        assertEquals(View.GONE, save.getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_ttv_tip).getVisibility());
        assertTrue(AppTestSupport.idleUntil(() -> save.getVisibility() == View.VISIBLE));
        assertNotEquals(View.VISIBLE, card.findViewById(R.id.card_ttv_tip).getVisibility());
    }
}
