/*
 * A LinearLayoutManager whose child layout swallows IndexOutOfBoundsException instead of letting
 * it propagate, and logs the exception only when DEBUG is true. The constructors pass straight to
 * the base class.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "SLinearLayoutManager";
    static final boolean DEBUG = false;

    private static void log(String text) {
        if (DEBUG) {
            Log.i(TAG, text);
        }
    }

    public SLinearLayoutManager(Context context) {
        super(context);
    }

    public SLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // After a caught exception, the rest of that layout pass is skipped; other exception types
        // still propagate.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            log("IndexOutOfBoundsException: " + e.getMessage());
        }
    }
}
