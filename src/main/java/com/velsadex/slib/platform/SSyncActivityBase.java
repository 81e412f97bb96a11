/*
 * Base activity for the sync screen, showing the account, the chosen sync mode, sync progress and
 * a selectable list of local records. A subclass supplies the records through getList(), persists
 * setting changes through uploadParams(), and may assign syncTask, whose events are subscribed in
 * onResume and dropped in onPause. Every refresh goes through update(), which clamps the stored
 * mode, fills the account header, then lets updatePage choose between a status message, a progress
 * panel and the record list. The selection in mSelectedIds survives refreshes and is handed to the
 * task by the option button.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SSyncActivityBase extends SActivityBase {
    private static final String TAG = "SSyncActivityBase";
    static final boolean DEBUG = false;

    /**
     * Called after the user confirms a new sync mode, once the mode is saved and before the screen
     * redraws.
     */
    protected abstract void uploadParams();
    protected abstract List<SListViewItem> getList();

    public static final int SYNC_CONF_OFF = 0;
    public static final int SYNC_CONF_WIFI_ONLY = 1;
    public static final int SYNC_CONF_WIFI_AND_DATA = 2;

    protected SSyncTaskBase syncTask;
    /**
     * Indexed by the SYNC_CONF_* values, so its length also bounds the valid stored modes and the
     * picker range.
     */
    static final int[] SYNC_CONFIG_STRING_RES = new int[] {R.string.slib_off, R.string.slib_wifi_only, R.string.slib_wifi_data};

    /**
     * Ids of the records the user has checked; on each list refresh it is trimmed to ids still
     * present.
     */
    private final List<Integer> mSelectedIds;

    public SSyncActivityBase() {
        mSelectedIds = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set while the base class creates the
        // activity.
        passwordProtectLayResId = R.id.slib_syna_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_sync);

        findViewById(R.id.slib_syna_sib_back).setOnClickListener(v -> {
            setResult(2);
            finish();
        });

        findViewById(R.id.slib_syncinfo_lay_body).setOnClickListener(v -> {
            openConfigDialog();
        });

        findViewById(R.id.slib_syna_sib_opt).setOnClickListener(v -> {
            if (syncTask != null) {
                // Hands the current selection to the task; without a syncTask from the subclass
                // the button does nothing.
                syncTask.appendAndStart(mSelectedIds);
            }
        });

        setResult(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume has syncTask: " + (syncTask != null));
        if (syncTask != null) {
            // Registered only while resumed; onPause clears it, so task events stop updating the
            // screen once it is paused.
            syncTask.setEventHandler(new SSyncTaskBase.EventHandler() {
                @Override
                public void onNetChanged(boolean on) {
                    int conf = SConfigsBase.getSynchronization();
                    if (conf < 0 || conf >= SYNC_CONFIG_STRING_RES.length)
                        conf = SYNC_CONF_OFF;
                    // A network change redraws only the message area with the fresh availability,
                    // without reloading the account header.
                    updatePage(conf, on);
                }

                @Override
                public void onStateChanged(SSyncTaskBase.Info info) {
                    update();
                }
            });
        }
        update();
    }

    @Override
    public void onPause() {
        log("onPause has syncTask: " + (syncTask != null));
        if (syncTask != null) {
            syncTask.setEventHandler(null);
        }
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    private void update() {
        int conf = SConfigsBase.getSynchronization();
        // Out-of-range stored values fall back to off, e.g. 5 or -1 show as off rather than
        // indexing past the string table.
        if (conf < 0 || conf >= SYNC_CONFIG_STRING_RES.length)
            conf = SYNC_CONF_OFF;
        updateConfig(conf);

        boolean netAl = false;
        if (syncTask != null) {
            netAl = syncTask.isNetAvailable();
        }
        updatePage(conf, netAl);
    }

    private void updateConfig(int conf) {
        SUserAcc acc = new SUserAcc();
        acc.load();
        ImageView iv = findViewById(R.id.slib_syncinfo_iv_avatar);
        if (iv != null)
            acc.showAvatarImage(iv);
        TextView tv = findViewById(R.id.slib_syncinfo_tv_name);
        if (tv != null) {
            String uname = acc.getUname();
            // Accounts without a user name show their email instead.
            if (uname.isEmpty())
                uname = acc.email;
            tv.setText(uname);
        }
        tv = findViewById(R.id.slib_syncinfo_tv_config);
        if (tv != null) {
            tv.setText(getString(SYNC_CONFIG_STRING_RES[conf]));
        }
    }
    private void updatePage(int config, boolean netOn) {
        View lay = findViewById(R.id.slib_syna_lay_sync_msg);
        TextView tv = findViewById(R.id.slib_syna_tv_sync_msg);
        String msg = "";
        // The off mode always yields a message, while the two network modes yield one only when no
        // network is reported. Without a syncTask, availability stays false, so those modes show
        // their pause message.
        switch (config) {
            case SYNC_CONF_OFF:
                msg = getString(R.string.slib_sync_msg_off);
                break;
            case SYNC_CONF_WIFI_ONLY:
                if (!netOn)
                    msg = getString(R.string.slib_sync_msg_pause_for_wifi);
                break;
            case SYNC_CONF_WIFI_AND_DATA:
                if (!netOn)
                    msg = getString(R.string.slib_sync_msg_pause_for_net);
                break;
        }

        // With no message, the task state decides: an active sync shows progress, an idle one
        // shows the record list, and an empty list shows the done message instead.
        if (msg.isEmpty()) {
            if (syncTask != null) {
                if (updateSyncInfo(syncTask.getCurInfo())) {
                    if (!updateList()) {
                        msg = getString(R.string.slib_sync_msg_done);
                    }
                }
            }
        }

        if (msg.isEmpty()) {
            lay.setVisibility(View.GONE);
        } else {
            lay.setVisibility(View.VISIBLE);
            tv.setText(msg);
        }
    }

    private boolean updateSyncInfo(SSyncTaskBase.Info info) {
        View lay = findViewById(R.id.slib_syna_lay_syncing);
        // Returns true when nothing is in progress so the caller moves on to the list; a zero or
        // negative total counts as idle, which also keeps the percentage below from dividing by
        // zero.
        if (info.state == SSyncTaskBase.State.IDLE || info.total <= 0) {
            lay.setVisibility(View.GONE);
            return true;
        }
        lay.setVisibility(View.VISIBLE);

        TextView tv = findViewById(R.id.slib_syna_tv_percent);
        // Integer percentage: 3 of 8 records gives 300 / 8 = 37.
        int p = 100 * info.count / info.total;
        String s = "" + p;
        if (tv != null)
            tv.setText(s);

        tv = findViewById(R.id.slib_syna_tv_sync_state);
        s = info.state == SSyncTaskBase.State.PULLING ? getString(R.string.slib_sync_pulling) : getString(R.string.slib_sync_pushing);
        // The X placeholder in the string is replaced by the total record count.
        s = s.replace("X", "" + info.total);
        if (tv != null)
            tv.setText(s);
        return false;
    }

    private boolean updateList() {
        SListView listV = findViewById(R.id.slib_syna_slv_list);
        List<SListViewItem> list = getList();
        // A missing or empty list clears the selection and returns false, which makes updatePage
        // show the done message.
        if (list == null || list.size() <= 0) {
            mSelectedIds.clear();
            return false;
        }

        List<Integer> selectedIds = new ArrayList<>();
        for (SListViewItem item : list) {
            SSyncItem syncItem = (SSyncItem) item;
            // Each row click toggles its id in the selection, redraws only that row, and refreshes
            // the select-all icon and the option bar.
            syncItem.setEventHandler(item1 -> {
                int id = item1.getId();
                if (!mSelectedIds.contains(id)) {
                    mSelectedIds.add(id);
                    item1.setSelected(true);
                } else {
                    mSelectedIds.remove((Integer) id);
                    item1.setSelected(false);
                }
                listV.notifyDataChanged(item1.position);
                updateButtons(list.size());
            });
            int id = syncItem.getId();
            // Keeps the selection only for ids still in the new list, so records that vanished
            // since the last refresh drop out.
            if (!mSelectedIds.contains(id)) {
                syncItem.setSelected(false);
            } else {
                selectedIds.add(id);
                syncItem.setSelected(true);
            }
        }
        mSelectedIds.clear();
        mSelectedIds.addAll(selectedIds);

        listV.init(list, SSyncItem.getLayoutResMap());

        TextView tv = findViewById(R.id.slib_syna_tv_count);
        String s = getString(R.string.slib_sync_local_record_info).replace("X", "" + list.size());
        tv.setText(s);

        ImageView iv = findViewById(R.id.slib_syna_iv_select_all);
        iv.setOnClickListener(v -> {
            // Selects everything unless all rows are already selected, in which case it clears
            // them: with 2 of 5 selected it selects all 5, and with 5 of 5 it selects none.
            boolean select = list.size() > mSelectedIds.size();
            mSelectedIds.clear();
            for (SListViewItem listItem : list) {
                SSyncItem syncItem = (SSyncItem)listItem;
                syncItem.setSelected(select);
                if (select)
                    mSelectedIds.add(syncItem.getId());
            }
            listV.notifyDataChanged();
            updateButtons(list.size());
        });
        updateButtons(list.size());
        return true;
    }

    private void updateButtons(int listSize) {
        ImageView iv = findViewById(R.id.slib_syna_iv_select_all);
        // The select-all icon shows checked only when every row is selected; the option bar
        // appears once at least one row is.
        iv.setImageResource(listSize > mSelectedIds.size() ? R.drawable.img_sync_unselected : R.drawable.img_sync_selected);

        View lay = findViewById(R.id.slib_syna_lay_opt);
        if (mSelectedIds.size() <= 0) {
            lay.setVisibility(View.GONE);
        } else {
            lay.setVisibility(View.VISIBLE);
        }
    }

    private void openConfigDialog() {
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_synchronization);
        info.minValue = 0;
        // The range 0..2 follows the string table, one entry per SYNC_CONF_* mode.
        info.maxValue = SYNC_CONFIG_STRING_RES.length - 1;
        info.value = SConfigsBase.getSynchronization();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {

            }

            @Override
            public String getDisplayValue(int i) {
                return getString(SYNC_CONFIG_STRING_RES[i]);
            }

            @Override
            public String getMessage(int i) {
                return null;
            }
        };
        SNumberPickerDlg.showDialog(this, info, (dlg, value, which, confirmed) -> {
            // Cancelling leaves the setting untouched; confirming saves it, lets the subclass
            // upload it and redraws the screen.
            if (confirmed) {
                SConfigsBase.setSynchronization(value);
                uploadParams();
                update();
            }
        });
    }

    /**
     * Display name of the stored mode for other screens, with the same fallback to off for
     * out-of-range values.
     */
    public static String getSyncConfig(Context ctx) {
        int conf = SConfigsBase.getSynchronization();
        if (conf < 0 || conf >= SYNC_CONFIG_STRING_RES.length)
            conf = SYNC_CONF_OFF;
        return ctx.getString(SYNC_CONFIG_STRING_RES[conf]);
    }

    /**
     * Does nothing when either argument is null; otherwise it starts the activity and plays the
     * slide-in-from-right transition.
     */
    protected static void startActivityForResult(SActivityBase activity, Intent intent) {
        if (activity != null && intent != null) {
            activity.startActivityForResult(intent, null);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
