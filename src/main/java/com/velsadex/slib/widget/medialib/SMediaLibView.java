/*
 * Shows a scrollable grid of media items from an SMediaLibrary that is loaded in the background
 * through LoaderManager. XML attributes, or setup, set the grid count, selection limit and
 * orientation, and init installs a GridLayoutManager. initLoader or restartLoader starts an
 * SMediaLibraryLoader. onLoadFinished stores the library and calls initRecycleView, which builds a
 * fresh adapter and preloader for the current folder; refreshTo and the first layout with a
 * nonzero width rebuild them the same way. Selections and listeners set before an adapter exists
 * are kept in fields and applied when it is built. Touch handling depends on mScrollEnabled.
 */
package com.velsadex.slib.widget.medialib;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.media.SMediaLibrary;
import com.velsadex.slib.media.SMediaLibraryLoader;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SMediaLibView extends RecyclerView implements LoaderManager.LoaderCallbacks<SMediaLibrary> {
    private static final String TAG = "SMediaLibView";

    private static final boolean DEBUG = false;

    public static final float DEFAULT_GRID_MARGIN = 2f;

    /**
     * The preload count scales with the grid, so 3 columns preload 3 * 6 = 18 items ahead.
     */
    private static final int PRELOAD_MAX_PER_GRID = 6;

    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    /**
     * Inclusive bounds that selectionMax is clamped into when read from XML.
     */
    private static final int SELECTION_MAX_VAL_MIN = 0;
    private static final int SELECTION_MAX_VAL_MAX = 16;

    private boolean mVertical = false;
    private int mSelMax = 0;
    private int mGridNum = 0;
    private float mGridWidth = 0;
    private float mGridHeight = 0;
    private float mGridMargin = 0;

    /**
     * Stays true until tryInitLayout sees a nonzero width. The layout-change listener retries only
     * while it is true.
     */
    private boolean mLayoutPending = true;

    private SMediaLibViewAdapter mAdapter;
    private SMediaLibPreloader mPreloader;

    private SActivityBase mOwner;

    private SMediaLibrary mMediaLibrary;
    private String mCurFolderPath;

    /**
     * Holds a selection that arrived before any adapter existed; initRecycleView applies it to the
     * next adapter it builds.
     */
    private List<Uri> mSelList;

    private View.OnClickListener mOnBlankClickListener;
    private OnClickListener mOnClickListener;
    private OnLongClickListener mOnLongClickListener;
    private OnTouchListener mOnTouchListener;

    private boolean mScrollEnabled = true;
    private OnLoadFinished mOnLoadFinished;

    public interface OnClickListener {
        void onClick(SMediaInfo mediaInfo, int idx);
    }

    public interface OnLongClickListener {
        boolean onLongClick(SMediaInfo mediaInfo, boolean fromTouch);
    }

    public interface OnLoadFinished {
        void onLoadFinished(SMediaLibrary mediaLibrary);
    }

    public SMediaLibView(Context context) {
        this(context, null);
    }

    public SMediaLibView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMediaLibView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initStyleable(context, attrs, defStyle);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SMediaLibView, defStyle, 0);

        // Clamped into 1..6, so gridMax 9 becomes 6 and 0 becomes 1.
        mGridNum = a.getInt(R.styleable.SMediaLibView_gridMax, GRID_NUM_MIN);
        if (mGridNum < GRID_NUM_MIN) {
            mGridNum = GRID_NUM_MIN;
        }
        if (mGridNum > GRID_NUM_MAX) {
            mGridNum = GRID_NUM_MAX;
        }
        // A value of 0 or less means the cell size is derived from the view size in
        // initRecycleView.
        mGridWidth = a.getFloat(R.styleable.SMediaLibView_gridWidth, 0);
        mGridHeight = a.getFloat(R.styleable.SMediaLibView_gridHeight, 0);
        mGridMargin = a.getDimension(R.styleable.SMediaLibView_gridMargin, SScreen.dp2Px(DEFAULT_GRID_MARGIN));
        mSelMax = a.getInt(R.styleable.SMediaLibView_selectionMax, SELECTION_MAX_VAL_MIN);
        // Clamped into 0..16, so selectionMax 20 becomes 16 and -3 becomes 0.
        if (mSelMax <= SELECTION_MAX_VAL_MIN) {
            mSelMax = SELECTION_MAX_VAL_MIN;
        }
        if (mSelMax >= SELECTION_MAX_VAL_MAX) {
            mSelMax = SELECTION_MAX_VAL_MAX;
        }

        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.Orientation, defStyle, 0);
        mVertical = a.getBoolean(R.styleable.Orientation_vertical, false);
        a.recycle();
    }

    private void init() {
        log("init");

        // The span count is mGridNum: columns when vertical, rows when horizontal.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), mGridNum);
        layoutManager.setOrientation(mVertical ? VERTICAL : HORIZONTAL);

        setLayoutManager(layoutManager);
        setHasFixedSize(true);

        // Resets the current folder, so calling setup after initLoader drops any folder chosen
        // earlier.
        mCurFolderPath = "";
        mLayoutPending = true;
        tryInitLayout();

        // Each init call registers one more listener. They act only while the layout is still
        // pending and the view has a nonzero size.
        addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                tryInitLayout();
            }
        });
    }

    /**
     * Unlike the XML path, these values are not clamped; gridNum must be at least 1 because
     * GridLayoutManager rejects smaller span counts.
     */
    public void setup(int gridNum, int selMax, boolean vertical) {
        mGridNum = gridNum;
        mSelMax = selMax;
        mVertical = vertical;
        init();
    }

    private void tryInitLayout() {
        if (getWidth() > 0) {
            mLayoutPending = false;
            initRecycleView();
        }
    }

    /**
     * Does nothing until a library has loaded. Otherwise it replaces the adapter and preloader
     * outright, carrying over the listeners and any pending selection.
     */
    private void initRecycleView() {
        if (mMediaLibrary != null) {
            List<SMediaInfo> infoList = mMediaLibrary.getMediaInfoList(mCurFolderPath);
            // A folder the library does not know falls back to the full media list.
            if (null == infoList) {
                infoList = mMediaLibrary.mediaInfoList;
            }

            // Recorded before replacement so the old adapter can be swapped out rather than set
            // afresh.
            boolean haveAdapter = (mAdapter != null);

            mAdapter = new SMediaLibViewAdapter(mOwner, infoList, (int) mGridMargin, mSelMax);
            if (mSelList != null) {
                mAdapter.setSelectedItems(mSelList);
            }
            mAdapter.setOnClickListener(mOnClickListener);
            mAdapter.setOnLongClickListener(mOnLongClickListener);
            mAdapter.setOnTouchListener(mOnTouchListener);

            // Cell size along the scroll axis: an explicit grid size wins; otherwise the
            // cross-axis size is split evenly, e.g. width 1080 with 3 columns gives 360.
            float size;
            if (mVertical) {
                size = mGridHeight;
                if (size <= 0) {
                    size = getWidth();
                    if (mGridNum > 0) {
                        size = size / mGridNum;
                    }
                }
            } else {
                size = mGridWidth;
                if (size <= 0) {
                    size = getHeight();
                    if (mGridNum > 0) {
                        size = size / mGridNum;
                    }
                }
            }
            mAdapter.setupViewSize(mVertical, size);

            // Removes the old preloader first so only one preloader listens to scrolling.
            removeOnScrollListener(mPreloader);
            mPreloader = new SMediaLibPreloader(getContext(), mAdapter, mGridNum * PRELOAD_MAX_PER_GRID);
            addOnScrollListener(mPreloader);

            if (haveAdapter) {
                // swapAdapter with true removes and recycles the existing item views.
                swapAdapter(mAdapter, true);
            } else {
                setAdapter(mAdapter);
            }
        }
    }

    /**
     * With a null owner nothing is loaded and no callback is stored. A null folderPath keeps the
     * current folder.
     */
    public void initLoader(SActivityBase owner, String folderPath, int loadType, OnLoadFinished onLoadFinished) {
        mOwner = owner;
        if (null == mOwner) {
            return;
        }

        mOnLoadFinished = onLoadFinished;
        if (folderPath != null) {
            mCurFolderPath = folderPath;
        }

        Bundle args = new Bundle();
        args.putString("folderPath", folderPath);
        args.putInt("loadType", loadType);

        // LoaderManager reuses an existing loader with this ID and its data rather than creating
        // one from the new args.
        LoaderManager.getInstance(mOwner).initLoader(R.id.slib_media_lib_loader_id, args, this);
    }

    /**
     * Requires an earlier initLoader and a finished load, since it clears mMediaLibrary's lists in
     * place before reloading.
     */
    public void restartLoader(String folderPath, int loadType) {
        if (null == mOwner) {
            return;
        }

        mMediaLibrary.mediaFolderList.clear();
        mMediaLibrary.mediaInfoList.clear();
        if (folderPath != null) {
            mCurFolderPath = folderPath;
        }

        Bundle args = new Bundle();
        args.putString("folderPath", folderPath);
        args.putInt("loadType", loadType);
        LoaderManager.getInstance(mOwner).restartLoader(R.id.slib_media_lib_loader_id, args, this);
    }

    /**
     * Only acts once an adapter exists; a null target keeps the current folder but still rebuilds
     * the adapter.
     */
    public void refreshTo(String to) {
        if (null == mAdapter) {
            return;
        }

        removeAllViews();
        if (to != null) {
            mCurFolderPath = to;
        }
        initRecycleView();
    }

    @NonNull
    @Override
    public Loader<SMediaLibrary> onCreateLoader(int id, Bundle args) {
        int loadType = 0;
        // Reads loadType only for this view's loader ID; any other ID uses 0.
        if (id == R.id.slib_media_lib_loader_id) {
            loadType = args.getInt("loadType", 0);
        }
        return new SMediaLibraryLoader(getContext(), loadType);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SMediaLibrary> loader, SMediaLibrary data) {
        log("onLoadFinished");

        // The adapter is rebuilt before the callback runs, so the callback sees the grid already
        // populated.
        mMediaLibrary = data;
        initRecycleView();

        if (null != mOnLoadFinished) {
            mOnLoadFinished.onLoadFinished(mMediaLibrary);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SMediaLibrary> loader) {

    }

    public void setOnBlankClickListener(View.OnClickListener listener) {
        mOnBlankClickListener = listener;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
        if (mAdapter != null) {
            mAdapter.setOnClickListener(mOnClickListener);
        }
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        mOnLongClickListener = listener;
        if (mAdapter != null) {
            mAdapter.setOnLongClickListener(mOnLongClickListener);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        if (mAdapter != null) {
            mAdapter.setOnTouchListener(listener);
        }
        mOnTouchListener = listener;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.i(TAG, "dispatchTouchEvent " + event.getAction());

        // A disabled view consumes every event, so nothing reaches the items or the listeners.
        if (!isEnabled()) {
            return true;
        }

        // With scrolling off, events skip child dispatch and go straight to onTouchEvent, so item
        // views receive no touches.
        if (mScrollEnabled) {
            return super.dispatchTouchEvent(event);
        } else {
            boolean result = onTouchEvent(event);
            Log.i(TAG, "d result " + result);
            return result;
        }
    }

    /**
     * Turns a single tap that reaches this view's own onTouchEvent into a blank click.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null) {
                mOnBlankClickListener.onClick(SMediaLibView.this);
            }
            return true;
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScrollEnabled) {
            // A tap the detector handles is not passed on to RecyclerView's own touch handling.
            return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        } else {
            // Fires for each event delivered here. Returning false on the down event means the
            // parent typically sends no more of that gesture, so this usually fires once per
            // touch.
            if (mOnBlankClickListener != null) {
                mOnBlankClickListener.onClick(SMediaLibView.this);
            }
            return false;
        }
    }

    public List<SMediaInfo> getSelectedItems() {
        if (mAdapter != null) {
            // Before an adapter exists this returns a new empty list.
            return mAdapter.getSelectedItems();
        }
        return new ArrayList<>();
    }

    public void setSelectedItems(List<Uri> uriList) {
        // Applied directly when an adapter exists and any pending copy is dropped; otherwise it is
        // stored until initRecycleView builds one.
        if (mAdapter != null) {
            mAdapter.setSelectedItems(uriList);
            mSelList = null;
        } else {
            mSelList = uriList;
        }
    }

    public void selectItem(int position) {
        // Does nothing before the first adapter is built.
        if (mAdapter != null) {
            mAdapter.selectItem(position);
        }
    }

    public static String getLastTakePhotoFileName() {
        return SMediaLibViewAdapter.getLastTakePhotoFileName();
    }

    private static void log(String string) {
        if (DEBUG) {
            Log.i(TAG, string);
        }
    }
}
