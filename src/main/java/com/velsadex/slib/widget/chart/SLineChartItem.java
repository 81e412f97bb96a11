/*
 * Holds one chart point and its neighbours' values and applies them to a recycled cell view.
 * setupView sizes the cell to the width stored by setup and passes range, text format and values
 * to the SLineChartUnitView inside it. It then shifts the label under the node. setup and
 * setTextFormat must run before the list binds the cell, because setupView only reads the stored
 * fields.
 */
package com.velsadex.slib.widget.chart;

import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

public class SLineChartItem extends SListViewItem {
    private static final String TAG = "SLineChartItem";
    private static final boolean DEBUG = false;

    /**
     * The only view type; getLayoutResMap maps it to the cell layout.
     */
    private static final int ITEM_TYPE_NORMAL      = 1;

    private int mWidth;
    private float mAvg;
    private float mMax;
    private final float mValue;
    private final float mPrev;
    private final float mNext;
    private final boolean mHasPrev;
    private final boolean mHasNext;
    private final String mLab;

    private float mLineStrokeWidth = 0;//dp

    private int mDecimalNumber;
    private int mTextSizeInDp;
    private String mUnitName;

    public SLineChartItem(float value, float prev, float next, boolean hasPrev, boolean hasNext, String label) {
        ViewType = ITEM_TYPE_NORMAL;
        mValue = value;
        mPrev = prev;
        mNext = next;
        mHasPrev = hasPrev;
        mHasNext = hasNext;
        mLab = label;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray layResMap = new SparseIntArray();
        layResMap.put(ITEM_TYPE_NORMAL, R.layout.slib_item_line_chart_unit);
        return layResMap;
    }

    @Override
    protected void setupView(View convertView) {
        if (convertView != null) {
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            // Stays 0 until setup is called.
            lp.width = mWidth;
            convertView.setLayoutParams(lp);

            SLineChartUnitView uv = (SLineChartUnitView) convertView.findViewById(R.id.item_cuv_unit);
            uv.setLineStrokeWidth(mLineStrokeWidth);
            uv.setRange(mAvg, mMax);
            uv.setTextFormat(mDecimalNumber, mTextSizeInDp, mUnitName);
            // setValue comes after setTextFormat so the node text is rebuilt from this item's
            // value with the format just set.
            uv.setValue(mValue, mPrev, mNext, mHasPrev, mHasNext);

            TextView tv = (TextView) convertView.findViewById(R.id.item_tv_lab);
            // The end cells are 1.5 units wide with the node at one third from the inner edge; the
            // padding shifts the label under the node. Example: last cell width 150 gives end
            // padding 50, centring the label at x 50.
            if (mHasPrev && !mHasNext) {
                tv.setPaddingRelative(0, 0, mWidth / 3, 0);
            } else {
                if (!mHasPrev && mHasNext) {
                    tv.setPaddingRelative(mWidth / 3, 0, 0, 0);
                } else {
                    // Middle cells, and a lone cell with no neighbours, centre the node, so the
                    // label needs no shift.
                    tv.setPadding(0, 0, 0, 0);
                }
            }
            // A size of 0 or less leaves the label at the size it already has.
            if (mTextSizeInDp > 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizeInDp);
            }
            tv.setText(mLab);
        }
    }

    public boolean isFat() {
        // True for the first cell, the last cell and a lone cell. SLineChart makes these cells 1.5
        // units wide when it shows more than one cell.
        return !mHasPrev || !mHasNext;
    }

    public void setup(int width, float avg, float max) {
        mWidth = width;
        mAvg = avg;
        mMax = max;
    }

    public void setTextFormat(int decimalNumber, int textSizeInDp, String unit) {
        mDecimalNumber = decimalNumber;
        mTextSizeInDp = textSizeInDp;
        mUnitName = unit;
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        mLineStrokeWidth = lineStrokeWidth;
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
