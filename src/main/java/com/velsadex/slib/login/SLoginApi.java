/*
 * Sends the account requests of a login screen to a grouped HTTP backend and keeps the stored user
 * account in step with the answers. Each static method builds a parameter map that carries the
 * group id and the app's package name, then posts it through the activity's httpApi with an
 * anonymous callback. That callback names the response class to parse, handles the stored SUserAcc
 * and passes the outcome to an EventHandler. When the server answers ERR_ACCESS_DENIED, most
 * account-bound calls overwrite the stored account and finish the activity. The sign-out paths
 * clear the account locally without waiting for the server.
 */
package com.velsadex.slib.login;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;

import java.io.File;
import java.util.HashMap;

class SLoginApi {
    private static final String TAG = "SLoginApi";
    /**
     * With this false, log() writes nothing, so none of the log calls in this class produce
     * output.
     */
    private static final boolean DEBUG = false;

    /**
     * The meaning of onDone's result depends on the caller: login and signIn pass the account's
     * params string, uploadAvatar passes an empty string or "failed", and every other method
     * passes null.
     */
    public interface EventHandler {
        void onDone(String result);
        void onError(int err, String info);
    }

    /**
     * Response shape named by getParseClass for the login, signIn and updateUserInfo calls; onDone
     * casts the parsed response back to this type to reach the account body.
     */
    private static class ApiUserAccInfo extends SHttpApi.Resp {
        SUserAcc body;
    }

    /**
     * Response of the avatar upload; uploadAvatar compares body.id with the account's id before it
     * accepts body.url.
     */
    private static class ApiAvatarInfo extends SHttpApi.Resp {
        static class _avatarInfo {
            long id;
            String url;
        }
        _avatarInfo body;
    }

    /**
     * Response of products/cmd; body.result holds the server's check value, which productCmd
     * recomputes locally.
     */
    private static class ApiCmdInfo extends SHttpApi.Resp {
        static class _cmdInfo {
            String result;
        }
        _cmdInfo body;
    }

    /**
     * Every diagnostic in this class goes through here, so the DEBUG flag alone decides whether
     * any of it reaches Logcat.
     */
    private static void log(String log) {
        if (DEBUG) Log.i(TAG, log);
    }

