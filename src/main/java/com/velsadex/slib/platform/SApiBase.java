/*
 * Sends a user's account-tagged requests to a server through the shared SHttpApi client: toggling
 * a like on an SToday item, fetching a server timestamp, and exchanging SRecord data with the
 * sync, pull and push calls. Each request map carries the account id and token from userAcc,
 * reloaded just before the call, plus the gid and pkg captured at construction. Each request names
 * a private response class in getParseClass, and its onDone casts the response to that class. The
 * results are passed to small handler interfaces. Failures are reported as zeros or null rather
 * than as exceptions.
 */
package com.velsadex.slib.platform;

import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.utils.SHttpApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SApiBase {
    private static final String TAG = "SApiBase";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Reloaded with load() at the start of every request, so each call sends the account currently
     * saved; todayToggleLike treats id 0 as not logged in.
     */
    protected SUserAcc userAcc = new SUserAcc();
    protected String gid;
    protected String pkg;
    protected SHttpApi httpApi;
    private Looper mLooper;

    /**
     * When act is null, httpApi stays null and every request method returns early without sending
     * anything or calling its handler.
     */
    public SApiBase(SActivityBase act) {
        if (act != null) {
            httpApi = act.httpApi;
            gid = SAppInfo.getGroupId(act);
            pkg = act.getApplicationInfo().packageName;
        }
    }

    /**
     * The looper is passed unchanged to every httpApi.post call; the one-argument constructor
     * leaves it null.
     */
    public SApiBase(SActivityBase act, Looper looper) {
        if (act != null) {
            httpApi = act.httpApi;
            gid = SAppInfo.getGroupId(act);
            pkg = act.getApplicationInfo().packageName;
        }
        mLooper = looper;
    }

    /**
     * Returns true once a request is sent. It returns false when there is no client or no item,
     * and also when the user is not logged in, in which case the login activity is started
     * instead.
     */
    public boolean todayToggleLike(SActivityBase act, SToday today) {
        if ((httpApi != null) && (today != null)) {
            userAcc.load();
            if (userAcc.id == 0) {
                SLoginActivity.startActivityForResult(act, null);
                return false;
            }
            // The flag is flipped locally before sending, and the new value goes out as "like";
            // neither callback touches today.liked again.
            today.liked = !today.liked;
            HashMap<String, String> map = new HashMap<>();
            map.put("id", "" + userAcc.id);
            map.put("token", userAcc.token);
            map.put("gid", gid);
            map.put("pkg", pkg);
            map.put("nid", "" + today.id);
            map.put("like", "" + today.liked);
            httpApi.post("todays/like", map, null, mLooper, new SHttpApi.Callback() {
                @Override
                public Class<?> getParseClass() {
                    return null;
                }

                @Override
                public void onDone(SHttpApi.Resp resp) {
                    log("onDone resp ");
                    if (resp != null) {
                        log("onDone with resp");
                    }
                }

                @Override
                public void onError(int err, String errMsg) {
                    log("onError err " + err + " " + errMsg);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The handler receives the server's timestamp, or 0 when the body is missing or the request
     * fails; a null response produces no call at all.
     */
    public void getTimestamp(TimestampRespHandler handler) {
        if (httpApi == null) return;
        userAcc.load();
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + userAcc.id);
        map.put("token", userAcc.token);
        map.put("gid", gid);
        map.put("pkg", pkg);

        httpApi.post("userData/timestamp", map, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiGetTimestamp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    // The cast relies on resp being an instance of the class returned by
                    // getParseClass above; the other callbacks in this class follow the same
                    // pattern.
                    ApiGetTimestamp res = (ApiGetTimestamp) resp;
                    int timestamp = 0;
                    if (res.body != null) timestamp = res.body.timestamp;
                    if (handler != null) handler.respHandler(timestamp);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (handler != null) handler.respHandler(0);
            }
        });
    }

    /**
     * Sends the database name and the caller's epoch. The handler gets the (epoch, total) pair
     * from the body, (0, 0) when the body is missing, and (0, 0) on error.
     */
    public void sync(String dbName, int epoch, UserDataSyncRespHandler handler) {
        if (httpApi == null) return;
        userAcc.load();
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + userAcc.id);
        map.put("token", userAcc.token);
        map.put("gid", gid);
        map.put("pkg", pkg);
        map.put("db_name", dbName);
        map.put("epoch", "" + epoch);

        httpApi.post("userData/sync", map, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserDataSync.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserDataSync res = (ApiUserDataSync) resp;
                    int epoch = 0;
                    int total = 0;
                    if (res.body != null) {
                        epoch = res.body.epoch;
                        total = res.body.total;
                    }
                    if (handler != null) handler.respHandler(epoch, total);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (handler != null) handler.respHandler(0, 0);
            }
        });
    }

    /**
     * Requests total records starting at index start. The handler is called only when the body
     * holds at least one item: an empty or missing body produces no callback, while an error
     * produces respHandler(null).
     */
    public void pull(String dbName, int epoch, int start, int total, UserDataPullRespHandler handler) {
        if (httpApi == null) return;
        userAcc.load();
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + userAcc.id);
        map.put("token", userAcc.token);
        map.put("gid", gid);
        map.put("pkg", pkg);
        map.put("db_name", dbName);
        map.put("epoch", "" + epoch);
        map.put("start", "" + start);
        map.put("total", "" + total);

        httpApi.post("userData/pull", map, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserPullSync.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserPullSync res = (ApiUserPullSync) resp;
                    if ((res.body != null) && (res.body.length > 0)) {
                        if (handler != null) {
                            // The handler must return an array of at least body.length non-null
                            // elements, because decode is called on each one. The result of decode
                            // replaces that slot, so the handler receives the decoded records in
                            // server order.
                            SRecord[] records = handler.getRecordArray(res.body.length);
                            for (int i = 0; i < res.body.length; i++) {
                                ApiUserPullSync.Item item = res.body[i];
                                records[i] = records[i].decode(item.item_json);
                            }
                            handler.respHandler(records);
                        }
                    }
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (handler != null) handler.respHandler(null);
            }
        });
    }

    /**
     * Nothing is sent for a null or empty list. Null entries are skipped, so the uploaded list can
     * be shorter than records. The handler gets the epoch from the reply, or 0 on error.
     */
    public void push(String dbName, List<SRecord> records, UserDataPushRespHandler handler) {
        if ((httpApi == null) || (records == null) || (records.size() <= 0)) return;
        List<PushItem> itemList = new ArrayList<>();
        for (SRecord rec : records) {
            if (rec == null) continue;
            PushItem item = new PushItem();
            item.rid = rec.id;
            item.flag = rec.flag;
            item.json = "";
            if (handler != null) item.json = rec.encode();
            itemList.add(item);
        }

        Gson gson = new Gson();
        userAcc.load();
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + userAcc.id);
        map.put("token", userAcc.token);
        map.put("gid", gid);
        map.put("pkg", pkg);
        map.put("db_name", dbName);
        // Gson serializes each PushItem with the keys rid, flag and json, giving a JSON array
        // string in a single form field.
        map.put("list", gson.toJson(itemList.toArray()));

        httpApi.post("userData/push", map, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserDataPush.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserDataPush res = (ApiUserDataPush) resp;
                    int epoch = 0;
                    if (res.body != null) epoch = res.body.epoch;
                    if (handler != null) handler.respHandler(epoch);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                if (handler != null) handler.respHandler(0);
            }
        });
    }

    private static class ApiUserDataPush extends SHttpApi.Resp {
        _Body body;

        static class _Body {
            int epoch;
        }
    }

    private static class PushItem {
        int rid;
        String flag;
        String json;
    }

    public interface UserDataPushRespHandler {
        void respHandler(int epoch);
    }

    /**
     * Unlike the other responses, body here is an array with one Item per stored record. Its
     * item_json is what SRecord.decode consumes.
     */
    private static class ApiUserPullSync extends SHttpApi.Resp {
        Item[] body;

        static class Item {
            int rid;
            int usr_id;
            String db_name;
            int epoch;
            String flag;
            String item_json;
        }
    }

    public interface UserDataPullRespHandler {
        /**
         * Called with the number of items received, before any decoding; see the note in pull on
         * what the returned array must contain.
         */
        SRecord[] getRecordArray(int num);
        void respHandler(SRecord[] records);
    }

    private static class ApiUserDataSync extends SHttpApi.Resp {
        _Body body;

        static class _Body {
            int epoch;
            int total;
        }
    }

    public interface UserDataSyncRespHandler {
        void respHandler(int epoch, int total);
    }

    private static class ApiGetTimestamp extends SHttpApi.Resp {
        _Body body;

        static class _Body {
            int timestamp;
        }
    }

    public interface TimestampRespHandler {
        void respHandler(int timestamp);
    }
}
