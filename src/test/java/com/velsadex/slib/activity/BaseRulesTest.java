/*
 * Checks three rules of the base library under Robolectric: the colorful-mode helper recolouring
 * views by id for normal and night mode, SProbability's fixed odds and weighted picks, and the
 * error code and message SHttpApi reports. A loopback HTTP server is started once for the class
 * and shared by the API test. post() sends one request and then drives the main looper until one
 * of the callbacks has written its result.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velsadex.slib.activity.SColorfulModeInterface.ColorfulType;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SProbability;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** Rules the base screen rests on: colorful mode, random choices, the API client's error mapping. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {
    /** Answers /page with a proxy's error page and /bare with an error code but no error text. */
    private static HttpServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which the API test
        // reads back from getAddress().
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path and chooses its answer only by whether the path ends in
        // "/page".
        sServer.createContext("/", ex -> {
            boolean page = ex.getRequestURI().getPath().endsWith("/page");
            byte[] out = (page ? "<html><body>502 Bad Gateway</body></html>" : "{\"code\":200001}").getBytes(StandardCharsets.UTF_8);
            // "/page" gets status 502 with an HTML body; every other path gets 200 with JSON that
            // carries a code but no message. The test expects -2 for the first case and 200001
            // with an empty message for the second.
            ex.sendResponseHeaders(page ? 502 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop(0);
    }

    @Test
    public void colorfulModeAppliesLightOrDarkValues() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView text = new TextView(root.getContext());
        text.setId(1);
        View nightOnly = new View(root.getContext());
        nightOnly.setId(2);
        // The blue background is set beforehand so the test can see that normal mode leaves this
        // view alone, because its entry has only one colour.
        nightOnly.setBackgroundColor(Color.BLUE);
        root.addView(text);
        root.addView(nightOnly);

        SColorfulModeInterface.Helper helper = new SColorfulModeInterface.Helper();
        helper.addColorfulItem(1, 0, ColorfulType.TEXT_COLOR, Color.RED, Color.WHITE);
        // With a single colour, the assertions below show it takes effect in night mode only. In
        // normal mode the view keeps its own background.
        helper.addColorfulItem(2, 0, ColorfulType.BACKGROUND_COLOR, Color.BLACK);
        // Id 3 matches no view under root, so every update must skip this entry without failing.
        helper.addColorfulItem(3, 0, ColorfulType.TEXT_COLOR, Color.RED, Color.WHITE);

        helper.updateColorfulMode(root, SConfigsBase.COLORFUL_MODE_NORMAL);
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) nightOnly.getBackground()).getColor());

        helper.updateColorfulMode(root, SConfigsBase.COLORFUL_MODE_NIGHT);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(Color.BLACK, ((ColorDrawable) nightOnly.getBackground()).getColor());

        // registering the same view, key and type again replaces the entry, so one removal drops it
        helper.addColorfulItem(1, 0, ColorfulType.TEXT_COLOR, Color.GREEN, Color.YELLOW);
        helper.updateColorfulMode(root, SConfigsBase.COLORFUL_MODE_NORMAL);
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        // The removal names the entry by its colour. Afterwards, night mode leaves the text GREEN,
        // which shows the view keeps its last colour once its entry is gone.
        helper.removeColorfulItem(1, 0, ColorfulType.TEXT_COLOR, Color.GREEN);
        helper.updateColorfulMode(root, SConfigsBase.COLORFUL_MODE_NIGHT);
        assertEquals(Color.GREEN, text.getCurrentTextColor());
    }

    @Test
    public void probabilityHonoursBoundsAndWeights() {
        // Weights 0 and -2 must never be chosen. Index 1 should win about three times as often as
        // index 3, roughly 1500 against 500 picks out of 2000.
        SProbability weighted = new SProbability(Arrays.asList(0, 3, -2, 1));
        int[] picks = new int[4];
        for (int i = 0; i < 2000; i++) {
            // Both bounds are checked on every pass, so even a rare random slip at 0 or 100 would
            // be caught.
            assertFalse(SProbability.hit(0));
            assertTrue(SProbability.hit(100));
            picks[weighted.elect()]++;
        }
        assertEquals(0, picks[0]);
        assertEquals(0, picks[2]);
        assertTrue(picks[1] > picks[3] && picks[3] > 0);
        // A null weight list still elects index 0 rather than failing.
        assertEquals(0, new SProbability(null).elect());
    }

    @Test
    public void apiErrorsMapToCodes() throws Exception {
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/api/";
        // The expected "-2 " is code -2 followed by an empty message. A null message would read
        // "-2 null" and fail.
        assertEquals("-2 ", post(base, "page"));
        assertEquals("200001 ", post(base, "bare"));

        int closed;
        // The socket is opened only to reserve a free port and is closed straight away, so nothing
        // listens there. The request should fail with code -1 and a non-empty message.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String unreachable = post("http://127.0.0.1:" + closed + "/api/", "stat/ckin");
        assertTrue(unreachable, unreachable.startsWith("-1 ") && unreachable.length() > 3);
    }

    /** Posts through SHttpApi and answers the error reported as "code message", or "done". */
    private static String post(String base, String path) {
        // A one-element array lets the anonymous callback write the outcome back to this method.
        String[] result = new String[1];
        new SHttpApi(base).post(path, null, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                result[0] = "done";
            }

            @Override
            public void onError(int errCode, String errMsg) {
                result[0] = errCode + " " + errMsg;
            }
        });
        // Each pass advances the main looper so callbacks posted there can run, then sleeps to
        // give the request's own thread time. After 10 seconds, or on interrupt, null is returned
        // and the caller's assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return result[0];
    }
}
