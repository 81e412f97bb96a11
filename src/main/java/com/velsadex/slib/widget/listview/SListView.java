/*
 * A RecyclerView that builds and owns its own adapter and layout manager. Callers pass a list of
 * SListViewItem and a map from view type to layout resource through init or setItemList, and it
 * installs a linear or grid manager based on grid count, orientation and whether the list is
 * empty. Layout setup waits until the view has a nonzero width or height: the constructor tries
 * once, and a layout-change listener retries until it succeeds. Then setSizeDp applies the stored
 * size and update attaches the adapter. Touch dispatch keeps a parent ViewPager2 from stealing
 * gestures on horizontal lists, and routes touches only to the touch listener when scrolling is
 * off. Colorful mode and font size are applied to every bound item through an updater callback on
 * the adapter.
 */
package com.velsadex.slib.widget.listview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SColorfulModeInterface;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SLinearLayoutManager;

import java.util.List;

public class SListView extends RecyclerView implements SColorfulModeInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SListView";

    public final static int ENTER_ANIM_DISABLED = 0;
    public final static int ENTER_ANIM_EN_SLIDE_IN_BOTTOM = 1;
    public final static int ENTER_ANIM_EN_FADE_IN = 2;
    public final static int LOOP_UNLIMITED = -1;

    /**
     * Stays true until the view has been laid out with a nonzero width or height. While it is
     * true, setSizeDp only records the size and the layout-change listener keeps retrying
     * tryInitLayout.
     */
    private boolean mLayoutPending = true;
    /**
     * Maps each view type to a layout resource. The adapter throws for a non-empty type that has
     * no entry here.
     */
    private SparseIntArray mLayoutResMap;
    private List<SListViewItem> mItemList;
    private SListViewAdapter mAdapter;
    private boolean mVertical;
    private ScrollHandler mScrollHandler;
    private OnClickListener mOnBlankClickListener;

    /**
     * Encodes the installed manager: 0 is linear and 1 is grid, plus 10 when vertical, so a
     * vertical grid is 11. Starting at -1 makes the first setupLayoutManager call always install
     * one.
     */
    private int mLayoutManagerId = -1;
    private int mSizeDp;
    /**
     * Clamped to the range 1..6 by initStyleable; a value of 1 still gives a linear manager.
     */
    private int mGridNum;
    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;

    /**
     * Records whether super.setAdapter has run with mAdapter. The notify methods attach the
     * adapter on their first call instead of notifying.
     */
    private boolean mAdapterAlreadySet = false;
    private boolean mScrollEnabled;
    private OnTouchListener mOnTouchListener;

    private int mEnterAnim;
    /**
     * Kept here so update can push it to the adapter. LOOP_UNLIMITED makes the adapter report
     * Integer.MAX_VALUE items, and a value above 1 repeats the list that many times.
     */
    private int mLoopedCnt;

    private final SColorfulModeInterface.Helper mColorfulModeHelper = new SColorfulModeInterface.Helper();
    private final SResizableFontManager mResizableFontManager = new SResizableFontManager();

    /**
     * onStartScroll fires on every state change other than idle, so one fling can report it twice,
     * once for dragging and once for settling.
     */
    public interface ScrollHandler {
        void onEndScroll(SListView listView);
        void onStartScroll(SListView listView);
        void onScrolled(SListView listView, int dx, int dy);
    }

    public SListView(@NonNull Context context) {
        this(context, null);
    }

    public SListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The defaults are set before initStyleable overwrites mGridNum. Both run before init, because
     * init builds the layout manager from mVertical and mGridNum and builds the adapter from the
     * empty-UI fields.
     */
    public SListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mVertical = true;
        mGridNum = 0;
        mScrollEnabled = true;
        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mLayoutPending = true;
        // A null list does not force the grid count to 0, so this installs a manager with the
        // styled grid count.
        setupLayoutManager(null);
        mAdapterAlreadySet = false;
        initRecycleView();
        tryInitLayout();
        // The listener only acts while mLayoutPending is set, so after the first successful
        // tryInitLayout it does nothing more than log.
        this.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            log("onLayoutChange " + getWidth() + "," + getHeight());
            if (mLayoutPending && (getWidth() > 0 || getHeight() > 0)) {
                log("onLayoutChange in");
                tryInitLayout();
            }
        });
    }

    /**
     * During construction the width and height are still 0, so this usually returns early and the
     * layout-change listener finishes the job later.
     */
    private void tryInitLayout() {
        log("tryInitLayout");
        if (getWidth() <= 0 && getHeight() <= 0)
            return;
        log("tryInitLayout in");

        // This must be cleared before setSizeDp, because setSizeDp applies layout params only when
        // layout is no longer pending.
        mLayoutPending = false;
        setSizeDp(mSizeDp);
        update();
    }

    private void initRecycleView() {
        log("initRecycleView");
        // The adapter copies the empty-UI values once here; later changes reach it only through
        // setEmptyUi.
        mAdapter = new SListViewAdapter(this, mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
        // The global colorful mode and font size are read again on every bind, so a rebind picks
        // up any changes made since.
        mAdapter.setUpdater((view) -> {
            int colorfulMode = SConfigsBase.getColorfulMode();
            mColorfulModeHelper.updateColorfulMode(view, colorfulMode);
            int fontSize = SConfigsBase.getFontSize();
            mResizableFontManager.update(view, fontSize);
        });

        // This removes every scroll listener registered before now, then adds the one that
        // forwards to mScrollHandler.
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);
                if (mScrollHandler != null) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                        mScrollHandler.onEndScroll((SListView) recyclerView);
                    else
                        mScrollHandler.onStartScroll((SListView) recyclerView);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);
                if (mScrollHandler != null)
                    mScrollHandler.onScrolled((SListView) recyclerView, dx, dy);
            }
        });

        // A touch listener stored before the adapter existed is handed over here.
        if (mOnTouchListener != null)
            mAdapter.setOnTouchListener(mOnTouchListener);
    }

    private void update() {
        // Nothing happens until init or setItemList has supplied a list.
        if (mItemList == null)
            return;

        if (mAdapterAlreadySet)
            mAdapter.notifyDataSetChanged();
        else {
            setupLayoutManager(mItemList);
            mAdapter.init(mItemList, mLayoutResMap);
            mAdapter.setLoopedCnt(mLoopedCnt);
            mAdapter.setEnterAnim(mEnterAnim);
            super.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            mAdapterAlreadySet = true;

            // mAdapterAlreadySet is already true at this point, so this only calls
            // notifyDataSetChanged a second time.
            notifyDataChange();
        }
    }

    private void setupLayoutManager(List<SListViewItem> itemList) {
        int gridNum = mGridNum;
        // An empty list forces a linear manager, so the single placeholder row is not placed in
        // one grid cell.
        if (itemList != null && itemList.isEmpty())
            gridNum = 0;
        LinearLayoutManager layoutManager;
        int layoutManagerId;
        if (gridNum > 1) {
            layoutManager = new GridLayoutManager(getContext(), gridNum);
            layoutManagerId = 1;
        } else {
            layoutManager = new SLinearLayoutManager(getContext());
            layoutManagerId = 0;
        }

        if (mVertical) {
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManagerId += 10;
        } else
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        // A manager is installed only when its kind or orientation changes; otherwise the instance
        // just built is discarded. A call to setOrientation therefore takes effect only on the
        // next call here.
        if (mLayoutManagerId != layoutManagerId) {
            mLayoutManagerId = layoutManagerId;
            super.setLayoutManager(layoutManager);
        }
    }

    private void initStyleable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SListView, defStyleAttr, 0);

        mGridNum = a.getInt(R.styleable.SListView_gridNum, GRID_NUM_MIN);
        // Clamps the styled value, so 0 becomes 1 and 9 becomes 6.
        if (mGridNum <= GRID_NUM_MIN)
            mGridNum = GRID_NUM_MIN;
        if (mGridNum >= GRID_NUM_MAX)
            mGridNum = GRID_NUM_MAX;
        mEmptyResId = a.getResourceId(R.styleable.SListView_srcEmpty, 0);
        mEmptyPhrase = a.getString(R.styleable.SListView_textEmpty);
        if (mEmptyPhrase == null)
            mEmptyPhrase = getContext().getString(R.string.slib_list_empty_phrase);
        mEmptyPhraseColor = a.getColor(R.styleable.SListView_textEmptyColor, 0xFF666666);
        // When the attribute is missing, the default of 14 dp is converted to pixels; the adapter
        // converts it back before setting the text size.
        mEmptyPhraseSize = a.getDimension(R.styleable.SListView_textEmptySize, SScreen.dp2Px(14.0f));
        // recycle returns the TypedArray to the framework, so it must not be read after this line.
        a.recycle();
    }

    /**
     * Changes the manager only at the next setupLayoutManager call, but setSizeDp, touch dispatch
     * and adapter item sizing read the new value at once.
     */
    public void setOrientation(boolean vertical) {
        mVertical = vertical;
    }

    /**
     * Sets the height when vertical and the width when horizontal, converted from dp to px. A
     * value of 0 or less leaves the params alone, and before the first layout the value is only
     * stored for tryInitLayout to apply.
     */
    public void setSizeDp(int dp) {
        log("setSizeDp");
        mSizeDp = dp;
        if (mSizeDp > 0 && !mLayoutPending) {
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            if (mVertical)
                layoutParams.height = SScreen.dp2Px(mSizeDp);
            else
                layoutParams.width = SScreen.dp2Px(mSizeDp);
            this.setLayoutParams(layoutParams);
        }
    }

    boolean isVertical() {
        return mVertical;
    }

    int getGridNum() {
        return mGridNum;
    }

    /**
     * A null phrase, a color of 0 or a size of 0 or less keeps the previous value, but the image
     * resource is always replaced, even with 0. No notify is sent, so a placeholder already on
     * screen changes only when it is rebound.
     */
    public void setEmptyUi(int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mEmptyResId = emptyResId;
        if (emptyPhrase != null)
            mEmptyPhrase = emptyPhrase;
        if (emptyPhraseColor != 0)
            mEmptyPhraseColor = emptyPhraseColor;
        if (emptyPhraseSize > 0)
            mEmptyPhraseSize = emptyPhraseSize;
        if (mAdapter != null)
            mAdapter.updateEmptyUi(emptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
    }

    /**
     * Returns the raw adapter position of the first visible item, which in looped mode can exceed
     * the list size. It returns 0 when no manager is installed.
     */
    public int getPosition() {
        int position = 0;
        // Both SLinearLayoutManager and GridLayoutManager extend LinearLayoutManager, so either
        // kind installed here can be read.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null)
            position = layoutManager.findFirstVisibleItemPosition();

        return position;
    }

    public int getPosition(View view) {
        if (view != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager != null)
                return layoutManager.getPosition(view);
        }
        // Returned when the view is null or no manager is installed.
        return -1;
    }

    /**
     * Counts the child views the manager has attached, which can include partly visible ones.
     */
    public int getVisibleCount() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null)
            return layoutManager.getChildCount();
        return 0;
    }

    public void setOnBlankClickListener(OnClickListener listener) {
        mOnBlankClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled list consumes every event without passing it to children.
        if (!this.isEnabled())
            return true;

        if (!mScrollEnabled)
            return onTouchEvent(ev);

        ViewPager2 parent = getParentViewPager();
        if (parent == null)
            return super.dispatchTouchEvent(ev);
        else {
            // While a finger is down or moving, the pager is asked not to intercept, so a
            // horizontal drag scrolls this list rather than turning the page. The request is
            // released on up or cancel.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    private ViewPager2 getParentViewPager() {
        // Vertical lists never look for a pager, so only horizontal lists coordinate with
        // ViewPager2.
        if (mVertical)
            return null;

        log("getParentViewPager IN");
        View v = this;
        while (v.getParent() != null) {
            log("================> PARENT check");
            if (v.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) v.getParent();
            }
            // The walk stops at the first parent that is not a View, such as the view root, and
            // returns null.
            if (v.getParent() == null || !(v.getParent() instanceof View)) {
                log("getParentViewPager FAIL1");
                return null;
            }
            v = (View) v.getParent();
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    /**
     * Does not call super; the listener is installed on each bound item view by the adapter and is
     * also used by onTouchEvent when scrolling is off.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        if (mAdapter != null)
            mAdapter.setOnTouchListener(onTouchListener);
        mOnTouchListener = onTouchListener;
    }

    public void notifyDataChange() {
        // The first call attaches the adapter, which binds everything anyway, so no notify is
        // needed on that path.
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Same as notifyDataChange, but after an update it also refreshes this view's drawable state.
     */
    public void notifyDataChanged() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyDataSetChanged();
            super.refreshDrawableState();
        }
    }

    /**
     * Positions are adapter positions, passed through to the adapter unchanged.
     */
    public void notifyDataChanged(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemChanged(position);
            super.refreshDrawableState();
        }
    }

    public void notifyDataInserted(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemInserted(position);
            super.refreshDrawableState();
        }
    }

    public void notifyDataRemoved(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemRemoved(position);
            super.refreshDrawableState();
        }
    }

    /**
     * This no-argument overload reports the manager's orientation, not whether there is more
     * content to scroll to.
     */
    public boolean canScrollVertically() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null)
            return layoutManager.canScrollVertically();
        return false;
    }

    //region API:
    public void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        // The same list object is held here for update and by the adapter. The manager is rebuilt
        // to suit this list, and the adapter is attached at once if it is not attached yet, even
        // before the first layout.
        log("init");
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
        log("init in");
        setupLayoutManager(itemList);
        mAdapter.init(itemList, layoutResMap);
        notifyDataChange();
    }

    /**
     * Keeps the layout map from the last init call.
     */
    public void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
        setupLayoutManager(itemList);
        mAdapter.setItemList(itemList);
        notifyDataChange();
    }

    /**
     * No notify is sent, so the new item count shows only after the next notify call. A count of 1
     * makes isLooped true but leaves the item count at the list size.
     */
    public void setLoopedCnt(int cnt) {
        mLoopedCnt = cnt;
        mAdapter.setLoopedCnt(cnt);
    }

    public boolean isLooped() {
        return mAdapter.isLooped();
    }

    public void setEnterAnim(int animType) {
        mEnterAnim = animType;
        mAdapter.setEnterAnim(animType);
    }

    /**
     * Adapters from outside are ignored; internal code attaches mAdapter through super.setAdapter.
     */
    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Log.w(TAG, "No need to setAdapter anymore.");
    }

    @Override
    public final void setLayoutManager(@Nullable LayoutManager layout) {
        log("Forbidden setLayoutManager");
    }

    public void setScrollEnabled(boolean enable) {
        mScrollEnabled = enable;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public void setScrollHandler(ScrollHandler handler) {
        mScrollHandler = handler;
    }

    /**
     * Any single tap that reaches this view's own onTouchEvent is reported to the blank-click
     * listener, with the list itself passed as the view.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null)
                mOnBlankClickListener.onClick(SListView.this);
            return true;
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With scrolling on, the gesture detector sees the event first and RecyclerView handles
        // scrolling. With it off, the result comes only from the touch listener, so the list never
        // scrolls by touch.
        if (mScrollEnabled)
            return mGestureDetector.onTouchEvent(e) || super.onTouchEvent(e);
        else
            return mOnTouchListener != null && mOnTouchListener.onTouch(this, e);
    }

    /**
     * Left empty because colors are applied to each bound item by the adapter's updater.
     */
    @Override
    public void updateColorfulMode(int colorfulMode) {

    }

    @Override
    public void addColorfulItem(int id, int resId, ColorfulType type, int color) {
        // Registered items are applied to every item view on bind by the updater set in
        // initRecycleView.
        mColorfulModeHelper.addColorfulItem(id, resId, type, color);
    }

    public void addResizableFontItem(int viewId, int styleId, int baseSpId, int minSpId) {
        mResizableFontManager.addItem(viewId, styleId, baseSpId, minSpId);
    }

    private static void log(String msg) {
        // DEBUG is false, so nothing is written.
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
