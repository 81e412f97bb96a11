/*
 * Binds a list of SListViewItem into views for SListView. Each view type is inflated from the
 * list's layout map, and an item whose layout has a zero main-axis size gets one cell of the
 * list's cross size. When the list is empty, one placeholder item shows the empty image and
 * phrase. In looped mode, the item count is multiplied or made unbounded, and positions are
 * reduced modulo the list size in both getItemViewType and onBindViewHolder. Each bind wires the
 * touch listener, lets the item fill its view, runs the updater and may start an enter animation.
 */
package com.velsadex.slib.widget.listview;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

class SListViewAdapter extends RecyclerView.Adapter<SListViewAdapter.ViewHolder> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SListViewAdapter";

    private final SListView mListView;
    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;

    /**
     * Highest position animated so far, starting at -1; only positions past it are animated.
     * Looped positions are reduced first, so nothing animates after the first pass through the
     * list.
     */
    private int mLastAnimPosition;
    private int mEnterAnim;

    private int mLoopedCnt;

    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;

    SListViewAdapter(SListView listview, int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        super();
        mListView = listview;
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
        mLoopedCnt = 0;

        mOnTouchListener = null;
        mLastAnimPosition = -1;
        mEnterAnim = SListView.ENTER_ANIM_DISABLED;
    }

    /**
     * Values are taken as given; SListView has already merged them with its previous values.
     */
    void updateEmptyUi(int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
    }

    void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
    }

    void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
    }

    void setLoopedCnt(int cnt) {
        mLoopedCnt = cnt;
    }

    boolean isLooped() {
        return mLoopedCnt != 0;
    }

    /**
     * A non-empty view type with no map entry throws, since SparseIntArray.get returns 0 for a
     * missing key.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        log("onCreateViewHolder: viewType " + viewType);
        int layoutResId = 0;

        // The placeholder uses the library layout whatever the map holds.
        if (viewType == SListViewItem.ITEM_TYPE_EMPTY_ITEM)
            layoutResId = R.layout.slib_item_list_empty;
        else {
            if (mLayoutResMap != null)
                layoutResId = mLayoutResMap.get(viewType);
        }

        if (layoutResId == 0) {
            log("onCreateViewHolder error.");
            throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. (" + viewType + ").");
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        if (viewType != SListViewItem.ITEM_TYPE_EMPTY_ITEM) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            int gridNum = mListView.getGridNum();
            if (gridNum <= 0)
                gridNum = 1;
            if (mListView.isVertical()) {
                // Only a layout with a zero main-axis size is resized; a list 1080 px wide with 3
                // columns gives items 360 px tall.
                if (layoutParams.height == 0) {
                    layoutParams.height = mListView.getWidth() / gridNum;
                    view.setLayoutParams(layoutParams);
                }
            } else {
                if (layoutParams.width == 0) {
                    layoutParams.width = mListView.getHeight() / gridNum;
                    view.setLayoutParams(layoutParams);
                }
            }
        }

        return new ViewHolder(view);
    }

    private View.OnTouchListener mOnTouchListener = null;

    void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The placeholder is shown only when the list is empty, which is when getItemCount returns
        // 1.
        if (position == 0 && mItemList.size() == 0) {
            setupEmptyItemView(holder.itemView);
            return;
        }

        // With 5 items, adapter position 12 binds item 2.
        if (isLooped() && mItemList.size() > 0)
            position = position % mItemList.size();

        if (position >= mItemList.size())
            throw new IllegalArgumentException("[onBindViewHolder] position is out of bounds. (" + position + "/" + mItemList.size() + ").");

        // Stores the list index on the item, not the raw adapter position.
        mItemList.get(position).position = position;

        View view = holder.itemView;
        // The listener is read when an event arrives, so a later setOnTouchListener works without
        // a rebind.
        view.setOnTouchListener((v, event) -> {
            if (mOnTouchListener != null)
                return mOnTouchListener.onTouch(v, event);
            else
                return false;
        });
        mItemList.get(position).setupView(view);
        // The updater runs after setupView, so its color and font changes win over conflicting
        // ones made by the item.
        if (mUpdater != null)
            mUpdater.onUpdate(view);
        setAnimation(holder.itemView, position);
    }

    private void setAnimation(View viewToAnimate, int position) {
        if (mEnterAnim == SListView.ENTER_ANIM_DISABLED)
            return;

        // Positions at or below the last animated one are skipped, so scrolling back does not
        // animate again.
        if (position > mLastAnimPosition) {
            int animRes;
            switch (mEnterAnim) {
            case SListView.ENTER_ANIM_EN_FADE_IN:
                animRes = R.anim.abc_fade_in;
                break;

            case SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM:
                animRes = R.anim.abc_slide_in_bottom;
                break;

            default:
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(mListView.getContext(), animRes);
            viewToAnimate.startAnimation(animation);
            mLastAnimPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // Unbounded looping applies only to a non-empty list. With a loop count above 1, 4 items
        // times 3 gives 12, but an empty list gives 0 and no placeholder.
        if (mLoopedCnt < 0 && mItemList != null && mItemList.size() > 0)
            return Integer.MAX_VALUE;
        if (mLoopedCnt > 1)
            return mItemList.size() * mLoopedCnt;

        // A null list becomes empty, so onBindViewHolder can read its size; the count is then 1
        // for the placeholder.
        if (mItemList == null)
            mItemList = new ArrayList<>();
        if (mItemList.size() > 0)
            return mItemList.size();
        else
            return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mItemList != null) {
            if (isLooped() && mItemList.size() > 0)
                position = position % mItemList.size();
            if (position < mItemList.size())
                return mItemList.get(position).ViewType;
            else if (position == 0)
                return SListViewItem.ITEM_TYPE_EMPTY_ITEM;
            else {
                log("getItemViewType error");
                throw new IllegalArgumentException("[getItemViewType] position is out of bounds. (" + position + "/" + mItemList.size() + ").");
            }
        } else
            return super.getItemViewType(position);
    }

    private void setupEmptyItemView(View view) {
        if (view != null) {
            ImageView iv = view.findViewById(R.id.slib_iv_list_empty);
            TextView tv = view.findViewById(R.id.slib_tv_list_empty);
            // A resource id of 0 leaves the image empty.
            if (iv != null)
                iv.setImageResource(mEmptyResId);
            if (tv != null) {
                tv.setText(mEmptyPhrase);
                tv.setTextColor(mEmptyPhraseColor);
                // setTextSize(float) takes scaled-pixel units, so the stored pixel size is
                // converted back first.
                tv.setTextSize(SScreen.pxToDp(mEmptyPhraseSize));
            }
        }
    }

    /**
     * mLastAnimPosition is not reset, so items already animated stay skipped.
     */
    void setEnterAnim(int animType) {
        mEnterAnim = animType;
    }

    //region Listener
    private Updater mUpdater;

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * SListView supplies an updater that applies colorful mode and font size to each bound item
     * view.
     */
    interface Updater {
        void onUpdate(View viewRoot);
    }

    void setUpdater(Updater updater) {
        mUpdater = updater;
    }
    //endregion

    private static void log(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
