/*
 * Shows one web page in a full-screen WebView, with a title bar, a back button that closes the
 * screen and an optional share button. Callers start it through one of the two startActivity
 * helpers, which put the title, URL and share text into intent extras. onCreate sets up the
 * WebView and buttons, then parseIntentExtra reads those extras, sets the title and loads the URL.
 * The chrome client draws a progress bar sized to the load percentage, and the view clients keep
 * every followed link inside the same WebView. The lifecycle methods pause and resume the WebView,
 * then clear and destroy it.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.dialog.SDialogBase;

public class SBrowserActivity extends SIgnoreActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SBrowserActivity";

    private static final String EXTRA_TITLE  = "EXTRA_TITLE";
    private static final String EXTRA_URL    = "EXTRA_URL";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONT = "EXTRA_SHARE_CONT";

    private String mShareTitle;
    private String mShareCont;

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_browser_lay_password_protect;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_browser);

        mWebView = findViewById(R.id.slib_browser_wv_cont);
        // The request-based shouldOverrideUrlLoading overload exists only from Nougat on, so older
        // systems get the client that overrides the String overload.
        if (SBuild.isNougat()) {
            mWebView.setWebViewClient(new SWebViewClient());
        } else {
            mWebView.setWebViewClient(new SWebViewClientLegacy());
        }
        mWebView.setWebChromeClient(new SWebChromeClient());
        WebSettings webSettings= mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        findViewById(R.id.slib_browser_sib_back).setOnClickListener(view -> finish());
        findViewById(R.id.slib_browser_sib_action).setOnClickListener(view -> share());

        // Runs after the WebView and its clients are set up, so the first load already goes
        // through them.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();

        View ibAction = findViewById(R.id.slib_browser_sib_action);
        // Runs after onCreate, so it sees the share text read from the extras; share text that
        // fell back to the URL still shows the button.
        if ((mShareCont == null) || mShareCont.isEmpty()) {
            ibAction.setVisibility(View.INVISIBLE);
        } else {
            ibAction.setVisibility(View.VISIBLE);
        }

        // Undoes onPause; resumeTimers is process-wide and restarts timers that pauseTimers
        // stopped for every WebView.
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    private void parseIntentExtra()
    {
        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            String title = bundle.getString(EXTRA_TITLE, "");
            String url = bundle.getString(EXTRA_URL, "");
            mShareTitle = bundle.getString(EXTRA_SHARE_TITLE, "");
            // Bundle.getString returns the default when the key is missing or holds null, so a
            // caller passing null share text shares the page URL instead; an empty string stays
            // empty and hides the share button.
            mShareCont = bundle.getString(EXTRA_SHARE_CONT, url);

            TextView tvTitle = findViewById(R.id.slib_browser_tv_title);

            tvTitle.setText(title);

            log("url " + url);
            // With no extras at all nothing loads and the title keeps its layout text.
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // pauseTimers halts JavaScript timers and layout for every WebView in the process, not
        // only this one.
        mWebView.pauseTimers();
        mWebView.onPause();

        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onDestroy() {
        // The cache, including its disk files, and the history are cleared before destroy, because
        // a destroyed WebView can no longer be used; super.onDestroy runs last.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();

        super.onDestroy();
    }

    private void share()
    {
        new SShare(this).share(mShareTitle, mShareCont);
    }

    private class SWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            log("onProgressChanged " + progress);

            // At 100 the bar is hidden. Below that its width is the WebView's width scaled by the
            // percentage: 40 on a 1080-pixel-wide view gives 1080*40/100 = 432 pixels. Multiplying
            // before dividing stops integer division from turning every value below 100 into 0.
            if (progress >= 100)
                findViewById(R.id.slib_browser_v_progress).setVisibility(View.GONE);
            else {
                WebView wv = findViewById(R.id.slib_browser_wv_cont);
                int width = wv.getWidth();
                View v = findViewById(R.id.slib_browser_v_progress);
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = width * progress / 100;
                v.setLayoutParams(params);
                v.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
        }
    }

    private static class SWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Loading the request here and returning true keeps navigation inside this WebView
            // instead of handing the link to another app.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    private static class SWebViewClientLegacy extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    public static void startActivity(SActivityBase activity, String title, String url, String shareTitle, String shareCont) {
        // A null caller, or a null or empty URL, starts nothing.
        if ((activity == null) || (url == null) || url.isEmpty())
            return;

        Intent intent = new Intent(activity, SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
        intent.putExtra(EXTRA_SHARE_CONT, shareCont);
        activity.startActivity(intent);
        // Called right after startActivity so the new screen slides in while the caller stays
        // still.
        activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
    }

    public static void startActivity(SDialogBase dlg, String title, String url, String shareTitle, String shareCont) {
        if ((dlg == null) || (url == null) || url.isEmpty())
            return;

        Intent intent = new Intent(dlg.getContext(), SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
        intent.putExtra(EXTRA_SHARE_CONT, shareCont);
        dlg.startActivity(intent);
        // A dialog may not be attached to an activity; in that case the screen still starts, with
        // the default transition.
        Activity activity = dlg.getActivity();
        if (activity != null)
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
    }

    private static void log(String msg) {
        // DEBUG is a compile-time false, so nothing is logged, but callers still build their
        // message strings.
        if(DEBUG)
            Log.d(TAG, msg);
    }
}