    /**
     * Email and password login. On success, the returned account is saved and its params string is
     * passed to the handler. Server errors are forwarded unchanged.
     */
    static void login(final SActivityBase activity, String email, String pwd, final EventHandler handler) {
        log("email " + email);
        log("passwd " + pwd);

        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("email", email);
        reqParams.put("pwd", pwd);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        log("groups/login");
        activity.httpApi.post("groups/login", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                // If the response is null, neither handler callback runs, so a caller waiting on
                // the result never hears back.
                if(response != null){
                    ApiUserAccInfo resp = (ApiUserAccInfo) response;
                    log("userInfo.id " + resp.body.id);
                    // The account is saved before the handler runs, so code reacting to onDone
                    // already finds the new account in storage.
                    resp.body.save();
                    if(handler != null) handler.onDone(resp.body.params);
                }
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(handler != null) handler.onError(err, resp);
            }
        });
    }

    /**
     * Third-party sign-in. It sends the provider id, token and type from acc, plus any profile
     * fields that are set, and saves the returned account just as login does.
     */
    static void signIn(final SActivityBase activity, SUserAcc acc, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        // Gathers every value added to the request, each followed by a comma, so onError can
        // report exactly what was sent.
        String msg = "";

        reqParams.put("gid", SAppInfo.getGroupId(activity));
        msg += SAppInfo.getGroupId(activity) + ",";
        reqParams.put("siid", acc.siid);
        msg += acc.siid + ",";
        reqParams.put("sitoken", acc.sitoken);
        msg += acc.sitoken + ",";
        reqParams.put("type", acc.type);
        msg += acc.type + ",";
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        msg += activity.getApplicationInfo().packageName + ",";
        // siname, siavatar and email must be non-null, because isEmpty() is called on them
        // directly. An empty value only leaves its key out of the request.
        if(!acc.siname.isEmpty()) {
            reqParams.put("uname", acc.siname);
            msg += acc.siname + ",";
        }
        if(!acc.siavatar.isEmpty()) {
            reqParams.put("avatar", acc.siavatar);
            msg += acc.siavatar + ",";
        }
        // Gender is sent only when positive. For example, sigender 0 adds no gender key, while 2
        // adds "gender"="2".
        if(acc.sigender > 0) {
            reqParams.put("gender", "" + acc.sigender);
            msg += acc.sigender + ",";
        }
        if(!acc.email.isEmpty()) {
            reqParams.put("email", acc.email);
            msg += acc.email + ",";
        }
        log("groups/signin");
        // The anonymous callback can only capture an effectively final variable, so the string
        // built above is copied here.
        final String finalMsg = msg;
        activity.httpApi.post("groups/signin", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                if(response != null){
                    ApiUserAccInfo resp = (ApiUserAccInfo) response;
                    log("userInfo.id " + resp.body.id);
                    log("userInfo.avatar " + resp.body.avatar);
                    resp.body.save();
                    if(handler != null) handler.onDone(resp.body.params);
                }
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(handler != null) handler.onError(err, finalMsg);
            }
        });
    }

    /**
     * Signs out of the third-party provider first, then tells the server, then wipes the local
     * account and closes the screen.
     */
    static void signOut(final SActivityBase activity, SUserAcc acc) {
        // acc.type picks which provider SDK is logged out. Any other type skips straight to the
        // server call.
        switch (acc.type) {
            case "gg":
                SGoogle.logout(activity);
                break;
            case "qq":
                if(SUserAcc.qq != null) SUserAcc.qq.logout(activity);
                break;
            case "wx":
                SWechat.getInstance(activity).logout();
                break;
            default:
                break;
        }

        // The id, token and sign-in fields are read into the map before acc.clear() below.
        // Clearing first would send the emptied values instead.
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("id", "" + acc.id);
        reqParams.put("token", acc.token);
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("siid", acc.siid);
        reqParams.put("sitoken", acc.sitoken);
        reqParams.put("type", acc.type);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        // With a null callback, the outcome of this request is never reported or acted on.
        activity.httpApi.post("groups/signout", reqParams, null);

        // The local account is cleared and saved whatever the server later answers, then the
        // activity is finished.
        acc.clear();
        acc.save();
        activity.finish();
    }

    /**
     * Asks the server to send a verification code to email. The code is later passed as vcode to
     * register, setPassword, verifyEmail, modifyEmail, cancellation or productCmd.
     */
    static void getVcode(final SActivityBase activity, String email, boolean forLogin, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("email", email);
        // Java string concatenation turns the boolean into "true" or "false".
        reqParams.put("for_login", "" + forLogin);
        activity.httpApi.post("verifyCodes/get", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                // No response class is named, so only success or failure matters here, and the
                // handler always gets null.
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                if(handler != null) handler.onDone(null);
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(handler != null) handler.onError(err, resp);
            }
        });
    }

    /**
     * Creates an account from email, password and a verification code. Nothing is saved locally;
     * the caller is expected to log in afterwards.
     */
    static void register(final SActivityBase activity, String email, String pwd, String vcode, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        // The user name is not asked for; it is taken from the email address through SText.
        reqParams.put("uname", SText.getNameFromEmailAddr(email));
        reqParams.put("email", email);
        reqParams.put("pwd", pwd);
        reqParams.put("vcode", vcode);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("groups/register", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                if(handler != null) handler.onDone(null);
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(handler != null) handler.onError(err, resp);
            }
        });
    }

    /**
     * Fetches the server's copy of the account's profile, saves it, and reloads it into userAcc so
     * the caller's object matches storage.
     */
    static void updateUserInfo(final SActivityBase activity, final SUserAcc userAcc, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("id", "" + userAcc.id);
        reqParams.put("token", userAcc.token);
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/getInfo", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("updateUserInfo onDone resp ");
                ApiUserAccInfo resp = (ApiUserAccInfo) response;
                // The token is copied onto the response body before saving, so the stored record
                // keeps the token this request used, whatever the body held.
                resp.body.token = userAcc.token;
                resp.body.save();
                // The reload happens after save so that userAcc reflects exactly what was written.
                userAcc.load();
                if(handler != null) handler.onDone(null);
            }
            @Override
            public void onError(int err, String resp) {
                log("updateUserInfo onError err " + err + " " + resp);
                // Only access denial is acted on: a blank account replaces the stored one and the
                // screen closes. Other errors are only logged, and the handler is not told about
                // them.
                if(err == SHttpApi.ERR_ACCESS_DENIED) {
                    new SUserAcc().save();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Pushes the editable profile fields to the server without telling any caller the result. The
     * only local effect is on access denial.
     */
    static void setUserInfo(final SActivityBase activity, final SUserAcc userAcc) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("id", "" + userAcc.id);
        reqParams.put("token", userAcc.token);
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        reqParams.put("uname", userAcc.uname);
        reqParams.put("gender", "" + userAcc.gender);
        reqParams.put("birthday", "" + userAcc.birthday);
        reqParams.put("signature", userAcc.signature);
        activity.httpApi.post("users/setInfo", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                // Unlike the other methods, this clears the caller's own userAcc object before
                // saving, so the in-memory account is emptied too.
                if(err == SHttpApi.ERR_ACCESS_DENIED) {
                    userAcc.clear();
                    userAcc.save();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Uploads the file at path avatar together with the account credentials. The avatar URL
     * returned by the server is stored only when the reply is for this same account.
     */
    static void uploadAvatar(final SActivityBase activity, final SUserAcc userAcc, final String avatar, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("id", "" + userAcc.id);
        reqParams.put("token", userAcc.token);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/avatar", reqParams, avatar, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiAvatarInfo.class;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                // Defaults to "failed" and becomes "" only on a matching reply. For example, with
                // userAcc.id 42, a body.id of 42 stores the URL and yields "", while a body.id of
                // 7 or a null response yields "failed".
                String newUrl = "failed";
                if(response != null){
                    ApiAvatarInfo resp = (ApiAvatarInfo) response;
                    log("avatarInfo.id " + resp.body.id);
                    if(resp.body.id == userAcc.id) {
                        newUrl = "";
                        userAcc.avatar = resp.body.url;
                        userAcc.save();
                    }
                }
                // The uploaded file is deleted only on the success path, whether or not the ids
                // matched. The error path leaves it in place.
                clearUpFile(avatar);
                if(handler != null) handler.onDone(newUrl);
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                // Access denial resets the stored account and closes the screen without calling
                // the handler. Every other error goes to the handler.
                if(err == SHttpApi.ERR_ACCESS_DENIED) {
                    new SUserAcc().save();
                    activity.finish();
                } else {
                    if(handler != null) handler.onError(err, resp);
                }
            }
        });
    }

    /**
     * Deletes a local file if the path names an existing regular file. A null path does nothing,
     * and any exception is swallowed, so cleanup can never interrupt the upload callback.
     */
    private static void clearUpFile(String fileUrl) {
        try {
            if (fileUrl != null) {
                File file = new File(fileUrl);
                if (file.isFile() && file.exists()) {
                    log("Result: " + file.delete());
                }
            }
        }catch(Exception e){
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Sets a new password for an email account, authorised by a verification code instead of a
     * login token. Nothing is stored locally.
     */
    static void setPassword(final SActivityBase activity, String email, String pwd, String vcode, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("email", email);
        reqParams.put("pwd", pwd);
        reqParams.put("vcode", vcode);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/passwd", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                if(handler != null) handler.onDone(null);
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(handler != null) handler.onError(err, resp);
            }
        });
    }

    /**
     * Confirms the account's email with a verification code, using the account's id and token.
     * Access denial resets the stored account, as in the other token-based calls.
     */
    static void verifyEmail(final SActivityBase activity, final SUserAcc acc, String vcode, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("id", "" + acc.id);
        reqParams.put("token", acc.token);
        reqParams.put("vcode", vcode);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/vemail", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                if(handler != null) handler.onDone(null);
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(err == SHttpApi.ERR_ACCESS_DENIED) {
                    new SUserAcc().save();
                    activity.finish();
                } else {
                    if(handler != null) handler.onError(err, resp);
                }
            }
        });
    }

    /**
     * Changes the account's email to the new address, authorised by a verification code. The local
     * account is not updated here.
     */
    static void modifyEmail(final SActivityBase activity, final SUserAcc acc, String email, String vcode, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("id", "" + acc.id);
        reqParams.put("token", acc.token);
        reqParams.put("email", email);
        reqParams.put("vcode", vcode);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/memail", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                if(handler != null) handler.onDone(null);
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(err == SHttpApi.ERR_ACCESS_DENIED) {
                    new SUserAcc().save();
                    activity.finish();
                } else {
                    if(handler != null) handler.onError(err, resp);
                }
            }
        });
    }

    /**
     * Same sequence as signOut: provider logout, then a fire-and-forget server request, then a
     * local wipe and closing the activity. The only difference is that it posts to groups/logout
     * with just id and token.
     */
    static void logout(final SActivityBase activity, SUserAcc acc) {
        switch (acc.type) {
            case "gg":
                SGoogle.logout(activity);
                break;
            case "qq":
                if(SUserAcc.qq != null) SUserAcc.qq.logout(activity);
                break;
            case "wx":
                SWechat.getInstance(activity).logout();
                break;
            default:
                break;
        }

        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("id", "" + acc.id);
        reqParams.put("token", acc.token);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("groups/logout", reqParams, null);

        acc.clear();
        acc.save();
        activity.finish();
    }

    /**
     * Deletes the account on the server, authorised by a verification code.
     */
    static void cancellation(final SActivityBase activity, final SUserAcc userAcc, String vcode, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("id", "" + userAcc.id);
        reqParams.put("token", userAcc.token);
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        reqParams.put("vcode", vcode);
        activity.httpApi.post("users/cancellation", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp response) {
                log("onDone resp ");
                // The local account is wiped only after the server confirms. The activity is left
                // open, so the handler decides what to show next.
                userAcc.clear();
                userAcc.save();
                if(handler != null) handler.onDone(null);
            }
            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(err == SHttpApi.ERR_ACCESS_DENIED) {
                    new SUserAcc().save();
                    activity.finish();
                } else {
                    if (handler != null) handler.onError(err, resp);
                }
            }
        });
    }

    /**
     * Sends a product command together with the phr value, then accepts the reply only if the
     * returned result matches a hash that the client computes itself.
     */
    static void productCmd(final SActivityBase activity, String email, String vcode, final String cmd, final String phr, final EventHandler handler) {
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("gid", SAppInfo.getGroupId(activity));
        reqParams.put("email", email);
        reqParams.put("vcode", vcode);
        reqParams.put("cmd", cmd);
        reqParams.put("phr", phr);
        reqParams.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("products/cmd", reqParams, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiCmdInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp response) {
                if(response != null) {
                    ApiCmdInfo cmdInfo = (ApiCmdInfo) response;
                    String tmp = cmdInfo.body.result;
                    log("onDone resp " + tmp);
                    // The app secret comes from SAppInfo and is never sent in the request; only
                    // the server's hash of it comes back.
                    String appSecret = SAppInfo.getAppSecret(activity);
                    // The server answers with md5(phr + app secret + cmd) on success
                    String mds = SEncryption.md5(phr + appSecret + cmd);
                    if(handler != null) {
                        // A mismatch is reported as ERR_RESULT_ERROR with empty info. If no
                        // handler is set, the reply is not checked at all, and a null response is
                        // ignored.
                        if(mds.equals(tmp)) {
                            handler.onDone(null);
                        } else {
                            handler.onError(SHttpApi.ERR_RESULT_ERROR, "");
                        }
                    }
                }
            }

            @Override
            public void onError(int err, String resp) {
                log("onError err " + err + " " + resp);
                if(handler != null) handler.onError(err, resp);
            }
        });
    }

    /**
     * Passes straight to SHttpApi, so login screens map error codes to string resources the same
     * way the HTTP layer does.
     */
    static int getErrorMsgRes(int error) {
        return SHttpApi.getErrorMsgRes(error);
    }

    /**
     * Resolves msgResId against the activity's resources and shows the text on the tip view.
     */
    static void showError(SActivityBase activity,  STipTextView tip, int msgResId, String msg) {
        tip.setText(activity.getString(msgResId));
        tip.show(1, 2000);
    }
}
