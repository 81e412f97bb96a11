/*
 * Shared helpers for the app's tests. A JUnit rule runs one ApiServer per test class and points
 * the app at it through a system property. A polling loop advances Robolectric's main looper while
 * real background threads run. Other helpers lay views out at a fixed screen size, drive the
 * currency picker, and start the app from the manifest's launcher intent. Screens started for
 * result are never run by Robolectric, so each helper builds them from the recorded intent and
 * hands the result back to the caller by hand.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Starts the stand-in server, points the app at it and starts the app as its launcher does:
 * the launch intent from the manifest, the splash of a first start, its result handed back.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The stand-in server for one test class, with the app pointed at it. */
    static final class Server extends ExternalResource {
        /**
         * Null until before() runs; tests read it only inside test methods.
         */
        ApiServer api;

        @Override
        protected void before() throws IOException {
            api = startServer();
        }

        @Override
        protected void after() {
            api.stop();
        }
    }

    static ApiServer startServer() throws IOException {
        ApiServer server = ApiServer.start();
        // The prefix goes into the system property slib.apiUrlPrefix; the property is global, so
        // the last server started is the one it names.
        System.setProperty("slib.apiUrlPrefix", server.apiUrlPrefix());
        return server;
    }

    /** Runs the main looper, and the clock by steps of 50 ms, until the condition holds or 10 s pass. */
    static boolean idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper clock on by 50 ms and runs what falls due; the short real
            // sleep gives background threads, such as HTTP calls, time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, without checking the condition again.
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /** Lays a view out at the size of a 1080x1920 screen, so that lists create their rows. */
    static void layOut(View view) {
        // EXACTLY specs force 1080 by 1920 whatever size the view asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Runs the currency picker that caller has just started for result: searches, taps the first
     * currency found and hands the picker's result back to caller.
     */
    static void chooseCurrency(Activity caller, String search) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(SetCurrencyActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<SetCurrencyActivity> controller = Robolectric.buildActivity(SetCurrencyActivity.class, started.intent).setup();
        SetCurrencyActivity picker = controller.get();
        RecyclerView list = picker.findViewById(R.id.slv_scr_list);
        // The unfiltered row count; the wait below ends once the search has shrunk the list, and
        // if the search matches every row it runs the full 10 s.
        int all = list.getAdapter().getItemCount();
        ((EditText) picker.findViewById(R.id.et_scr_search)).setText(search);
        idleUntil(() -> list.getAdapter().getItemCount() < all);
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only currency rows contain item_tv_name, so label rows are skipped and the first
            // currency row is tapped.
            if (list.getChildAt(i).findViewById(R.id.item_tv_name) != null) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        // Tapping a currency must finish the picker with its result.
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.pause().stop().destroy();
        // The condition holds at once, so this runs one 50 ms step of pending main-looper tasks
        // after the picker closes.
        idleUntil(() -> true);
    }

    /** Launches the manifest's launcher activity; a first start shows the splash, which is run until it closes. */
    static ActivityController<MainActivity> startApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent the package manager builds from the manifest's launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> cls = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(cls, launch).setup();

        ShadowActivity shadow = shadowOf(main.get());
        Intent started = null;
        // Drains every for-result intent; those without a component are skipped, and the last one
        // with a component is kept.
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null) started = next.intent;
        }
        // The splash is recognised by the end of its class name; on any other start nothing more
        // is run.
        if (started != null && started.getComponent().getClassName().endsWith("SSplashActivity")) {
            // Main is paused while the splash runs and resumed after its result is in, as on a
            // real return.
            main.pause();
            ActivityController<? extends Activity> splash = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            idleUntil(() -> splash.get().isFinishing());
            shadow.receiveResult(started, shadowOf(splash.get()).getResultCode(), shadowOf(splash.get()).getResultIntent());
            splash.pause().stop().destroy();
            main.resume();
        }
        return main;
    }
}
