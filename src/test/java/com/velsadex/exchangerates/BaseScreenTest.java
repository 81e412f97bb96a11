/*
 * Starts the home screen from the launcher intent and checks the start-up work of the library's
 * base screen: the splash, the device and account check-ins, and the analytics report, all
 * answered by the ApiServer. startApp zeroes the stored splash and check-in times so both are due
 * on every start. It then runs the splash to its end by hand and returns the home screen. The
 * account tests store an account through SUserAcc first, so the start-up check-in runs for that
 * account.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The library's base screen (SActivityBase) as the home screen starts on it: splash, check-ins, analytics. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {
    /**
     * One server for the class; each test creates its own account on it.
     */
    @ClassRule
    public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
    private ActivityController<MainActivity> mController;

    @Before
    public void loadPreferences() {
        // Reloads the preferences before each test so the SConfigsBase setters below act on
        // current storage.
        SConfigsBase.load(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeApp() {
        if (mController != null) mController.pause().stop().destroy();
    }

    /** A first start from the launcher, with the check-in due: the splash shows, counts down, closes and hands back. */
    private MainActivity startApp() {
        // Zero for both times makes the splash and the check-in due, so every start shows the
        // splash and checks in.
        SConfigsBase.setLastShowSplashTime(0);
        SConfigsBase.setLastQueryStatTime(0);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = mController.get();

        // the location card asks for its permissions first; the screen started is the splash
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (started.intent.getComponent() == null) started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SSplashActivity.class.getName(), started.intent.getComponent().getClassName());
        mController.pause();
        ActivityController<SSplashActivity> splash = Robolectric.buildActivity(SSplashActivity.class, started.intent).setup();
        assertTrue(AppTestSupport.idleUntil(() -> splash.get().isFinishing()));
        // The splash's result is handed back while main is paused, then main resumes.
        shadowOf(main).receiveResult(started.intent, shadowOf(splash.get()).getResultCode(), shadowOf(splash.get()).getResultIntent());
        splash.pause().stop().destroy();
        mController.resume();
        assertFalse(main.isFinishing());
        // Nothing else is started once the splash has closed.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        return main;
    }

    /** Stores an account as a log-in does: the server's account fields saved through SUserAcc. */
    private static void logIn(long id, String token, String email) {
        SUserAcc acc = new SUserAcc();
        // Cleared first so fields from an earlier test do not linger in the saved account.
        acc.clear();
        acc.id = id;
        acc.token = token;
        acc.email = email;
        acc.save();
    }

    @Test
    public void startChecksInAndStoresServerAnswers() {
        // Epoch seconds before the start; the stored check-in time must be no earlier than this.
        int before = SDateTime.getEpochTime();
        // Non-empty flags, so finding them empty proves the check-in replaced them.
        SConfigsBase.setServerFlags("flags from an earlier check-in");
        startApp();

        assertTrue(SConfigsBase.getLastQueryStatTime() >= before);
        // stat/ckin: the stand-in has no flags for this package
        assertTrue(AppTestSupport.idleUntil(() -> SConfigsBase.getServerFlags().isEmpty()));
        // qanalyse/rpt: the device id the server filed the report under
        assertTrue(AppTestSupport.idleUntil(() -> SConfigsBase.getDeviceId() > 0));
    }

    @Test
    public void accountCheckInAppliesServerSettings() {
        Context context = RuntimeEnvironment.getApplication();
        int id = SERVER.api.createAccount("ckin@example.com", "secret1");
        String token = SERVER.api.tokenOf(id);
        logIn(id, token, "ckin@example.com");
        // Local values that the server's settings must replace.
        Configs.setBaseCurrency("CNY");
        Configs.setDefaultAmount(100);

        // settings saved from another device a minute after this one last synced
        Params saved = new Params();
        // Starts from the stored params, so every field not set below keeps its local value.
        saved.load();
        saved.baseCurrency = "USD";
        saved.defaultAmount = 500;
        saved.version = BuildConfig.VERSION_NAME;
        // Sixty seconds past the last sync; for a last sync of 1000 the server copy is stamped
        // 1060 and is newer.
        saved.timestamp = Configs.getParamsLastSyncTimestamp() + 60;
        Map<String, String> form = new HashMap<>();
        form.put("id", "" + id);
        form.put("token", token);
        form.put("gid", SAppInfo.getGroupId(context));
        form.put("pkg", context.getPackageName());
        form.put("params", new Gson().toJson(saved));
        AtomicBoolean stored = new AtomicBoolean();
        // Posted through the library's own HTTP client; null from getParseClass is returned for
        // the answer's parse class.
        new SHttpApi(SERVER.api.apiUrlPrefix()).post("groups/setparams", form, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                stored.set(true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
        // Waits for onDone; onError does nothing, so a failed post shows as a timeout.
        assertTrue(AppTestSupport.idleUntil(stored::get));

        startApp();
        assertTrue(AppTestSupport.idleUntil(() -> "USD".equals(Configs.getBaseCurrency())));
        assertEquals(500, Configs.getDefaultAmount());
        // After applying them, the app records the server copy's timestamp as its last sync.
        assertEquals(saved.timestamp, Configs.getParamsLastSyncTimestamp());
        assertEquals(id, SUserAcc.getId());
    }

    @Test
    public void accountCheckInWithStaleTokenLogsOut() {
        int id = SERVER.api.createAccount("stale@example.com", "secret1");
        // Stores the account with a fixed token rather than the one tokenOf returns.
        logIn(id, "0123456789abcdef0123456789abcdef", "stale@example.com");

        startApp();
        // The check-in at start is expected to reject the token and clear the stored id.
        assertTrue(AppTestSupport.idleUntil(() -> SUserAcc.getId() == 0));
        SUserAcc acc = new SUserAcc();
        acc.load();
        // Token and email are emptied too, not only the id.
        assertEquals("", acc.token);
        assertEquals("", acc.email);
    }
}
