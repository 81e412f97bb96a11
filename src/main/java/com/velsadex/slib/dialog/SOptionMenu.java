/*
 * Shows a titled menu of options as a list inside a dialog of a fixed height. showDialog stores
 * the title, items, height and listener on the new instance. setupViews sizes the title and the
 * main layout, then waits until the main layout has a nonzero size. tryInitLayout then turns each
 * Item into an SOptionItem and hands the list to SListView. Choosing a row reports its position
 * and title resource to the listener and closes the menu; updateTitle and updateItemList change
 * the content of a menu that is already shown.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SOptionMenu extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SOptionMenu";

    /**
     * Heights in dp: the default dialog, the space below the list, and a title with text. An empty
     * title still takes the bottom size.
     */
    private static final int DEFAULT_SIZE_DP = 340;
    private static final int BOTTOM_SIZE_DP = 10;
    private static final int TITLE_SIZE_DP = 50;
    private static final int MIN_TITLE_SIZE_DP = BOTTOM_SIZE_DP;

    /**
     * Options for one row, copied field by field into an SOptionItem. The icon-and-title
     * constructor keeps left alignment and an indented divider. The title-only and text-only forms
     * center the text and run the divider full width.
     */
    public static class Item {
        public int icon, title;
        public String cont;
        public int fontSizeDp = 14, fontColor = 0xFF666666;
        public float lineSizeDp = 0.5f;
        public int lineMarginDp = 15;
        public boolean centerText = false;

        public Item(int icon, int title) {
            this.icon = icon;
            this.title = title;
        }

        public Item(int title) {
            this.title = title;
            this.centerText = true;
            this.lineMarginDp = 0;
        }

        public Item(String cont) {
            this.title = 0;
            this.cont = cont;
            this.centerText = true;
            this.lineMarginDp = 0;
        }

        public void line(int lineSizeDp) {
            this.lineSizeDp = lineSizeDp;
        }

        public void font(int fontSizeDp) {
            this.fontSizeDp = fontSizeDp;
        }
    }

    public interface OnEventListener {
        void onClick(int pos, int title);
    }

    private final List<SListViewItem> mOptionList = new ArrayList<>();
    private TextView mTvTitle;
    private SListView mListView;
    private int mSizeDp;
    private String mTitle;
    private List<Item> mItemList;
    private OnEventListener mOnEventListener;
    /**
     * Stays true until the list is set up for the current views, so later layout passes do not run
     * the setup again.
     */
    private boolean mLayoutPending = true;

    private int mTitleSizeDp = 0;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_option_menu;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mTvTitle = dialog.findViewById(R.id.slib_dlg_om_tv_title);
        // An empty title keeps the view visible but shrinks it to MIN_TITLE_SIZE_DP.
        if (mTitle == null || mTitle.isEmpty()) {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText("");
            mTitleSizeDp = MIN_TITLE_SIZE_DP;
        } else {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(mTitle);
            mTitleSizeDp = TITLE_SIZE_DP;
        }
        ViewGroup.LayoutParams lp = mTvTitle.getLayoutParams();
        lp.height = SScreen.dp2Px(mTitleSizeDp);
        mTvTitle.setLayoutParams(lp);

        ViewGroup viewGroup = dialog.findViewById(R.id.slib_opd_lay_main);
        // A height that leaves no room for the list falls back to the default. For example, with a
        // title, any value up to 60 dp becomes 340 dp.
        if (mSizeDp <= mTitleSizeDp + BOTTOM_SIZE_DP) {
            mSizeDp = DEFAULT_SIZE_DP;
        }
        lp = viewGroup.getLayoutParams();
        lp.height = SScreen.dp2Px(mSizeDp);
        viewGroup.setLayoutParams(lp);

        mLayoutPending = true;
        // The list is sized from the laid-out group, so setup waits for a nonzero width and
        // height. The listener covers a layout that happens later, and the direct check below
        // covers a group that is already laid out.
        viewGroup.addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> {
            if (mLayoutPending && view.getWidth() > 0 && view.getHeight() > 0) {
                tryInitLayout(dialog);
            }
        });
        if (viewGroup.getWidth() > 0 && viewGroup.getHeight() > 0) {
            tryInitLayout(dialog);
        }

        if (DEBUG) log("setupViews");
    }

    private void tryInitLayout(Dialog dialog) {
        mLayoutPending = false;
        mListView = dialog.findViewById(R.id.slib_dlg_om_slv_list);
        // The list gets the remaining height. For example, 340 - 10 - 50 = 280 dp with a title.
        mListView.setSizeDp(mSizeDp - BOTTOM_SIZE_DP - mTitleSizeDp);
        // With no items, the list is set up with mOptionList as it stands: empty, or holding rows
        // built earlier.
        if (mItemList != null && !mItemList.isEmpty()) setupItemList();
        mListView.init(mOptionList, SOptionItem.getLayoutResMap());
    }

    private void setupItemList() {
        if (mItemList == null || mItemList.isEmpty()) return;
        mOptionList.clear();
        Item item;
        for(int i = 0; i < mItemList.size(); i++) {
            item = mItemList.get(i);
            SOptionItem soi = new SOptionItem();
            soi.icon = item.icon;
            soi.title = item.title;
            soi.cont = item.cont;
            soi.fontSizeDp = item.fontSizeDp;
            soi.fontColor = item.fontColor;
            soi.lineSizeDp = item.lineSizeDp;
            soi.lineMarginDp = item.lineMarginDp;
            soi.centerText = item.centerText;
            // fi captures the row index for the click. A text-only row reports a title of 0.
            final int fi = i;
            soi.setEventHandler(item1 -> {
                if (mOnEventListener != null) mOnEventListener.onClick(fi, item1.title);
                dismiss();
            });
            mOptionList.add(soi);
        }
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    private void setItemList(List<Item> itemList) {
        mItemList = itemList;
    }

    private void setSizeDp(int sizeDp) {
        mSizeDp = sizeDp;
    }

    private void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    public void updateTitle(String title) {
        mTitle = title;
        if (mTvTitle != null) mTvTitle.setText(title);
    }

    /**
     * Null or empty input leaves the previous rows in place, because setupItemList returns before
     * clearing. The list view is updated only once it exists.
     */
    public void updateItemList(List<Item> itemList) {
        mItemList = itemList;
        setupItemList();
        if (mListView != null) mListView.setItemList(mOptionList);
    }

    /**
     * Estimates the height the menu needs, e.g. 3 items with a title give 3 * 48 + 50 + 10 = 204 dp.
     */
    public static float getItemsHeightDp(int size, String title) {
        if (size > 0) {
            float titleSize = (title != null && !title.isEmpty()) ? TITLE_SIZE_DP : MIN_TITLE_SIZE_DP;
            return size * SOptionItem.ITEM_HEIGHT_DP + titleSize + BOTTOM_SIZE_DP;
        } else {
            return 0;
        }
    }

    /**
     * sizeDp is the whole dialog height in dp, and getItemsHeightDp can supply a fitting value.
     */
    public static void showDialog(SActivityBase activity, final String title, final List<Item> list, final int sizeDp, OnEventListener listener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SOptionMenu();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SOptionMenu optionMenu = (SOptionMenu) dialog;
                optionMenu.setTitle(title);
                optionMenu.setItemList(list);
                optionMenu.setSizeDp(sizeDp);
                optionMenu.setOnEventListener(listener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.v(TAG, msg);
    }
}
