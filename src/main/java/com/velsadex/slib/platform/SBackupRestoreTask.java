/*
 * Backs up the tables listed by the SDCBase to a user-chosen text file, and restores them from
 * such a file. Every row statement is encrypted with a generated backup code and stored one per
 * line, with a tab-prefixed line naming the table before its rows. Backup writes the file in
 * chunks. mTblIndex and mStart carry the position from one getWriteBytes call to the next. Restore
 * first gathers the whole file into mCont, then asks for the code and replays each table's
 * decrypted statements. A shared SPromptWindow shows every message, and each dialog resets its
 * buttons and close listener before opening.
 */
package com.velsadex.slib.platform;

import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SStorage;
import com.velsadex.slib.dialog.SInputCodeDlg;
import com.velsadex.slib.dialog.SOptionMenu;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SPromptWindow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SBackupRestoreTask {
    private static final String TAG = "SBackupRestoreTask";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
    private static final String DB_BACKUP_FILE_MIME = "text/*";
    private static final String DB_RESTORE_FILE_MIME = "*/*";
    /**
     * Rows requested per mDc.backup call, so one written chunk holds at most 1000 encrypted lines
     * plus an optional table header.
     */
    private static final int BACKUP_PACKAGE_SIZE = 1000;
    /**
     * The length of the code input field, and the only key length doRestore accepts.
     */
    private static final int BACKUP_CODE_LENGTH = 16;

    private final SActivityBase mHost;
    private final SStorage mStorage;
    private final SDCBase mDc;
    private final EventHandler mEventHandler;
    private SPromptWindow mPromptWindow;
    /**
     * A reused 2 KB read buffer; onReadBytes copies out of it before the next read can overwrite
     * it.
     */
    private final byte[] mBuf = new byte[1024 * 2];
    /**
     * Holds the full restored file as it is read; it is reset to null at the start of each
     * restore.
     */
    private byte[] mCont;
    private List<String> mTables;
    /**
     * -1 means that no chunk has been produced yet for the current backup; backup sets this before
     * creating the file.
     */
    private int mTblIndex = 0;
    private int mStart = 0;

    public SBackupRestoreTask(SActivityBase act, ViewGroup container, SDCBase dc, EventHandler handler) {
        mHost = act;
        mStorage = new SStorage(act, container);
        mDc = dc;
        mEventHandler = handler;
    }

    public void onPause() {
        if (mStorage != null) mStorage.onPause();
    }

    public void onDestroy() {
        if (mStorage != null) mStorage.onDestroy();
    }

    public boolean onBackPressed() {
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
            return true;
        }
        return false;
    }

    /**
     * The menu items are added in a fixed order (backup, restore, optional migrate, optional code
     * display), and the switch below depends on that order.
     */
    public void openBackupDialog(boolean withMigrate) {
        List<SOptionMenu.Item> items = new ArrayList<>();

        SOptionMenu.Item item1 = new SOptionMenu.Item(R.string.slib_backup);
        item1.font(15);
        items.add(item1);

        SOptionMenu.Item item2 = new SOptionMenu.Item(R.string.slib_restore);
        item2.font(15);
        items.add(item2);

        if (withMigrate) {
            SOptionMenu.Item item3 = new SOptionMenu.Item(R.string.slib_migrate_pictures);
            item3.font(15);
            items.add(item3);
        }

        if (mHost == null) return;
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);

        String code = SConfigsBase.getLastBackupCode();
        // The code entry appears only after a backup has stored a code, and disappears again once
        // the code is cleared.
        if (!code.isEmpty()) {
            String title = mHost.getString(R.string.slib_backup_code) + code;
            SOptionMenu.Item item4 = new SOptionMenu.Item(title);
            item4.font(15);
            items.add(item4);
        }

        String title = mHost.getString(R.string.slib_backup_and_restore);
        // The height is rounded to the nearest dp and padded by 30; for example, 207.6 dp of items
        // becomes 208 + 30 = 238.
        int height = (int) (SOptionMenu.getItemsHeightDp(items.size(), title) + 0.5f) + 30;
        SOptionMenu.showDialog(mHost, title, items, height, (index, opt) -> {
            log("button: " + index + ", " + opt);
            switch (index) {
                case 0:
                    showBackupInfo();
                    break;
                case 1:
                    showRestoreInfo();
                    break;
                // Without migrate, index 2 is the code entry. With migrate, the code entry is
                // index 3 and falls to the default case.
                case 2:
                    if (withMigrate) {
                        migratePics();
                    } else {
                        showBackupCode(mHost, true, mPromptWindow);
                    }
                    break;
                default:
                    showBackupCode(mHost, true, mPromptWindow);
                    break;
            }
        });
    }

    private void showBackupInfo() {
        if (mHost == null) return;
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_continue), 0, "", 0);
        mPromptWindow.setOnWindowClosed(button -> {
            if (button == 1) backup();
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_backup), mHost.getString(R.string.slib_backup_info));
    }

    private String getValidFileName() {
        return mHost.getApplicationInfo().packageName + ".bkp.txt";
    }

    /**
     * Starts a new export: the row offset is reset and the table list is fetched again, so a
     * repeated backup begins from the first table.
     */
    private void backup() {
        mStart = 0;
        if (mHost == null) return;
        mTables = mDc.backupTables();
        mTblIndex = -1;
        String fileName = getValidFileName();
        mStorage.createFile(DB_BACKUP_FILE_MIME, fileName, new FileEventHandler() {
            @Override
            protected void onClosed(SStorage storage) {
                super.onClosed(storage);
                showBackupCode(mHost, false, mPromptWindow);
            }

            @Override
            protected byte[] getWriteBytes(int requestCode) {
                if (mDc == null) return null;
                if (mTblIndex >= mTables.size()) return null;
                String code;
                // Only the first chunk creates a new code. Later chunks reuse the stored code, so
                // the whole file is encrypted with one key.
                if (mTblIndex < 0) {
                    code = SConfigsBase.newBackupCode();
                } else {
                    code = SConfigsBase.getLastBackupCode();
                }
                log("code: " + code);

                boolean tblStart = false;
                if (mTblIndex < 0) {
                    mTblIndex = 0;
                    tblStart = true;
                }
                List<String> sqlList = null;
                String tblName = "";
                while (mTblIndex < mTables.size()) {
                    String tn = mTables.get(mTblIndex);
                    if ((tn != null) && !tn.isEmpty()) {
                        // The name is recorded only when this chunk starts a table, so a header
                        // line is written once per table and not in front of continuation chunks.
                        if (tblStart) tblName = tn;
                        tblStart = false;
                        sqlList = mDc.backup(tn, mStart, BACKUP_PACKAGE_SIZE);
                        if ((sqlList == null) || (sqlList.size() <= 0)) {
                            // goto the next table
                            mTblIndex++;
                            mStart = 0;
                            tblStart = true;
                        } else {
                            // backup is valid for this table
                            break;
                        }
                    } else {
                        return null;
                    }
                }

                if ((tblName != null) && !tblName.isEmpty()) {
                    tblName = "\t" + tblName + "\n";
                }
                if ((sqlList != null) && !sqlList.isEmpty()) {
                    StringBuilder sb = new StringBuilder(tblName);
                    for (String sql : sqlList) {
                        sb.append(SEncryption.encryptBase64(sql, code));
                        sb.append("\n");
                    }
                    // Advancing by the number of rows actually returned makes the next call ask
                    // mDc for the following window.
                    mStart += sqlList.size();
                    try {
                        return sb.toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception ex) {
                        log("Exception: " + ex.getMessage());
                        return null;
                    }
                } else {
                    return null;
                }
            }
        });
    }

    private void showBackupCodeError() {
        if (mHost == null) return;
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0 ,"", 0);
        mPromptWindow.setOnWindowClosed(button -> {});
        mPromptWindow.open(0, mHost.getString(R.string.slib_backup_code_error), mHost.getString(R.string.slib_backup_code_error_note));
    }

    /**
     * The first button is Clear when ask is true and OK after a backup; the second copies the
     * current code to the clipboard. Clearing goes through a separate confirmation.
     */
    private static void showBackupCode(SActivityBase act, boolean ask, SPromptWindow window) {
        if (act == null) return;
        window.setupButtons(ask ? act.getString(R.string.slib_clear) : act.getString(R.string.slib_ok),
                1, act.getString(R.string.slib_copy), 0);
        window.setOnWindowClosed(button -> {
            if (button == 1) {
                if (ask) confirmClearBackupCode(act, window);
            } else if (button == 2) {
                // copy
                SText.setClipboard(act, SConfigsBase.getLastBackupCode());
            }
        });
        String msg = ask ? act.getString(R.string.slib_backup_code_msg) :
                act.getString(R.string.slib_backup_done);
        window.open(0, act.getString(R.string.slib_backup_code) + SConfigsBase.getLastBackupCode(), msg);
    }

    private static void confirmClearBackupCode(SActivityBase act, SPromptWindow window) {
        if (act == null) return;
        window.setupButtons(act.getString(R.string.slib_ok), 1,
                act.getString(R.string.slib_cancel), 0);
        window.setOnWindowClosed(button -> {
            if (button == 1) {
                // An empty stored code hides the code entry from the menu the next time it opens.
                SConfigsBase.setLastBackupCode("");
            }
        });
        window.open(0, act.getString(R.string.slib_clear_backup_question), null);
    }

    private static void showBackupCodeInputDlg(SActivityBase act, SInputCodeDlg.EventHandler handler) {
        if (act == null) return;
        SInputCodeDlg.showDialog(act, act.getString(R.string.slib_input_backup_code),
                act.getString(R.string.slib_backup_code_hint), BACKUP_CODE_LENGTH, handler);
    }

    private void showRestoreInfo() {
        if (mHost == null) return;
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_continue), 0, "", 0);
        mPromptWindow.setOnWindowClosed(button -> {
            if (button == 1) restore();
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_restore), mHost.getString(R.string.slib_restore_info));
    }

    /**
     * The read buffer's contents are appended to mCont on each read, and the code prompt appears
     * only after storage reports the file closed.
     */
    private void restore() {
        mCont = null;
        mStorage.openFile(DB_RESTORE_FILE_MIME, new SStorage.EventHandler() {
            @Override
            protected byte[] getReadBuffer() {
                log("getReadBuffer");
                return mBuf;
            }

            @Override
            protected void onReadBytes(byte[] bytes, int size) {
                log("onReadBytes " + size);
                if ((bytes != null) && (size > 0)) {
                    int offset = 0;
                    // Each read grows mCont by exactly the bytes received. For example, reads of
                    // 2048 and then 500 bytes give a 2048-byte array, then a copy extended to 2548
                    // with the new bytes placed at offset 2048.
                    if (mCont == null) {
                        mCont = new byte[size];
                    } else {
                        offset = mCont.length;
                        mCont = Arrays.copyOf(mCont, offset + size);
                    }
                    System.arraycopy(bytes, 0, mCont, offset, size);
                }
            }

            @Override
            protected void onClosed(SStorage storage) {
                super.onClosed(storage);
                showBackupCodeInputDlg(mHost, key -> {
                    doRestore(key);
                });

            }
        });
    }

    private void migratePics() {

    }

    /**
     * Fails early unless the key has exactly 16 characters and some file content was read. Each
     * table section is then decrypted and checked before that table is replaced.
     */
    private void doRestore(String key) {
        if ((key == null) || (key.length() != BACKUP_CODE_LENGTH) || (mCont == null)) {
            showBackupCodeError();
            return;
        }

        String content = new String(mCont, StandardCharsets.UTF_8);
        String[] arr = content.split("\n");
        if (arr.length <= 0) {
            showBackupCodeError();
            return;
        }

        int offset = 0;
        // Each pass handles one table section. It starts at offset and stops just before the next
        // header line, or at the end of the file.
        while (offset < arr.length) {
            String[] arrRes = new String[arr.length - offset];
            String table = "";
            int k = 0;
            int tblFrom = 0;
            for (int i = offset; i < arr.length; i++) {
                log("[" + i + "] " + arr[i]);
                if (arr[i].startsWith("\t")) {
                    // Breaking here leaves offset pointing at the second header, so the next pass
                    // starts with that table.
                    if (!table.isEmpty()) break;
                    table = arr[i].substring(1);
                    tblFrom = i + 1;
                } else if (!table.isEmpty()) {
                    // Lines that fail to decrypt are dropped. Lines before the first header are
                    // ignored because table is still empty.
                    String sql = SEncryption.decryptBase64(arr[i], key);
                    if (sql == null) {
                        log("Error at " + i + " " + key);
                    } else {
                        log("OK at " + i + " " + k + ": " + sql);
                        arrRes[k] = sql;
                        k++;
                    }
                }
                offset = i + 1;
            }
            log("===> k is " + k);
            // A section is rejected unless more than 10% of its lines decrypt. For example, with
            // 50 row lines the limit is 50*10/100 = 5, so at least 6 must succeed. Integer
            // division makes the limit 0 for fewer than 10 lines, so one good line is then enough.
            if (k <= (offset - tblFrom) * 10 / 100) { // the key is wrong, because most lines cannot be decrypted
                showBackupCodeError();
                return;
            }
            log("===> table is " + table);
            log("=============");
            if (table.isEmpty()) {
                continue;
            }
            // The array is trimmed to the k statements that decrypted, keeping their file order.
            String[] sqls = new String[k];
            System.arraycopy(arrRes, 0, sqls, 0, k);
            log("arrRes: " + k);
            if (mDc != null) {
                // The table is emptied before its statements are replayed. Tables are replaced one
                // after another, so tables from earlier sections are already restored if a later
                // section fails the check.
                mDc.clearAll(table);
                mDc.restore(table, sqls);
            }
        }
        showRestoreDone();
    }

    private void showRestoreDone() {
        if (mHost == null) return;
        if (mPromptWindow == null) mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0, "", 0);
        mPromptWindow.setOnWindowClosed(button -> {
            // Any button press that closes the window reports completion to the event handler.
            if (mEventHandler != null) mEventHandler.onRestoreDone(mHost);
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_restore_done), null);
    }

    /**
     * Each override only defers to SStorage.EventHandler; backup extends this class to add its
     * onClosed and getWriteBytes.
     */
    private static class FileEventHandler extends SStorage.EventHandler {
        @Override
        protected void onOpened(SStorage storage, Uri uri) {
            super.onOpened(storage, uri);
        }

        @Override
        protected void onClosed(SStorage storage) {
            super.onClosed(storage);
        }

        @Override
        protected void onError(SStorage storage, Uri uri) {
            super.onError(storage, uri);
        }
    }

    public interface EventHandler {
        /**
         * Called after the user dismisses the restore-done message, with the hosting activity.
         */
        void onRestoreDone(SActivityBase act);
    }
}
