/*
 * Provides a base share screen. The subclass layout is inflated into the main container. Once the
 * frame has a height, the main area is stretched to fill the frame minus a 60 dp bottom strip, and
 * the background image is sized to match. Sharing hides subclass views, passes the body view to
 * SShare as an image, then shows the views again.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SScreen;

public abstract class SShareActivityBase extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SShareActivityBase";

    private static final int BOTTOM_HEIGHT_DP = 60;

    /**
     * True while onStart waits for the frame's first layout. It makes the layout listener run
     * setupViews only once.
     */
    private boolean mLayoutPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_share);
        LinearLayout layMain = findViewById(R.id.slib_sha_lay_main);
        LinearLayout.inflate(this, getLayoutRes(), layMain);

        findViewById(R.id.slib_sha_sib_back).setOnClickListener((view -> finish()));

        findViewById(R.id.slib_sha_stb_share).setOnClickListener((view -> share()));
    }

    @Override
    protected void onStart() {
        super.onStart();

        View vFrame = findViewById(R.id.slib_sha_lay_frame);

        update();
        if (vFrame.getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
            // The frame has not been laid out yet, so this waits for a layout change that gives it
            // a height and then sizes the views once.
            vFrame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (mLayoutPending && (vFrame.getHeight() > 0)) {
                    mLayoutPending = false;
                    setupViews();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView tvInfo = findViewById(R.id.slib_sha_tv_info);
        tvInfo.setText(getInfoString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Worked example, assuming dp2Px gives a 180 px strip: with an 1800 px frame and a 1200 px
     * main area, 1200 + 180 < 1800, so the main area grows to 1620 px and the background becomes
     * 1620 px. With a 1700 px main area nothing grows, and the background takes 1700 px.
     */
    private void setupViews() {
        View vFrame = findViewById(R.id.slib_sha_lay_frame);
        LinearLayout layMain = findViewById(R.id.slib_sha_lay_main);
        ImageView ivBg = findViewById(R.id.slib_sha_iv_bg);

        int frameHeight = vFrame.getHeight();
        int mainHeight = layMain.getHeight();

        int bottomH = SScreen.dp2Px(BOTTOM_HEIGHT_DP);
        if (mainHeight + bottomH < frameHeight) {
            ViewGroup.LayoutParams lp = layMain.getLayoutParams();
            lp.height = mainHeight = frameHeight - bottomH;
            layMain.setLayoutParams(lp);
        }

        ViewGroup.LayoutParams lp = ivBg.getLayoutParams();
        lp.height = mainHeight;
        ivBg.setLayoutParams(lp);

        updateBg(ivBg);
    }

    protected int getLayoutRes() {
        return R.layout.slib_include_share;
    }

    protected abstract void hideBeforeShare();
    protected abstract void showAfterShare();
    protected String getInfoString() {
        return "";
    }
    protected void update() {}
    protected void updateBg(ImageView imageView) {}

    /**
     * Subclasses hide and show views around the capture so those views are left out of the shared
     * image.
     */
    protected void share() {
        hideBeforeShare();
        SShare.shareViewAsImage(this, getString(R.string.share_image_title),
                findViewById(R.id.slib_sha_lay_body));
        showAfterShare();
    }

    /**
     * Starts a subclass screen with no result callback and the slide-in transition. A null
     * activity or intent does nothing.
     */
    protected static void startActivityForResult(SActivityBase activity, Intent intent) {
        if ((activity != null) && (intent != null)) {
            activity.startActivityForResult(intent, null);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {}
}
