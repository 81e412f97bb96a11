/*
 * Runs the app once against a freshly started ApiServer, waits for the home screen's update time
 * to fill, prints every visible non-empty text, and writes a 1080x1920 PNG of the screen to
 * target/app-start.png. The server is started and stopped here rather than through a class rule;
 * the finally block stops it even when a step throws.
 */
package com.velsadex.exchangerates;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ApiServer;

/**
 * The start command (README): the app against the stand-in server, from the launcher to the
 * home screen with its first rates; prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ApiServer server = AppTestSupport.startServer();
        try {
            MainActivity main = AppTestSupport.startApp().get();
            // The result is ignored, so the dump and screenshot are still made if the rates do not
            // arrive within 10 s.
            AppTestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.tv_main_update)).getText().length() > 0);

            View root = main.getWindow().getDecorView();
            // The decor view is laid out first so lists have created their rows before texts are
            // collected and drawn.
            AppTestSupport.layOut(root);
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Screen: " + main.getClass().getName() + "\n" + texts);

            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // The NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
            root.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
