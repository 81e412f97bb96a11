/*
 * Base activity for a book's content page, opened from SBookCoverView with a mask color and a
 * title in the intent extras. It inflates its layout under a translucent status bar and, on each
 * resume, applies the extras to the mask view and the title. After a short delay it places the
 * subclass's fragment in the container. A layout returned by getLayoutResId must contain every
 * view id used here.
 */
package com.velsadex.slib.bookshelf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

public class SBookContActivityBase extends SActivityBase {
    private static final String TAG = "SBookContActivityBase";
    private static final boolean DEBUG = false;

    static final String EXTRA_MASK_COLOR = "EXTRA_MASK_COLOR";
    static final String EXTRA_TITLE_TEXT = "EXTRA_TITLE_TEXT";

    static final int ACTION_SHOW = 1;

    private static void log(String msg) {}

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        SScreen.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // The fragment is added 20 ms after onCreate. commitAllowingStateLoss avoids the
        // IllegalStateException a plain commit would throw if state had already been saved by
        // then.
        new Handler().postDelayed(runnableFragment, 20);
        ImageView bgImage = findViewById(R.id.slib_bca_iv_bg);
        drawBgImage(bgImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Extras are read again on each resume. A missing key falls back to white and an empty
        // title, and with no extras at all the views keep their inflated look.
        parseIntentExtra();
    }

    private Runnable runnableFragment = new Runnable() {
        @Override
        public void run() {
            Fragment fragment = getFragment();
            // The base getFragment returns null, so unless a subclass overrides it no fragment is
            // shown.
            if (fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.slib_bca_fragment_container, fragment)
                        .commitAllowingStateLoss();
            }
        }
    };

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int maskColor = extras.getInt(EXTRA_MASK_COLOR, Color.WHITE);
            String titleText = extras.getString(EXTRA_TITLE_TEXT, "");
            findViewById(R.id.slib_bca_v_mask).setBackgroundColor(maskColor);
            TextView title = findViewById(R.id.slib_bca_tv_title);
            title.setText(titleText);
        }
    }

    protected int getLayoutResId() {
        return R.layout.slib_activity_book_content;
    }

    protected Fragment getFragment() {
        return null;
    }

    protected void drawBgImage(ImageView image) {

    }
}
