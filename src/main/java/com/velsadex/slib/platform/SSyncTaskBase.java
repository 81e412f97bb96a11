/*
 * Runs a repeating user-data sync for one named database against a server API. It steps a string
 * state machine through sync, pull, push and finish on a dedicated handler thread. Each WorkerTask
 * run handles one stage and issues an asynchronous API call, and the callback re-posts the worker
 * through schedule, so stages advance one post at a time. Subclasses supply the database name,
 * build and consume record arrays, and provide and confirm records to push. The finish hook runs
 * on the main looper, which then reschedules the cycle. Separately, a poller checks network state
 * every 5 seconds and reports changes to an EventHandler.
 */
package com.velsadex.slib.platform;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SNet;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class SSyncTaskBase {
    private static final String TAG = "SSyncTaskBase";
    private static final boolean DEBUG = false;

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    /**
     * Delay in milliseconds before the next cycle after a finish, or before retrying when there is
     * no data controller or no logged-in user.
     */
    private static final int SYNC_CHECK_INTERVAL = 30 * 1000;
    /**
     * Upper bound on records requested per pull call; e.g. with 750 records pending, pulls ask for
     * 300, 300, then 150.
     */
    private static final int SYNC_PACKET_SIZE = 300;

    public enum State {
        IDLE,
        PULLING,
        PUSHING
    }

    public static class Info {
        public State state = State.IDLE;
        public int count = 0;
        public int total = 0;
    }

    public interface EventHandler {
        void onStateChanged(Info info);
        void onNetChanged(boolean available);
    }

    /**
     * Message codes handled by mSyncHandler; for the started message, arg1 carries the length
     * passed to onStarted.
     */
    private static final int MSG_SYNC_STARTED  = 1;
    private static final int MSG_SYNC_FINISHED = 2;

    /**
     * Loaded once in the constructor; an id of zero or less makes each worker run only reschedule
     * itself.
     */
    private final SUserAcc mUserAcc;

    private final SActivityBase mHost;
    private final SDCBase mDc;
    private      SHandler mNetHandler;
    private      HandlerThread mWorkerThread;
    private      Handler mWorkerHandler;
    private      Runnable mWorkerTask;
    private      SApiBase mApi;
    private      EventHandler mEventHandler;

    protected abstract String getDbName();
    protected abstract void onStarted(int len);
    protected abstract SRecord[] getRecordArray(int arrLen);
    protected abstract void onReceRecords(SRecord[] arr);
    protected abstract List<SRecord> getPushRecords(int lastEpoch);
    protected abstract void updatePushRecords(int newLastEpoch);
    protected abstract void onFinished();

    /**
     * Current stage of the worker: idle, sync, sync_done, pull, pull_done, push, push_done or
     * finish. A stage ending in _done means the next run begins the following stage.
     */
    private String mState = "idle";
    private final Info mCurInfo = new Info();
    private boolean mNetAvailable = false;
    /**
     * Set by release and read by schedule from callbacks; once true, no further worker runs are
     * posted until start clears it.
     */
    private volatile boolean mReleased = false;

    /**
     * mStart is the index of the next record to pull and mLen the record count reported by the
     * sync call.
     */
    private int mStart;
    private int mLen;

    /**
     * Main-looper handler that runs the subclass start and finish hooks. It holds the task weakly
     * so a queued message does not keep it alive. On finish it resets the state to idle and
     * schedules the next cycle after SYNC_CHECK_INTERVAL.
     */
    private static class SyncHandler extends Handler {
        private final WeakReference<SSyncTaskBase> mRef;

        SyncHandler(SSyncTaskBase ref) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (mRef == null) return;
            SSyncTaskBase task = mRef.get();
            if (task == null) return;

            switch (msg.what) {
                case MSG_SYNC_STARTED:
                    task.onStarted(msg.arg1);
                    break;
                case MSG_SYNC_FINISHED:
                    task.onFinished();
                    task.mState = "idle";
                    task.schedule(SYNC_CHECK_INTERVAL);
                    break;
            }
        }
    }

    private final SyncHandler mSyncHandler;

    private class WorkerTask implements Runnable {
        private final WeakReference<SSyncTaskBase> mRef;

        WorkerTask(SSyncTaskBase ref) {
            mRef = new WeakReference<>(ref);
        }

        @Override
        public void run() {
            final SSyncTaskBase task = mRef.get();
            if (task == null) return;
            // Without a data controller or a logged-in user nothing can sync, so the run retries
            // later without changing state.
            if (task.mDc == null || task.mUserAcc.id <= 0) {
                task.schedule(SYNC_CHECK_INTERVAL);
                return;
            }

            final long uid = task.mUserAcc.id;
            // Read fresh on every run, so once a push stores a new epoch, later stages and cycles
            // use it.
            final int lastEpoch = task.mDc.syncGetLastEpoch(uid);

            // Any unrecognised state falls into the sync stage and starts a new cycle.
            switch (task.mState) {
                default:
                case "idle":
                case "sync":
                    task.mState = "sync";
                    mStart = mLen = 0;
                    String dbName = task.getDbName();
                    // An empty name skips the server sync; the pull and push stages also check the
                    // name and fall through to finish.
                    if (dbName.isEmpty()) {
                        task.mState = "sync_done";
                        task.schedule(SYNC_CHECK_INTERVAL);
                    } else {
                        log("SyncTask sync " + dbName + " last: " + lastEpoch);
                        // The callback stores the record count the server reports and posts the
                        // next run at once to begin pulling.
                        task.mApi.sync(dbName, lastEpoch, (epoch, len) -> {
                            task.mLen = len;
                            log("SyncTask sync done " + len);
                            task.mState = "sync_done";
                            task.schedule(0);
                        });
                    }
                    break;
                case "sync_done":
                case "pull":
                    task.mState = "pull";
                    dbName = task.getDbName();
                    // Nothing to pull when the server reported no records or the cursor has
                    // reached the end.
                    if (dbName.isEmpty() || task.mLen <= 0 || task.mStart >= task.mLen) {
                        log("SyncTask no need to pull " + dbName + " start: " + task.mStart + " len: " + task.mLen);
                        task.mState = "pull_done";
                        task.schedule(0);
                        break;
                    }
                    // E.g. mLen 750 and mStart 600 give 150, under the cap; with mStart 0 the
                    // request is capped at 300.
                    int len = task.mLen - task.mStart;
                    if (len > SYNC_PACKET_SIZE) len = SYNC_PACKET_SIZE;
                    log("SyncTask pull " + dbName + " last: " + lastEpoch + " start: " + task.mStart + " len: " + len);
                    task.mApi.pull(dbName, lastEpoch, task.mStart, len, new SApiBase.UserDataPullRespHandler() {
                        @Override
                        public SRecord[] getRecordArray(int arrLen) {
                            log("SyncTask pull getRecordArray " + arrLen);
                            return task.getRecordArray(arrLen);
                        }

                        @Override
                        public void respHandler(SRecord[] arrCurrentPkt) {
                            log("SyncTask pull done arr: " + arrCurrentPkt.length);
                            task.onReceRecords(arrCurrentPkt);
                            // The cursor advances by the count actually received, so a short
                            // packet leaves the state at pull and the next run requests the rest.
                            task.mStart += arrCurrentPkt.length;
                            if (task.mStart >= task.mLen) {
                                task.mState = "pull_done";
                            }
                            task.schedule(0);
                        }
                    });
                    break;
                case "pull_done":
                case "push":
                    task.mState = "push";
                    List<SRecord> list = task.getPushRecords(lastEpoch);
                    dbName = task.getDbName();
                    if (list == null || list.size() <= 0 || dbName.isEmpty()) {
                        log("SyncTask no need to push " + dbName);
                        task.mState = "push_done";
                        task.schedule(0);
                        break;
                    }
                    log("SyncTask push " + dbName + " list: " + list.size());
                    // The epoch returned by the server becomes this user's stored last epoch and
                    // is passed to updatePushRecords.
                    task.mApi.push(dbName, list, epoch -> {
                            log("SyncTask push done epoch: " + epoch);
                            task.mState = "push_done";
                            task.schedule(0);
                            task.mDc.syncSetLastEpoch(uid, epoch);
                            task.updatePushRecords(epoch);
                    });
                    break;
                case "push_done":
                case "finish":
                    task.mState = "finish";
                    // Finishing is handed to the main looper, which calls onFinished, resets to
                    // idle and schedules the next cycle; the worker does not re-post itself here.
                    Message.obtain(task.mSyncHandler, MSG_SYNC_FINISHED, 0, 0).sendToTarget();
                    break;
            }
        }
    }

    /**
     * Starts the network poller 10 ms after construction and loads the user account; the worker
     * thread is created by start, or by check when nothing has been started.
     */
    public SSyncTaskBase(SActivityBase host, SDCBase dc) {
        mHost = host;
        mDc = dc;
        mSyncHandler = new SyncHandler(this);
        mNetHandler = new SHandler();
        mNetHandler.postDelayed(mNetUpdaterRunnable, 10);
        mUserAcc = new SUserAcc();
        mUserAcc.load();
    }

    /**
     * Creates the worker thread only once but builds a new Handler, API client and WorkerTask on
     * every call, then posts a run. mState is not reset, so a restart resumes from the current
     * stage.
     */
    public void start() {
        mReleased = false;
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread("SyncTask");
            mWorkerThread.start();
        }
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mApi = new SApiBase(mHost, mWorkerThread.getLooper());
        mWorkerTask = new WorkerTask(this);
        mWorkerHandler.post(mWorkerTask);
    }

    /**
     * Posts the worker after delay_ms, or immediately when the delay is zero or negative. Before
     * the first start it calls start instead and ignores the delay.
     */
    public void check(int delay_ms) {
        if (mWorkerHandler == null || mWorkerTask == null) {
            start();
            return;
        }
        if (delay_ms <= 0) {
            mWorkerHandler.post(mWorkerTask);
        } else {
            mWorkerHandler.postDelayed(mWorkerTask, delay_ms);
        }
    }

    /**
     * All internal re-posting goes through here so that nothing is posted after release.
     */
    private void schedule(int delay_ms) {
        if (mReleased) return;
        check(delay_ms);
    }

    /**
     * Stops the network poller and pending worker runs, and lets the worker thread exit after its
     * queued messages. A later start rebuilds the worker thread but not the poller.
     */
    public void release() {
        mReleased = true;
        if (mNetHandler != null) {
            mNetHandler.removeCallbacks(mNetUpdaterRunnable);
            mNetHandler = null;
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public boolean isNetAvailable() {
        return mNetAvailable;
    }

    public Info getCurInfo() {
        return mCurInfo;
    }

    /**
     * Runs the progress simulation in test after one second; the list argument is not read.
     */
    public void appendAndStart(List<Integer> list) {
        test();
    }

    void test() {
        new SHandler().postDelayed(mTestRunnable, 1000);
    }

    /**
     * Simulates progress: each second count grows by 100 toward a total of 1000. When it gets
     * there, state steps from IDLE to PULLING to PUSHING and back to IDLE, where the loop stops.
     * E.g. from IDLE with total 0, the first run sets PULLING and total 1000, ten more runs bring
     * count to 1000, and the next switches to PUSHING.
     */
    private final Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurInfo.total <= mCurInfo.count) {
                mCurInfo.total = 1000;
                mCurInfo.count = 0;
                if (mCurInfo.state == State.IDLE) {
                    mCurInfo.state = State.PULLING;
                } else if (mCurInfo.state == State.PULLING) {
                    mCurInfo.state = State.PUSHING;
                } else {
                    mCurInfo.state = State.IDLE;
                    mCurInfo.total = 0;
                }
            } else {
                mCurInfo.count += 100;
            }

            if (mEventHandler != null) mEventHandler.onStateChanged(mCurInfo);

            if (mCurInfo.state != State.IDLE) {
                new SHandler().postDelayed(this, 1000);
            }
        }
    };

    /**
     * Polls connectivity every 5 seconds and notifies the EventHandler only when availability
     * flips, not on every poll.
     */
    private final Runnable mNetUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            SNet.State state = SNet.getState(mHost);
            int syncConf = SConfigsBase.getSynchronization();
            // A stored setting outside the range of the config strings is treated as off.
            if (syncConf < 0 || syncConf >= SSyncActivityBase.SYNC_CONFIG_STRING_RES.length) syncConf = SSyncActivityBase.SYNC_CONF_OFF;
            boolean netAvailable = false;
            // Wi-Fi only allows only unmetered, unrestricted Wi-Fi. Any other setting accepts any
            // connection that is not restricted.
            if (syncConf != SSyncActivityBase.SYNC_CONF_WIFI_ONLY) {
                if (state.connected && !state.restricted) netAvailable = true;
            } else {
                if (state.wifi && !state.metered && !state.restricted) netAvailable = true;
            }
            if (netAvailable != mNetAvailable) {
                mNetAvailable = netAvailable;
                if (mEventHandler != null) mEventHandler.onNetChanged(mNetAvailable);
            }
            mNetHandler.postDelayed(mNetUpdaterRunnable, 5 * 1000);
        }
    };
}
