/*
 * Shows links to the user terms and privacy policy pages and opens each one in the in-app browser.
 * Each URL adds the group id, the package name and the language to the API prefix. Back returns
 * result code 2.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;

public class STermsOfUseActivity extends SIgnoreActivityBase {
    private static final String TAG = "STermsOfUseActivity";
    static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_tua_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_terms_of_use);

        findViewById(R.id.slib_tua_sib_back).setOnClickListener((view) -> {
            // Result code 2 is reported to whichever caller started this screen.
            setResult(2);
            finish();
        });

        // Read once at creation. "groups/web" is appended with no separator, so a prefix P yields
        // P + "groups/web?page=user_terms&gid=G&pkg=N&lang=L", with the values appended unencoded.
        String urlPrefix = SAppInfo.getApiUrlPrefix(this);

        findViewById(R.id.slib_tua_lay_user_terms).setOnClickListener((view) -> {
            String title = getString(R.string.slib_user_terms);
            String urlUserTerms = urlPrefix + "groups/web?page=user_terms";
            urlUserTerms += "&gid=" + SAppInfo.getGroupId(this);
            urlUserTerms += "&pkg=" + getApplicationInfo().packageName;
            urlUserTerms += "&lang=" + SAppInfo.getLang();
            SBrowserActivity.startActivity(this, title, urlUserTerms, "", urlUserTerms);
        });

        findViewById(R.id.slib_tua_lay_privacy_policy).setOnClickListener((view) -> {
            String title = getString(R.string.slib_privacy_policy);
            String urlPrivacy = urlPrefix + "groups/web?page=privacy";
            urlPrivacy += "&gid=" + SAppInfo.getGroupId(this);
            urlPrivacy += "&pkg=" + getApplicationInfo().packageName;
            urlPrivacy += "&lang=" + SAppInfo.getLang();
            SBrowserActivity.startActivity(this, title, urlPrivacy, "", urlPrivacy);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static void log(String message) {
    }
}
