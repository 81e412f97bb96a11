/*
 * Checks the data rules directly on Configs and DataController, without a screen, except the
 * throttle test, which builds MainActivity only to reach its API client. dc() loads preferences
 * and returns the DataController, and rate() builds a USD-based XRate. Each updateXrates call
 * replaces the set that getXrate later reads, so a code missing from the newest array comes back
 * null.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velsadex.slib.info.SConfigsBase;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules that the home screen and the settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @ClassRule
    public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

    /**
     * Preferences are loaded before the controller is fetched, so each test starts from stored
     * settings.
     */
    private static DataController dc() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        return DataController.getInstance(RuntimeEnvironment.getApplication());
    }

    private static XRate rate(int id, String code, double value) {
        XRate xrate = new XRate();
        xrate.id = id;
        xrate.timestamp = 1;
        xrate.base_code = "USD";
        xrate.to_code = code;
        xrate.rate = value;
        return xrate;
    }

    @Test
    public void defaultAmountChoicesClampAndRoundUp() {
        // Indexes clamp at both ends: -3 gives the first choice, 1, and 20 gives the last, 10000.
        // Amounts round up to the next choice: 150 lands on index 3, which holds 200. Anything
        // above the last choice, such as 20000, maps to the last index, 8.
        assertEquals(9, Configs.getDefaultAmountMax());
        assertEquals(1, Configs.getDefaultAmountAt(-3));
        assertEquals(200, Configs.getDefaultAmountAt(3));
        assertEquals(10000, Configs.getDefaultAmountAt(20));
        assertEquals(3, Configs.getDefaultAmountIndex(150));
        assertEquals(0, Configs.getDefaultAmountIndex(1));
        assertEquals(8, Configs.getDefaultAmountIndex(20000));
    }

    @Test
    public void replacedRatesReachCards() {
        DataController dc = dc();
        dc.updateXrates(new XRate[] {rate(1, "USD", 1), rate(2, "EUR", 0.9)});
        assertEquals(0.9, dc.getXrate("EUR").rate, 1e-9);
        // The second array replaces the first; GBP was never supplied, so it is null.
        dc.updateXrates(new XRate[] {rate(1, "USD", 1), rate(2, "EUR", 0.8)});
        assertEquals(0.8, dc.getXrate("EUR").rate, 1e-9);
        assertNull(dc.getXrate("GBP"));

        // a device that writes decimals with a comma
        Locale before = Locale.getDefault();
        // German formatting writes 0.75 as 0,75; the stored rate must still read back as 0.75.
        Locale.setDefault(Locale.GERMANY);
        try {
            dc.updateXrates(new XRate[] {rate(1, "USD", 1), rate(2, "EUR", 0.75)});
            assertEquals(0.75, dc.getXrate("EUR").rate, 1e-9);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void currencyMissingBeforeDownloadIsFoundAfterIt() {
        DataController dc = dc();
        // The currency must be unknown before the download delivers it.
        assertNull(dc.getCurrency("NOK"));
        Currency nok = new Currency();
        nok.code = "NOK";
        nok.name = "Norwegian Krone";
        nok.lang = com.velsadex.slib.info.SAppInfo.getLang();
        dc.updateCurrencies(new Currency[] {nok});
        assertNotNull(dc.getCurrency("NOK"));
    }

    @Test
    public void locationCardLeadsWhateverItsAge() {
        DataController dc = dc();
        Card plain = new Card();
        dc.addCard(plain);
        Card located = new Card();
        // The location card is created 100 later than the plain card, yet it must still come
        // first.
        located.autoLoc = Card.AUTO_LOC_TO;
        located.createdAt = plain.createdAt + 100;
        dc.addCard(located);
        List<Integer> ids = dc.getCardIds();
        assertEquals(located.id, (int) ids.get(0));
        assertTrue(ids.indexOf(plain.id) > 0);
    }

    @Test
    public void ratesAreAskedForAtMostOnceIn120SecondsApartFromCurrencies() {
        // Only create() runs, enough to build the API client without starting the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        DataController dc = DataController.getInstance(main);
        AtomicInteger answers = new AtomicInteger();
        // The first request must reach the server and fill the rates, JPY among them.
        main.getApi().updateXrates(answers::incrementAndGet);
        assertTrue(AppTestSupport.idleUntil(() -> answers.get() == 1));
        assertTrue(dc.getXrate("JPY") != null);

        // Local rates are cut to USD alone, so a second fetch would show up as JPY coming back.
        dc.updateXrates(new XRate[] {rate(1, "USD", 1)});
        main.getApi().updateXrates(answers::incrementAndGet);
        // Within 120 seconds the second request gets no answer and does no refetch; the wait's
        // result is deliberately ignored, and JPY stays missing.
        AppTestSupport.idleUntil(() -> answers.get() > 1);
        assertEquals(1, answers.get());
        assertNull(dc.getXrate("JPY"));

        // currencies are throttled on their own
        main.getApi().updateCurrencies(answers::incrementAndGet);
        assertTrue(AppTestSupport.idleUntil(() -> answers.get() == 2));
    }
}
