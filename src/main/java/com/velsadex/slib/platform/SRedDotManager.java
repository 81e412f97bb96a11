/*
 * Tracks which red-dot indicators to show and refreshes them from stored check timestamps.
 * Registrations live in one SparseArray keyed either by a feature code in the high bits, such as
 * the FAQ code, or by a menu id in the low byte. A menu entry also carries a set of feature codes
 * in its flags. update(), also run from onResume(), walks every entry, works out whether its dot
 * is on, and sends that through setRedDot either to a handler callback or to an SRedDotTextView
 * found by resource id in the host activity.
 */
package com.velsadex.slib.platform;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SRedDotTextView;

public class SRedDotManager {
    private static final String TAG = "SRedDotManager";
    private static final boolean DEBUG = false;

    public static final int RED_DOT_MENU_START  = 1;
    public static final int RED_DOT_MENU_1      = RED_DOT_MENU_START + 0;
    public static final int RED_DOT_MENU_2      = RED_DOT_MENU_START + 1;
    public static final int RED_DOT_MENU_TAB    = 200;

    /**
     * The low byte is reserved for menu ids and feature codes live above it, so the two kinds of
     * masked key never overlap.
     */
    private static final int RED_DOT_MENU_MASK  = 0x000000FF;

    public static final int RED_DOT_CODE_FAQ            = 0x00010000;
    public static final int RED_DOT_CODE_AUTH_WORK      = 0x00020000;

    /**
     * A dot is due while the stored check timestamp is at or below this threshold, and goes off
     * once a later time is stored.
     */
    private static final int FAQ_RENEW_EPOCH        = 1591574400;
    private static final int AUTH_WORK_RENEW_EPOCH  = 1638342000;

    /**
     * Keyed by feature code or menu id; registering the same key again replaces the earlier entry.
     */
    private final SparseArray<Info> mRegList;
    private final SActivityBase mHost;

    public interface EventHandler {
        void onUpdate(boolean on);
    }

    private static class Info {
        /**
         * For menu entries, the OR of the feature codes whose dots roll up into this menu; 0 for
         * feature entries.
         */
        int flags;
        int resId;
        EventHandler handler;
    }

    public SRedDotManager(SActivityBase host) {
        mRegList = new SparseArray<>();
        mHost = host;
    }

    public void onResume() {
        log("onResume IN");
        update();
    }

    public void update() {
        log("update");
        for (int i = 0; i < mRegList.size(); i++) {
            int flag = mRegList.keyAt(i);
            Info info = mRegList.valueAt(i);
            log("onResume check ==>> " + flag);
            switch (flag) {
                case RED_DOT_CODE_FAQ:
                    onFaqResume(info);
                    break;
                case RED_DOT_CODE_AUTH_WORK:
                    onAuthWorkResume(info);
                    break;
                default:
                    // After masking in registerMenu, menu ids fall in 1..0xFF; any other unknown
                    // key is ignored.
                    if (flag >= RED_DOT_MENU_START && flag <= RED_DOT_MENU_MASK) {
                        log("RED_DOT_CODE_MENUs");
                        onMenusResume(info);
                    }
                    break;
            }
        }
    }

    public void register(int flag, EventHandler handler) {
        // Strips the menu byte so only the feature code remains, e.g. 0x00010003 becomes
        // 0x00010000; a flag with only low bits set ends up 0 and is dropped.
        flag &= ~RED_DOT_MENU_MASK;
        if (flag == 0)
            return;
        if (handler != null) {
            register(flag, 0, 0, handler);
        }
    }
    public void register(int flag, int resId) {
        flag &= ~RED_DOT_MENU_MASK;
        if (flag == 0 || resId == 0)
            return;
        register(flag, 0, resId, null);
    }
    private void register(int flag, int flags, int resId, EventHandler handler) {
        Info info = new Info();
        info.flags = flags;
        info.resId = resId;
        info.handler = handler;
        mRegList.put(flag, info);
    }

    public void registerMenu(int menuId, int flag, int resId) {
        // Example: menuId 0x1FF keeps only 0xFF, and flag FAQ|AUTH_WORK (0x30000) is stored as the
        // set of features to combine.
        menuId &= RED_DOT_MENU_MASK;
        flag &= ~RED_DOT_MENU_MASK;
        if (menuId == 0 || flag == 0)
            return;
        register(menuId, flag, resId, null);
    }
    public void registerMenu(int menuId, int flag, EventHandler handler) {
        menuId &= RED_DOT_MENU_MASK;
        flag &= ~RED_DOT_MENU_MASK;
        if (menuId == 0 || flag == 0)
            return;
        register(menuId, flag, 0, handler);
    }
    private void setRedDot(Info info, boolean on) {
        if (info == null)
            return;
        log("setRedDot");
        // A handler takes precedence over a resource id; an entry with neither does nothing.
        if (info.handler != null) {
            log("info.handler");
            info.handler.onUpdate(on);
        } else {
            if (mHost == null)
                return;
            if (info.resId != 0) {
                View v = mHost.findViewById(info.resId);
                if (v == null)
                    return;
                log("v instanceof SRedDotTextView");
                ((SRedDotTextView) v).setRedDot(on);
            }
        }
    }

    private void onMenusResume(Info info) {
        boolean on = false;
        // The menu dot is on if any listed feature needs one: FAQ due or auth-work due gives true,
        // and both up to date gives false.
        if ((info.flags & RED_DOT_CODE_FAQ) == RED_DOT_CODE_FAQ) {
            on = needFaqRdShown();
        }
        if ((info.flags & RED_DOT_CODE_AUTH_WORK) == RED_DOT_CODE_AUTH_WORK && needAuthWorkRdShown()) {
            on = true;
        }
        setRedDot(info, on);
    }

    private boolean needFaqRdShown() {
        return (SConfigsBase.getFaqCheckTimestamp() <= FAQ_RENEW_EPOCH);
    }
    private void onFaqResume(Info info) {
        setRedDot(info, needFaqRdShown());
    }

    private boolean needAuthWorkRdShown() {
        return (SConfigsBase.getAuthWorkCheckTimestamp() <= AUTH_WORK_RENEW_EPOCH);
    }
    private void onAuthWorkResume(Info info) {
        setRedDot(info, needAuthWorkRdShown());
    }


    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
