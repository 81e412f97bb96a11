/*
 * Drives the account screens end to end under Robolectric against one ApiServer per test class.
 * Each test launches the app, opens Settings, and follows the for-result intents into the login,
 * register, account info, security centre and password screens. Robolectric only records a started
 * screen and does not run it. So the helper `child` builds each child screen from the intent its
 * caller recorded, and `returnTo` hands the child's result back, in that order. Every controller
 * built goes into mControllers so that closeApp can tear them down and reset the stored account.
 * Some checks skip the UI and post straight to the server to see what it stored.
 */
package com.velsadex.exchangerates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SAccInfoActivity;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.login.SModifyPasswordActivity;
import com.velsadex.slib.login.SRegisterActivity;
import com.velsadex.slib.login.SSecurityCenterActivity;
import com.velsadex.slib.utils.SEncryption;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The account job from Settings' login header: log in, register, profile, security centre, third-party sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One server serves every test in the class, so accounts made by one test stay on it; each
     * test uses its own email for that reason.
     */
    @ClassRule
    public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
    /**
     * Every activity controller a test opens, in opening order; closeApp destroys them newest
     * first.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    /**
     * Set by openSettings; openLogin, openAccountInfo, logIn and returnTo calls on Settings all
     * read it, so openSettings must run first.
     */
    private ActivityController<SettingsActivity> mSettings;

    @After
    public void closeApp() {
        // Walks the list backwards so child screens close before the screens that started them.
        for (int i = mControllers.size() - 1; i >= 0; i--) mControllers.get(i).pause().stop().destroy();
        // Reloads the preferences and then saves a fresh SUserAcc, so the next test starts logged
        // out even when this one logged in.
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        new SUserAcc().save();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE are both reported as not shown.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Posts a form to the stand-in server, as the app does, and returns its answer. */
    private static JsonObject post(String path, String... keysAndValues) throws IOException {
        // gid and pkg lead every form; only the caller's values are URL-encoded, while keys are
        // appended as given.
        StringBuilder form = new StringBuilder("gid=1&pkg=com.velsadex.exchangerates");
        // Arguments are read in key/value pairs; an odd count makes the last key throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append('&').append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        // The URL is the server's prefix followed by the path, for example the prefix plus
        // "groups/login".
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.api.apiUrlPrefix() + path).openConnection();
        // Asking for output turns the request into a POST with the form as its body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so only a successful answer
        // reaches the JSON parse.
        try (InputStream in = connection.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    /** The server's answer code to a log-in with this password. */
    private static int serverLogin(String email, String password) throws IOException {
        // The password is hashed with SEncryption.md5 before it is posted, and the answer's "code"
        // field is returned; the tests treat 0 as a successful log-in.
        return post("groups/login", "email", email, "pwd", SEncryption.md5(password)).get("code").getAsInt();
    }

    /** Starts the app and opens Settings with the home screen's button. */
    private void openSettings() throws Exception {
        // AppTestSupport.startApp has already run and closed the splash of a first start, so the
        // home screen is ready for the click.
        ActivityController<MainActivity> main = AppTestSupport.startApp();
        mControllers.add(main);
        main.get().findViewById(R.id.sib_main_settings).performClick();
        // Pops the intent the settings button recorded; the activity is then built here from that
        // same intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        mControllers.add(mSettings);
    }

    /** Starts the screen that the caller started for result, after checking which one it is. */
    private <T extends Activity> ActivityController<T> child(Activity caller, Class<T> cls) {
        // Pops the oldest for-result intent the caller recorded; if the caller started nothing,
        // started is null and the next line throws NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // setup drives the child through creation to a resumed, visible screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls, started.intent).setup();
        mControllers.add(controller);
        return controller;
    }

    /** Waits until the child closes, hands its result to the caller and resumes the caller. */
    private static void returnTo(ActivityController<? extends Activity> caller, Activity child) {
        // Fails the test if the child has not finished within idleUntil's 10 s.
        assertTrue(AppTestSupport.idleUntil(child::isFinishing));
        // The caller is paused, given the result, then resumed, the same order a real return from
        // a child goes through.
        caller.pause();
        // The child's own intent is the request the caller made, so the result is matched to the
        // pending request.
        shadowOf(caller.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        caller.resume();
    }

    private ActivityController<SLoginActivity> openLogin() {
        // The same header opens the login screen while logged out and account info while logged
        // in; openAccountInfo clicks it too.
        mSettings.get().findViewById(R.id.slib_login_lay_body).performClick();
        return child(mSettings.get(), SLoginActivity.class);
    }

    private static void submitLogin(SLoginActivity login, String email, String password) {
        type(login, R.id.slib_login_ste_email, email);
        type(login, R.id.slib_login_ste_password, password);
        CheckBox readPolicy = login.findViewById(R.id.slib_login_cb_read_policy);
        // A click toggles the box, so it is clicked only when unchecked; a second submit therefore
        // leaves it ticked.
        if (!readPolicy.isChecked()) readPolicy.performClick();
        login.findViewById(R.id.slib_login_stb_login).performClick();
    }

    /** Logs in from the app's start through Settings' header and the login screen. */
    private void logIn(String email, String password) throws Exception {
        openSettings();
        SLoginActivity login = openLogin().get();
        submitLogin(login, email, password);
        returnTo(mSettings, login);
        // After a successful log-in the header shows the account's email in place of the login
        // prompt.
        assertEquals(email, text(mSettings.get(), R.id.slib_login_tv_name));
    }

    private ActivityController<SAccInfoActivity> openAccountInfo() {
        mSettings.get().findViewById(R.id.slib_login_lay_body).performClick();
        return child(mSettings.get(), SAccInfoActivity.class);
    }

    @Test
    public void loginShowsAccountAndAppliesServerSettings() throws Exception {
        String email = "ann@example.com";
        // createAccount returns the new account's id, which the server calls below need.
        int id = SERVER.api.createAccount(email, "right-pw");
        // Settings stamped with the current time in seconds; after log-in the app is expected to
        // show GBP and 2000 from them.
        String params = "{\"timestamp\":" + System.currentTimeMillis() / 1000 + ",\"version\":\"V1.3.24\","
                + "\"baseCurrency\":\"GBP\",\"isAutoLocatingOn\":false,\"defaultAmount\":2000,\"isGuideOn\":false}";
        // Stored straight on the server with the account's token; code 0 means the server accepted
        // them.
        assertEquals(0, post("groups/setparams", "id", "" + id, "token", SERVER.api.tokenOf(id), "params", params).get("code").getAsInt());
        openSettings();
        SettingsActivity settings = mSettings.get();
        assertEquals(settings.getString(R.string.slib_login), text(settings, R.id.slib_login_tv_name));

        SLoginActivity login = openLogin().get();
        // With the form still empty the login button starts disabled.
        assertFalse(login.findViewById(R.id.slib_login_stb_login).isEnabled());
        submitLogin(login, email, "wrong-pw");
        // The button is enabled at once after submitting, but the error text only appears once the
        // server answers, hence the idle loop.
        assertTrue(login.findViewById(R.id.slib_login_stb_login).isEnabled());
        assertTrue(AppTestSupport.idleUntil(() -> shown(login, R.id.slib_login_stv_err)));
        assertEquals(login.getString(R.string.slib_login_fail_msg), text(login, R.id.slib_login_stv_err));
        assertFalse(login.isFinishing());
        // An id of 0 means no account is stored.
        assertEquals(0, SUserAcc.getId());

        submitLogin(login, email, "right-pw");
        // The right password closes the login screen and hands its result back to Settings.
        returnTo(mSettings, login);
        assertEquals(id, SUserAcc.getId());
        assertEquals(email, text(settings, R.id.slib_login_tv_name));
        // The server-side settings saved above are now the device's configs and are shown on
        // Settings.
        assertEquals("GBP", Configs.getBaseCurrency());
        assertEquals(2000, Configs.getDefaultAmount());
        assertEquals("2000", text(settings, R.id.tv_set_def_amount));
    }

    @Test
    public void registerWithEmailCodeMakesAccountAndReturnsToLogin() throws Exception {
        String taken = "taken@example.com";
        String email = "reg@example.com";
        // Registering this email first makes the first attempt below be refused.
        SERVER.api.createAccount(taken, "pw");
        openSettings();
        ActivityController<SLoginActivity> loginController = openLogin();
        SLoginActivity login = loginController.get();
        login.findViewById(R.id.slib_login_stb_register).performClick();
        SRegisterActivity reg = child(login, SRegisterActivity.class).get();

        type(reg, R.id.slib_reg_ste_email, taken);
        reg.findViewById(R.id.slib_reg_stb_reg).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> shown(reg, R.id.slib_reg_stv_err)));
        // The refusal of an existing email shows the slib_err_200004 text.
        assertEquals(reg.getString(R.string.slib_err_200004), text(reg, R.id.slib_reg_stv_err));

        type(reg, R.id.slib_reg_ste_email, email);
        reg.findViewById(R.id.slib_reg_stb_reg).performClick();
        // A new email moves the form on to the code section, which echoes the email.
        assertTrue(AppTestSupport.idleUntil(() -> shown(reg, R.id.slib_reg_lay_vocde)));
        assertEquals(email, text(reg, R.id.slib_reg_tv_email));
        // lastCode gives the code the server issued for this email.
        String code = SERVER.api.lastCode(email);
        // Types a code sure to differ from the real one: if the issued code is "111111", "222222"
        // goes in, otherwise "111111".
        type(reg, R.id.slib_reg_ste_vcode, code.equals("111111") ? "222222" : "111111");
        type(reg, R.id.slib_reg_ste_password, "pw-123");
        type(reg, R.id.slib_reg_ste_repeat, "pw-123");
        // One click ticks the policy box, which the test expects to start unticked.
        reg.findViewById(R.id.slib_reg_cb_policy).performClick();
        reg.findViewById(R.id.slib_reg_stb_reg).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> shown(reg, R.id.slib_reg_stv_err)));
        assertEquals(reg.getString(R.string.slib_login_register_fail), text(reg, R.id.slib_reg_stv_err));

        type(reg, R.id.slib_reg_ste_vcode, code);
        reg.findViewById(R.id.slib_reg_stb_reg).performClick();
        // A successful registration returns to the login screen, not to Settings.
        returnTo(loginController, reg);
        // The account now exists on the server with the chosen password.
        assertEquals(0, serverLogin(email, "pw-123"));
        // The login form is prefilled with the new email, but nobody is logged in yet.
        assertEquals(email, text(login, R.id.slib_login_ste_email));
        assertFalse(login.isFinishing());
        assertEquals(0, SUserAcc.getId());
    }

    @Test
    public void nicknameIsStoredOnServerAndLogoutClearsAccount() throws Exception {
        String email = "pro@example.com";
        int id = SERVER.api.createAccount(email, "pw");
        logIn(email, "pw");
        // Read after log-in so the server query below can use it; it is also what the server drops
        // on logout.
        String token = SERVER.api.tokenOf(id);
        ActivityController<SAccInfoActivity> infoController = openAccountInfo();
        SAccInfoActivity info = infoController.get();
        info.findViewById(R.id.slib_accinfo_lay_nickname).performClick();
        // The nickname row opens a text input screen started for result.
        STextInputActivity input = child(info, STextInputActivity.class).get();
        type(input, R.id.slib_tia_ste_text_input, "Annie");
        input.findViewById(R.id.slib_tia_sib_done).performClick();
        returnTo(infoController, input);
        assertEquals("Annie", text(info, R.id.slib_accinfo_tv_nickname));
        // The nickname reaches the server in the background, so the server is polled; an
        // IOException counts as not yet.
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                return "Annie".equals(post("users/getInfo", "id", "" + id, "token", token)
                        .getAsJsonObject("body").get("uname").getAsString());
            } catch (IOException e) {
                return false;
            }
        }));

        // Logout closes account info back to Settings, clears the stored account and resets the
        // header.
        info.findViewById(R.id.slib_accinfo_stb_logout).performClick();
        returnTo(mSettings, info);
        assertEquals(0, SUserAcc.getId());
        assertEquals(info.getString(R.string.slib_login), text(mSettings.get(), R.id.slib_login_tv_name));
        // tokenOf returns null once the server has dropped the account's token.
        assertTrue(AppTestSupport.idleUntil(() -> SERVER.api.tokenOf(id) == null));
    }

    @Test
    public void securityCentreChangesPasswordWithEmailCode() throws Exception {
        String email = "sec@example.com";
        SERVER.api.createAccount(email, "old-pw");
        logIn(email, "old-pw");
        SAccInfoActivity info = openAccountInfo().get();
        info.findViewById(R.id.slib_accinfo_lay_security_center).performClick();
        SSecurityCenterActivity centre = child(info, SSecurityCenterActivity.class).get();
        // The password row is shown for this email account.
        assertTrue(shown(centre, R.id.slib_secc_lay_modify_passwd));
        centre.findViewById(R.id.slib_secc_lay_modify_passwd).performClick();
        SModifyPasswordActivity modify = child(centre, SModifyPasswordActivity.class).get();
        assertEquals(email, text(modify, R.id.slib_mpwd_tv_email));

        // The first press, with no code typed, asks for an email code and reveals the code field.
        modify.findViewById(R.id.slib_mpwd_stb_modify_pass).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> shown(modify, R.id.slib_mpwd_lay_vocde)));
        type(modify, R.id.slib_mpwd_ste_vcode, SERVER.api.lastCode(email));
        type(modify, R.id.slib_mpwd_ste_password, "new-pw");
        type(modify, R.id.slib_mpwd_ste_repeat, "new-pw");
        modify.findViewById(R.id.slib_mpwd_stb_modify_pass).performClick();
        // A successful change finishes the password screen.
        assertTrue(AppTestSupport.idleUntil(modify::isFinishing));
        assertEquals(0, serverLogin(email, "new-pw"));
        // The old password is now refused, with code 200005.
        assertEquals(200005, serverLogin(email, "old-pw"));
    }

    @Test
    public void wechatWithoutAppAndGoogleReportErrorsOnLoginScreen() throws Exception {
        openSettings();
        SLoginActivity login = openLogin().get();
        assertTrue(shown(login, R.id.slib_login_lay_sign_in));
        View wechat = login.findViewById(R.id.slib_login_sib_wechat);
        // The WeChat button stays disabled until slib_login_cb_policy is ticked, a different box
        // from the one submitLogin ticks.
        assertFalse(wechat.isEnabled());
        login.findViewById(R.id.slib_login_cb_policy).performClick();
        assertTrue(wechat.isEnabled());

        wechat.performClick();
        // WeChat is not installed under Robolectric, so the error is shown at once without idling.
        assertTrue(shown(login, R.id.slib_login_stv_err));
        assertEquals(login.getString(R.string.slib_not_install_wx), text(login, R.id.slib_login_stv_err));
        SUserAcc stored = new SUserAcc();
        stored.load();
        // The stored account type stays empty, so no third-party sign-in was recorded.
        assertEquals("", stored.type);

        login.findViewById(R.id.slib_login_sib_google).performClick();
        // A failed Google sign-in reuses the same error view, and the screen stays open.
        assertEquals(login.getString(R.string.slib_google_sign_in_fail), text(login, R.id.slib_login_stv_err));
        assertFalse(login.isFinishing());
        assertEquals(0, SUserAcc.getId());
    }
}
