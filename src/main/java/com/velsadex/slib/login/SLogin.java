/*
 * Wires a host screen (an activity or a page fragment) to the login flow and keeps its login
 * header up to date. The init overloads set the default avatar and make the header body clickable;
 * a click loads the stored account and opens either the login screen (no account) or the
 * account-info screen. The onResume overloads reload the account each time the host resumes and
 * pass the header's avatar, name and signature views to show, which fills them for the logged-in
 * or logged-out state. SUserAcc.qq is shared static state that the click handler sets for the
 * screens it opens.
 */
package com.velsadex.slib.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SQqSdkBase;

public class SLogin {
    private static final String TAG = "SLogin";
    private static final boolean DEBUG = false;

    /**
     * Uses img_login_head as the default avatar.
     */
    public static void init(SActivityBase activity, SQqSdkBase qqSdk,
                            EventHandler eventHandler) {
        init(activity, R.drawable.img_login_head, qqSdk, eventHandler);
    }

    public static void init(SActivityBase activity, int headResId, SQqSdkBase qqSdk,
                            EventHandler eventHandler) {
        if (activity == null) return;
        // Stored as the default avatar when init is called, not when the header is clicked.
        SUserAcc.setDefAvatar(headResId);
        activity.findViewById(R.id.slib_login_lay_body).setOnClickListener(v -> {
            // Assigned on every click, so the login screen opened next reads the SDK passed to the
            // most recent init.
            SUserAcc.qq = qqSdk;
            SUserAcc userAcc = new SUserAcc();
            userAcc.load();
            // An id of zero or below counts as "not logged in"; show uses the same test.
            if (userAcc.id <= 0) {
                SLoginActivity.startActivityForResult(activity, eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult(activity);
            }
        });
    }

    /**
     * Fragment variant; behaves like the activity overload but finds views through the fragment.
     */
    public static void init(SPageFragmentBase fragment, SQqSdkBase qqSdk,
                            EventHandler eventHandler) {
        init(fragment, R.drawable.img_login_head, qqSdk, eventHandler);
    }

    public static void init(SPageFragmentBase fragment, int headResId, SQqSdkBase qqSdk,
                            EventHandler eventHandler) {
        if (fragment == null) return;
        SUserAcc.setDefAvatar(headResId);
        fragment.findViewById(R.id.slib_login_lay_body).setOnClickListener(v -> {
            SUserAcc.qq = qqSdk;
            SUserAcc userAcc = new SUserAcc();
            userAcc.load();
            if (userAcc.id <= 0) {
                // The fragment's host activity is cast to SActivityBase, so these screens must be
                // hosted by one.
                SLoginActivity.startActivityForResult(
                        (SActivityBase) fragment.getActivity(),
                        eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult((SActivityBase) fragment.getActivity());
            }
        });
    }

    /**
     * Reloads the stored account on every resume, so changes made on the login or account screens
     * appear when the user returns.
     */
    public static void onResume(SActivityBase activity) {
        if (activity == null) return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        log("userAcc.avatar " + userAcc.avatar);

        ImageView ivAvatar = activity.findViewById(R.id.slib_login_iv_avatar);

        TextView tvUserName = activity.findViewById(R.id.slib_login_tv_name);
        TextView tvUserSignature = activity.findViewById(R.id.slib_login_tv_signature);

        show(userAcc, ivAvatar, tvUserName, tvUserSignature);
    }

    public static void onResume(SPageFragmentBase fragment) {
        if (fragment == null) return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        log("userAcc.avatar " + userAcc.avatar);

        ImageView ivAvatar = fragment.findViewById(R.id.slib_login_iv_avatar);

        TextView tvUserName = fragment.findViewById(R.id.slib_login_tv_name);
        TextView tvUserSignature = fragment.findViewById(R.id.slib_login_tv_signature);

        show(userAcc, ivAvatar, tvUserName, tvUserSignature);
    }

    /**
     * Any of the three views may be null and is then skipped; a null account leaves every view
     * unchanged.
     */
    public static void show(SUserAcc userAcc, ImageView ivAvatar,
                            TextView tvUserName, TextView tvUserSignature) {
        if (userAcc == null) return;

        if (ivAvatar != null) userAcc.showAvatarImage(ivAvatar);
        // Logged out: shows the fixed "login" prompt and note strings and forces the signature
        // line visible.
        if (userAcc.id <= 0) {

            if (tvUserName != null) {
                String text = tvUserName.getContext().getString(R.string.slib_login);
                tvUserName.setText(text);
            }

            if (tvUserSignature != null) {
                String text = tvUserSignature.getContext().getString(R.string.slib_login_note);
                tvUserSignature.setVisibility(View.VISIBLE);
                tvUserSignature.setText(text);
            }
        } else {

            if (tvUserName != null) {
                String text = userAcc.getUname();
                // An empty user name falls back to the account email, so the name line still shows
                // something after sign-up.
                if (text.isEmpty()) text = userAcc.email;
                tvUserName.setText(text);
            }

            if (tvUserSignature != null) {
                String signature = userAcc.signature;
                // An empty signature hides the line with GONE, so it takes no layout space.
                if (signature.isEmpty()) {
                    tvUserSignature.setVisibility(View.GONE);
                } else {
                    tvUserSignature.setVisibility(View.VISIBLE);
                    tvUserSignature.setText(signature);
                }
            }
        }
    }

    private static void log(String msg) {
    }

    /**
     * Callback for a successful login; response is the user-info string the login screen returns.
     */
    public interface EventHandler {
        void onLoggedIn(String response);
    }
}
