/*
 * Lets an activity pick or create a document through the system document picker, then streams its
 * bytes through a caller-supplied EventHandler on a background thread. openFile or createFile
 * stores the handler and launches the picker. mResultCallback receives the chosen Uri, reports
 * onOpened, shows the waiting window and posts a WorkerTask to the "saf" HandlerThread. WorkerTask
 * runs a read pass and then, when the document could be opened for writing, a write pass, pulling
 * buffers and bytes from the handler. It then posts a MainTask through mMainHandler, which closes
 * the waiting window and reports onClosed or onError, while onPause and onDestroy are meant to be
 * called from the host's matching lifecycle methods.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.SWaitingWindow;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

@SuppressWarnings({"unused", "WeakerAccess", "BooleanMethodIsAlwaysInverted", "RedundantSuppression"})
public class SStorage {
    private static final boolean DEBUG = false;
    private static final String TAG = SStorage.class.getSimpleName();

    // Receives the MainTask that each WorkerTask posts when it finishes, so the final callbacks
    // are not made from the worker thread.
    private final SHandler mMainHandler;
    private final SActivityBase mHost;

    // Worker state is created by the first successful pick. Later picks reuse the thread, but each
    // one puts a new Handler and task in these fields, so onDestroy can remove only the most
    // recent task.
    private Runnable mWorkerTask;
    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;
    private SWaitingWindow mWaitingWindow;

    // Only one handler is held, and each openFile or createFile call replaces it. Results of an
    // earlier pick that is still running on the worker therefore go to the newest handler.
    private EventHandler mEventHandler;

    // If host is null, openFile and createFile do nothing. If windowLay is null, there is no
    // waiting window.
    public SStorage(SActivityBase host, ViewGroup windowLay) {
        mHost = host;

        if (windowLay != null) {
            mWaitingWindow = new SWaitingWindow(windowLay, 1);
        }
        mMainHandler = new SHandler();
    }

    public SActivityBase getHost() {
        return mHost;
    }

    /**
     * @param mime Required if not empty, or use "* / *" by default.
     * @param eventHandler Read result to eventHandler.
     */
    public void openFile(String mime, EventHandler eventHandler) {
        if (mHost == null) {
            return;
        }

        String mimeType;
        if (mime == null || mime.isEmpty()) {
            mimeType = "*/*";
        } else {
            mimeType = mime;
        }

        // Stored before the picker is launched, because mResultCallback and the worker read it
        // from this field later.
        mEventHandler = eventHandler;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        mHost.startActivityForResult(intent, mResultCallback);
    }

    /**
     * @param mime Required if not empty, or use "* / *" by default.
     * @param title Optional
     * @param eventHandler Read result to eventHandler.
     */
    public void createFile(String mime, String title, EventHandler eventHandler) {
        if (mHost == null) {
            return;
        }

        String mimeType;
        if (mime == null || mime.isEmpty()) {
            mimeType = "*/*";
        } else {
            mimeType = mime;
        }

        mEventHandler = eventHandler;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // EXTRA_TITLE is the suggested file name in the create dialog, and a null title is passed
        // through unchanged.
        intent.putExtra(Intent.EXTRA_TITLE, title);
        mHost.startActivityForResult(intent, mResultCallback);
    }

    /**
     * Activity onPause()
     */
    public void onPause() {
        // Only hides the waiting window. A transfer already running on the worker keeps going and
        // still posts its result.
        closeWaitingWindow();
    }

    /**
     * Activity onDestroy()
     */
    public void onDestroy() {
        // Removes the pending task only if it has not started yet, and a task already running
        // finishes. quitSafely lets messages that are already due run before the looper stops.
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);

            mWorkerHandler = null;
        }

        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }

    }

    private void closeWaitingWindow() {
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
    }

    // Handles the result of both openFile and createFile.
    private final SResultCallback mResultCallback = (resultCode, resultData) -> {
        SActivityBase host = getHost();
        if (host == null) {
            return;
        }

        // There are three outcomes. A cancelled or failed pick reports onOpened with a null Uri,
        // an OK result without a Uri reports onError with null, and a Uri starts the transfer.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            if (uri != null) {
                if (mEventHandler != null) {
                    mEventHandler.onOpened(SStorage.this, uri);
                }
                if (mWorkerThread == null) {
                    mWorkerThread = new HandlerThread("saf");
                    mWorkerThread.start();
                }
                // Each pick gets a fresh Handler bound to the shared worker looper, and the task
                // is posted before the waiting window opens.
                mWorkerHandler = new Handler(mWorkerThread.getLooper());
                mWorkerTask = new WorkerTask(SStorage.this, uri);
                mWorkerHandler.post(mWorkerTask);

                String message = host.getString(R.string.slib_plase_wait);
                if (mWaitingWindow != null) {
                    mWaitingWindow.open(host, message);
                }
            } else {
                if (mEventHandler != null) {
                    mEventHandler.onError(SStorage.this, null);
                }
            }
        } else {
            if (mEventHandler != null) {
                mEventHandler.onOpened(SStorage.this, null);
            }
        }
    };

    // By default each callback only logs, and getReadBuffer and getWriteBytes return null, which
    // skips the read and write passes. getReadBuffer, onReadBytes and getWriteBytes run on the
    // worker thread. onClosed and onError come from MainTask, except onError for a missing Uri,
    // which comes straight from the result callback.
    public abstract static class EventHandler {

        protected void onOpened(SStorage sender, Uri uri) {
            log("onOpened " + (uri == null ? "failed." : uri.toString()));
        }

        protected byte[] getReadBuffer() {
            log("getReadBuffer");
            return null;
        }

        protected void onReadBytes(byte[] bytes, int readCount) {
            log("onReadBytes");
        }

        protected byte[] getWriteBytes(int position) {
            log("getWriteBytes");
            return null;
        }

        protected void onClosed(SStorage sender) {
            log("onClosed");
        }

        protected void onError(SStorage sender, Uri uri) {
            log("onError");
        }

    }

    private static class WorkerTask implements Runnable {
        /**
         * Held weakly so a queued task does not keep the SStorage reachable. If it has been
         * collected, the task returns without reporting anything.
         */
        private final WeakReference<SStorage> mRef;
        private final Uri mUri;

        WorkerTask(SStorage sender, Uri uri) {
            mRef = new WeakReference<>(sender);
            mUri = uri;
        }

        public void run() {
            if (mRef == null || mUri == null) {
                return;
            }

            SStorage sender = mRef.get();
            if (sender == null) {
                return;
            }

            if (sender.mHost == null) {
                return;
            }

            // Stays "failed" unless a close step succeeds with no earlier error. Only "done" leads
            // to onClosed, and any other value leads to onError.
            String result = "failed";

            String resultError = null;

            ParcelFileDescriptor pfd = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            boolean readOnly = false;
            try {
                // The document is opened "rw" when allowed so the same descriptor serves both the
                // read pass and the write pass; otherwise it is opened "r" for reading only.
                try {
                    pfd = sender.mHost.getContentResolver().openFileDescriptor(mUri, "rw");
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    pfd = sender.mHost.getContentResolver().openFileDescriptor(mUri, "r");
                    readOnly = true;
                }
                if (pfd != null) {
                    fis = new FileInputStream(pfd.getFileDescriptor());
                    if (!readOnly) {
                        fos = new FileOutputStream(pfd.getFileDescriptor());
                    }
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            // Read pass: getReadBuffer is called on every iteration, so the handler can reuse one
            // array or supply new ones. The pass ends when it returns null or when read returns -1
            // at end of file. onReadBytes gets the count actually filled, which can be smaller
            // than the buffer.
            if (fis != null) {
                byte[] data = null;
                try {
                    int readLen;
                    do {
                        if (sender.mEventHandler != null) {
                            data = sender.mEventHandler.getReadBuffer();
                        }
                        if (data != null) {
                            readLen = fis.read(data);
                            log("Fis read " + readLen);
                            if (readLen >= 0) {
                                if (sender.mEventHandler != null) {
                                    sender.mEventHandler.onReadBytes(data, readLen);
                                }
                            } else {
                                break;  //end of file
                            }
                        }
                    } while (data != null);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    resultError = "failed";
                }
                try {
                    fis.close();
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    resultError = "failed";
                }
            }

            // A read-only descriptor has no write pass, so it is closed here after the reads.
            if (readOnly && pfd != null) {
                try {
                    pfd.close();
                    result = (resultError == null) ? "done" : resultError;
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            // Write pass: position is the number of bytes written so far. For example, chunks of
            // 4096 and then 100 bytes lead to calls with 0, 4096 and 4196, and returning null on
            // the third call ends the pass. Writes use the same descriptor as the read pass.
            if (fos != null) {
                int position = 0;
                byte[] data = null;
                try {
                    do {
                        if (sender.mEventHandler != null) {
                            data = sender.mEventHandler.getWriteBytes(position);
                        }
                        if (data != null) {
                            fos.write(data);
                            position += data.length;
                        }
                    } while (data != null);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    resultError = "failed";
                }
                try {
                    fos.close();
                    // pfd of a "rw" open is closed here, so it stays open when fos was never created.
                    pfd.close();
                    if (resultError == null) {
                        result = "done";
                    } else {
                        result = resultError;
                    }
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            // The result is posted even when nothing could be opened. Any transfer that reaches
            // this point therefore ends in onClosed or onError, unless the SStorage has been
            // collected first.
            if (sender.mMainHandler != null) {
                sender.mMainHandler.post(new MainTask(sender, result, mUri));
            }
        }
    }

    private static class MainTask implements Runnable {
        private final WeakReference<SStorage> mRef;
        private final String mResult;
        private final Uri mUri;

        MainTask(SStorage sender, String result, Uri uri) {
            mRef = new WeakReference<>(sender);
            mResult = result;
            mUri = uri;
        }

        public void run() {
            log("RESULT: " + mResult);
            if (mRef == null) {
                return;
            }

            SStorage sender = mRef.get();
            if (sender == null) {
                return;
            }

            // The waiting window is closed before the outcome is reported to the handler.
            sender.closeWaitingWindow();
            if (sender.mEventHandler != null) {
                if (mResult.equals("done")) {
                    sender.mEventHandler.onClosed(sender);
                } else {
                    sender.mEventHandler.onError(sender, mUri);
                }
            }
        }
    }

    // Discards its message, so every log call in this class has no effect.
    private static void log(String message) {
    }
}
