/*
 * Copies a list of image sources into the app's local image storage on a background thread and
 * hands back, for each source, either its local id or the unchanged source. init() must run before
 * start() so that mTaskHandler exists for the worker's messages and the source-to-id map is loaded
 * from mDc. start(list) posts a WorkerTask to a HandlerThread; the task fills mResList and sends a
 * copy to TaskHandler, which calls onResult on the main thread. The parse methods share the same
 * map to swap sources for existing local file paths without copying, and release() cancels a
 * pending task and stops the thread.
 */
package com.velsadex.slib.platform;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SLocalImagesTaskBase {
    private static final String TAG = "SLocalImagesTaskBase";
    private static final boolean DEBUG = false;
    private static final int MSG_COPY_STARTED = 1;
    private static final int MSG_COPY_FINISHED = 2;

    /**
     * Created on the first start() and reused by later ones until release() quits it.
     */
    private HandlerThread mWorkerThread = null;
    private Handler mWorkerHandler = null;
    private Runnable mWorkerTask = null;
    private TaskHandler mTaskHandler = null;
    private final SActivityBase mHost;
    private final SDCBase mDc;
    /**
     * Reused for every run and cleared at its start; entry i is the result for entry i of
     * mImgList.
     */
    private final List<String> mResList = new ArrayList<>();
    private List<String> mImgList = null;
    /**
     * Map from source string to local id; loaded by init() and reloaded from mDc wherever it is
     * found null.
     */
    private HashMap<String, String> mLocalImgs = null;

    /**
     * Holds the task weakly so queued messages do not keep it alive; a message arriving after it
     * is collected is dropped.
     */
    private static class TaskHandler extends SHandler {
        private final WeakReference<SLocalImagesTaskBase> mRef;

        TaskHandler(SLocalImagesTaskBase taskBase) {
            mRef = new WeakReference<>(taskBase);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            SLocalImagesTaskBase taskBase = mRef.get();
            if(taskBase == null) return;
            // Only MSG_COPY_FINISHED has a case; the started message the worker sends arrives here
            // and does nothing.
            switch (message.what) {
                case MSG_COPY_FINISHED: {
                    log("=== MSG_COPY_FINISHED");
                    // Hands over a copy of mResList taken on the worker thread, so a later
                    // start() does not change the list the subclass received.
                    @SuppressWarnings("unchecked")
                    List<String> result = (List<String>) message.obj;
                    taskBase.onResult(result);
                    break;
                }
            }
        }
    }

    /**
     * Runs on the worker thread and reads mImgList through the weak reference, so a task collected
     * before the post fires simply does nothing.
     */
    private static class WorkerTask implements Runnable {
        private final WeakReference<SLocalImagesTaskBase> mRef;

        WorkerTask(SLocalImagesTaskBase taskBase) {
            mRef = new WeakReference<>(taskBase);
        }

        @Override
        public void run() {
            SLocalImagesTaskBase taskBase = mRef.get();
            if(taskBase == null) return;

            log("WorkerTask Handling start");
            try {
                Message msg = Message.obtain(taskBase.mTaskHandler, MSG_COPY_STARTED, 0, 0);
                if (msg != null) msg.sendToTarget();
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            // With a null mImgList the list stays empty and onResult receives an empty list.
            taskBase.mResList.clear();
            if(taskBase.mImgList != null) {
                String res;
                for(String img:taskBase.mImgList) {
                    // Results keep input order, e.g. two sources where only the second copy fails
                    // give [newId, secondSource].
                    res = job(taskBase, img);
                    taskBase.mResList.add(res);
                }
            }

            try {
                Message msg = Message.obtain(taskBase.mTaskHandler, MSG_COPY_FINISHED, 0, 0,
                        new ArrayList<>(taskBase.mResList));
                if (msg != null) msg.sendToTarget();
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            log("WorkerTask Handling end");
        }

        private String job(SLocalImagesTaskBase taskBase, String img) { //return local image id, or the source on failure
            if(taskBase.mLocalImgs == null) taskBase.mLocalImgs = taskBase.mDc.locImgLoad();

            String locId = taskBase.mLocalImgs.get(img);
            // A mapped id whose file has since gone is not reused; the source is copied again
            // under a new id, which replaces the map entry.
            if(locId != null && taskBase.fileExists(taskBase.locImgPath(locId))) return locId;

            locId = fileCopy(taskBase, img);
            if(locId != null) {
                taskBase.locImgUpdate(img, locId);
                return locId;
            }
            return img;
        }

        private String fileCopy(SLocalImagesTaskBase taskBase, String source) {
            if(source == null || source.isEmpty()) return null;

            String lid;
            String dest;
            // Draws 12-character random ids until one names a file that does not yet exist, so a
            // copy never overwrites an earlier one.
            while(true) {
                lid = SText.getRandomString(12);
                dest = taskBase.locImgPath(lid);
                if(!taskBase.fileExists(dest)) break;
            }
            // A source starting with "/" is taken as an absolute file path; anything else is
            // parsed as a Uri and read through the host activity.
            boolean isFilePath = source.indexOf("/") == 0;
            if(isFilePath) {
                if(!taskBase.fileExists(source)) return null;
                log("fileCopy: " + source);
                log("Copy File: " + dest);
                int res = SFileManager.copyImage(dest, source);
                // copyImage reports success as 0; any other code is logged and makes this method
                // return null so job falls back to the source.
                if(res != 0) {
                    log("Copy Failed: " + res);
                    return null;
                }
            } else {
                Uri uri = Uri.parse(source);
                int res = SFileManager.copyImage(taskBase.mHost, dest, uri);
                if(res != 0) {
                    log("Copy Failed: " + res);
                    return null;
                }
            }
            return lid;
        }
    }

    public SLocalImagesTaskBase(SActivityBase host, SDCBase dc) {
        mHost = host;
        mDc = dc;
    }

    public void init() {
        log("init");
        mTaskHandler = new TaskHandler(this);
        mLocalImgs = mDc.locImgLoad();
    }

    protected abstract void onResult(List<String> result);

    /**
     * When copying is disabled this returns at once and onResult is never called; the list is kept
     * by reference and read later on the worker thread.
     */
    protected void start(List<String> imgList) {
        if(!SConfigsBase.needCopyPics()) return;

        mImgList = imgList;

        start();
    }

    /**
     * Replaces, in place, each entry of imgList that has a local file with that file's path and
     * returns the entries still to copy; e.g. [a, b] where only a is stored becomes [pathA, b] and
     * returns [b]. With copying disabled, imgList is left as it is and the result is empty.
     */
    protected List<String> parse(List<String> imgList) {
        List<String> reList = new ArrayList<>();
        if(!SConfigsBase.needCopyPics()) return reList;

        if(imgList != null && imgList.size() > 0) {
            String img;
            for (int i = 0; i < imgList.size(); i++) {
                img = imgList.get(i);
                if(mLocalImgs == null) mLocalImgs = mDc.locImgLoad();
                String locId = mLocalImgs.get(img);
                log("parse: img " + img);
                log("parse: loc " + locId);
                String path = locImgPath(locId);
                log("parse: path " + path);
                if(locId != null && fileExists(path)) imgList.set(i, path);
                else reList.add(img);
            }
        }
        return reList;
    }

    /**
     * Returns the local file path for one source, or null when copying is disabled, the source is
     * empty, or no stored file exists.
     */
    protected String parse(String img) {
        if(!SConfigsBase.needCopyPics()) return null;

        if(img != null && !img.isEmpty()) {
            if(mLocalImgs == null) mLocalImgs = mDc.locImgLoad();
            String locId = mLocalImgs.get(img);
            log("parse: img " + img);
            log("parse: loc " + locId);
            String path = locImgPath(locId);
            log("parse: path " + path);
            if(locId != null && fileExists(path)) return path;
        }
        return null;
    }

    /**
     * Removes a task that is still waiting before posting the new one, so back-to-back calls run
     * only the latest list; a run already in progress is not stopped.
     */
    private void start() {
        if(mWorkerThread == null) {
            mWorkerThread = new HandlerThread("scp");
            mWorkerThread.start();
        }
        if(mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mWorkerTask = new WorkerTask(this);
        mWorkerHandler.postDelayed(mWorkerTask, 10);
    }

    /**
     * After this, a later start() creates a fresh thread.
     */
    public void release() {
        if(mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    /**
     * Updates the in-memory map and persists the pair through mDc so later loads see it.
     */
    private void locImgUpdate(String img, String locId) {
        if(mLocalImgs == null) mLocalImgs = mDc.locImgLoad();
        mLocalImgs.put(img, locId);
        mDc.locImgUpdate(img, locId);
    }

    private String locImgPath(String locId) {
        return SFileManager.getLocalDirImagePath(mHost, locId);
    }

    /**
     * A null path, as for an unknown id, counts as missing.
     */
    private boolean fileExists(String file) {
        if(file == null) return false;
        return (new File(file)).exists();
    }

    private static void log(String s) {
        if(DEBUG) Log.i(TAG, s);
    }
}
