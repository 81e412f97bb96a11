/*
 * Adapts RecyclerView scroll callbacks to Glide's ListPreloader, which expects AbsListView-style
 * calls, so upcoming media thumbnails are requested before they scroll into view. The constructor
 * hands the adapter to ListPreloader as both model provider and size provider.
 * onScrollStateChanged translates scroll states, and onScrolled forwards the visible window only
 * when it differs from the last one forwarded, which is tracked in three fields.
 */
package com.velsadex.slib.widget.medialib;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.velsadex.slib.info.SMediaInfo;

final class SMediaLibPreloader extends RecyclerView.OnScrollListener {
    private static final String TAG = "SMediaLibPreloader";

    private static final boolean DEBUG = false;

    /**
     * Sent for any RecyclerView state with no AbsListView counterpart; it cannot match the small
     * non-negative AbsListView state constants.
     */
    @SuppressWarnings("WeakerAccess")
    private static final int UNKNOWN_SCROLL_STATE = Integer.MIN_VALUE;

    private final ListPreloader<SMediaInfo> mListPreloader;

    /**
     * Last window passed to the preloader. The -1 seeds make the first onScrolled call always
     * forward, because visibleCount is an absolute value and is never -1.
     */
    private int lastFirstVisible = -1;
    private int lastVisibleCount = -1;
    private int lastItemCount = -1;

    SMediaLibPreloader(Context context, SMediaLibViewAdapter adapter, int maxPreload) {
        mListPreloader = new ListPreloader<>(Glide.with(context), adapter, adapter, maxPreload);
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Map RecyclerView scroll states to the AbsListView states the preloader expects
        int preloadState = UNKNOWN_SCROLL_STATE;
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                preloadState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                log("dragging");
                preloadState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                log("settling");
                preloadState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                break;
            default:
        }

        // No AbsListView exists here, so null is passed as the view argument.
        mListPreloader.onScrollStateChanged(null, preloadState);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Assumes a LinearLayoutManager or a subclass, such as the GridLayoutManager that
        // SMediaLibView installs; any other manager type fails this cast.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager == null) {
            return;
        }

        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        // This is the difference between the first and last visible positions: first 4 and last 10
        // give 6, and with nothing visible both are -1, giving 0.
        int visibleCount = Math.abs(firstVisible - linearLayoutManager.findLastVisibleItemPosition());
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalItemCount = adapter.getItemCount();

        // Skips repeat calls for an unchanged window, since onScrolled fires for every small
        // scroll movement.
        if (firstVisible != lastFirstVisible || visibleCount != lastVisibleCount || totalItemCount != lastItemCount) {
            mListPreloader.onScroll(null, firstVisible, visibleCount, totalItemCount);
            lastFirstVisible = firstVisible;
            lastVisibleCount = visibleCount;
            lastItemCount = totalItemCount;
        }
    }

    private static void log(String string) {
        if (DEBUG) {
            Log.i(TAG, string);
        }
    }
}
