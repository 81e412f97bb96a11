/*
 * Shows a list of float values as a horizontally scrolling line chart with one SLineChartItem cell
 * per value, or an empty view when there are none. setValues stores the lists and rebuilds every
 * cell. setup and setTextFormat only store settings, so call them before setValues. Rebuilding
 * waits until the inner list has a positive width, because cell widths come from dividing that
 * width. A layout listener runs the deferred rebuild once that width appears.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SLineChart extends RelativeLayout {
    private static final String TAG = "SLineChart";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_SHOW_UNITS = 6;

    /**
     * True while the inner list has no width yet; updateList does nothing until this is cleared.
     */
    private boolean mLayoutPending;

    private List<Float> mValueList = new ArrayList<>();
    private List<String> mLabList = new ArrayList<>();

    private int mShowUnits = DEFAULT_SHOW_UNITS;
    private int mTextSizeInDp = 0;
    private String mUnitName = "";
    private int mDecimalNumber = 1;

    private float mLineStrokeWidth = 0;//dp

    public SLineChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SLineChart(Context context) {
        this(context, null);
    }

    public SLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.slib_lay_line_chart, this);

        SListView slv = findViewById(R.id.slib_lc_slv_list);
        if (slv.getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // Runs at most one deferred rebuild: the flag is cleared on the first layout with a
        // positive width, so later layout changes do not rebuild.
        slv.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && slv.getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        updateList();
    }

    private void updateList() {
        if (mLayoutPending) {
            return;
        }
        List<SListViewItem> itemList = new ArrayList<>();
        log("mValueList.size() " + mValueList.size());
        float sum = 0;
        // Max starts at 0, so a list of only negative values reports a max of 0.
        float max = 0;
        for (int i = 0; i < mValueList.size(); i++) {
            float val = mValueList.get(i);
            sum += val;
            if (val > max) {
                max = val;
            }
            // Each cell carries its neighbours' values so it can draw segments toward them; at the
            // ends the value is 0 and hasPrev or hasNext is false. Labels past the end of the
            // label list become empty strings.
            float prev = i > 0 ? mValueList.get(i - 1) : 0;
            float next = i < mValueList.size() - 1 ? mValueList.get(i + 1) : 0;
            boolean hasPrev = i > 0;
            boolean hasNext = i < mValueList.size() - 1;
            String lab = i < mLabList.size() ? mLabList.get(i) : "";
            SLineChartItem item = new SLineChartItem(val, prev, next, hasPrev, hasNext, lab);
            item.setLineStrokeWidth(mLineStrokeWidth);
            itemList.add(item);
        }

        View emptyView = findViewById(R.id.slib_lc_tv_empty);
        SListView slv = findViewById(R.id.slib_lc_slv_list);
        log("slv.getWidth() " + slv.getWidth());
        log("slv.getHeight() " + slv.getHeight());
        if (itemList.size() <= 0) {
            emptyView.setVisibility(VISIBLE);
            slv.setVisibility(GONE);
        } else {
            emptyView.setVisibility(GONE);
            // Visible cells are capped at mShowUnits. With more than one cell, both end cells are
            // 1.5 units wide, so n cells fill n+1 units. Example: 4 values with showUnits 6 on a
            // 500 px list give unit 5 and width 100, so the cells are 150+100+100+150 = 500. A
            // single value takes the whole width.
            int unit = itemList.size();
            if (unit > mShowUnits) {
                unit = mShowUnits;
            }
            if (unit > 1) {
                unit++;
            }
            // Integer division, so a few pixels may be left over; the fat width is truncated the
            // same way.
            int width = slv.getWidth() / unit;
            // The average becomes every cell's vertical centre, and the distance from it to max
            // sets the scale.
            float avg = sum / mValueList.size();
            log("width " + width);
            log("avg " + avg);
            log("max " + max);
            for (SListViewItem item : itemList) {
                SLineChartItem sItem = (SLineChartItem)item;
                int fatWidth = sItem.isFat() ? width + width/2 : width;
                sItem.setup(unit > 1 ? fatWidth : width, avg, max);
                sItem.setTextFormat(mDecimalNumber, mTextSizeInDp, mUnitName);
            }
            slv.setVisibility(VISIBLE);
            slv.setOrientation(false);
            slv.init(itemList, SLineChartItem.getLayoutResMap());
            slv.scrollToPosition(itemList.size() - 1);
        }
    }

    public void setValues(List<Float> valueList, List<String> labList) {
        if (valueList == null) {
            return;
        }
        mValueList = valueList;
        mLabList = labList;
        updateList();
    }

    public void setup(int showUnits, float lineStrokeWidth) {
        // Counts of 0 or less fall back to 6 visible cells. Neither setter here rebuilds the
        // cells.
        mShowUnits = showUnits > 0 ? showUnits : DEFAULT_SHOW_UNITS;
        mLineStrokeWidth = lineStrokeWidth;
    }

    public void setTextFormat(int decimalNumber, int textSizeInDp, String unit) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        mUnitName = unit;
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
