/*
 * A single-line code field that hides the cursor and, in place of the normal EditText text, draws
 * each typed character centred over its own underlined slot. The slot count comes from
 * android:maxLength, clamped to 1..12 with 6 as the default. Both a LengthFilter and the drawing
 * loop use that count. A TextWatcher reports the text through OnInputFinishedCallback once it
 * reaches the slot count. Drawing is held back until the first layout with a positive height; the
 * layout listener then clears mLayoutPending and requests a redraw.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * Example:
 * <com.velsadex.slib.widget.SCodeInput
 * android:id="@+id/if_code_ET_code"
 * android:layout_width="100dp"
 * android:layout_height="30dp"
 * android:layout_marginEnd="12dp"
 * android:inputType="number"
 * android:gravity="center"
 * android:paddingTop="1dp"
 * android:paddingStart="2dp"
 * android:paddingEnd="2dp"
 * android:paddingBottom="1dp"
 * android:maxLines="1"
 * android:maxEms="12"
 * android:textColor="@color/logo"
 * android:textSize="20sp"
 * app:layout_constraintDimensionRatio="10:3"
 * app:layout_constraintEnd_toStartOf="@id/guideline_middle"
 * app:layout_constraintHorizontal_chainStyle="spread_inside"
 * app:layout_constraintStart_toStartOf="parent"
 * app:layout_constraintTop_toTopOf="parent" />
 */
public class SCodeInput extends AppCompatEditText {
    private static final String TAG = "SCodeInput";
    private static final boolean DEBUG = false;

    private static final float SPACING_PERCENT = 0.75f;
    private static final int DEFAULT_TEXT_COLOR = 0xff000000;
    private static final int DEFAULT_INPUT_MAX = 6;
    private static final int INPUT_MAX_VALUE_MAX = 12;
    /**
     * Text size as a fraction of the slot height: 0.55 × 40 px gives 22 px glyphs.
     */
    private static final float FONT_SIZE_PERCENT = 0.55f;
    /**
     * Underline stroke width, 0.5 dp converted to pixels once when the class loads.
     */
    private static final float LINE_SIZE = SScreen.dpToPx(0.5f);

    private int mTextColor = DEFAULT_TEXT_COLOR;
    /**
     * Number of slots; after initStyleable it lies in 1..INPUT_MAX_VALUE_MAX.
     */
    private int mInputMax = DEFAULT_INPUT_MAX;

    private OnInputFinishedCallback mOnInputFinishedCallback;

    /**
     * Starts true, so onDraw draws nothing until the view has a real height.
     */
    private boolean mLayoutPending = true;

    public interface OnInputFinishedCallback {
        void inputFinished(String input);
    }

    private Paint mPaint;
    private Paint mLinePaint;
    private Path mPath = new Path();

    public SCodeInput(Context context) {
        this(context, null);
    }

    public SCodeInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCodeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Index 0 of the result is android:textColor and index 1 is android:maxLength, matching
        // the order of this array; an attribute that is absent falls back to its default.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor, android.R.attr.maxLength });
        mTextColor = a.getColor(0, DEFAULT_TEXT_COLOR);
        mInputMax = a.getInt(1, DEFAULT_INPUT_MAX);
        a.recycle();

        // Clamps the slot count: 0 or a negative value becomes 6, and a value such as 20 becomes
        // 12.
        if (mInputMax <= 0) {
            mInputMax = DEFAULT_INPUT_MAX;
        } else if (mInputMax > INPUT_MAX_VALUE_MAX) {
            mInputMax = INPUT_MAX_VALUE_MAX;
        }
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.SANS_SERIF);
        mPaint.setColor(mTextColor);

        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_colorLine));
        mLinePaint.setStrokeWidth(LINE_SIZE);

        // The cursor is hidden and long-press is turned off; onDraw paints only the characters and
        // underlines.
        setCursorVisible(false);
        setSingleLine();
        setLongClickable(false);

        // Caps typed input at the slot count, so the text cannot outgrow the drawn slots.
        setMaxLength(mInputMax);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() < mInputMax) {
                    return;
                }

                // No flag records that the callback already ran, so it fires again on any later
                // change that leaves the text at full length; the substring passes exactly
                // mInputMax characters.
                if (mOnInputFinishedCallback != null) {
                    mOnInputFinishedCallback.inputFinished(s.toString().substring(0, mInputMax));
                }
            }
        });

        // While the constructor runs the view is normally not laid out yet, so this usually leaves
        // mLayoutPending true for the listener below.
        if (getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Acts once: the first layout with a positive height clears the flag and
                // invalidates, so the slots appear.
                if (mLayoutPending && getHeight() > 0) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    /**
     * super.onDraw is never called, so the EditText's own text rendering is replaced by the slots
     * drawn here.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending) {
            return;
        }

        float width = getWidth();
        float height = getHeight();
        // Each item is two widths wide, followed by a gap of SPACING_PERCENT widths
        float itemSize = width / ((2 + SPACING_PERCENT) * mInputMax - SPACING_PERCENT);
        float lineYOffset = height;

        // Example: six slots in a 315 px wide view give itemSize = 315 / (2.75 × 6 − 0.75) = 20,
        // so the slots are 40 px wide with 15 px gaps, and 6 × 40 + 5 × 15 = 315.
        float itemWidth = itemSize;
        float itemHeight = itemSize * 2;
        // When slots twice as tall as itemSize would not fit, the height wins: a 30 px tall view
        // with itemSize 20 gets itemWidth 15 and itemHeight 30, so the row is narrower than the
        // view and stays left-aligned.
        if (itemHeight > height) {
            itemWidth = height / 2;
            itemHeight = height;
        }
        float textSize = FONT_SIZE_PERCENT * itemHeight;
        mPaint.setTextSize(textSize);
        for (int i = 0; i < mInputMax; i++) {
            // Slot i starts at i × 2.75 itemWidths, so with itemWidth 20 slot 2 starts at 110 px.
            float itemLeft = itemWidth * (2 + SPACING_PERCENT) * i;
            if (i < getText().length()) {
                char[] ch = new char[] { getText().charAt(i) };
                float chWidth = mPaint.measureText(ch, 0, 1);
                // The glyph is centred in the 2 × itemWidth slot, and its baseline sits at height
                // − (height − textSize)/2, which puts the text band in the vertical middle.
                canvas.drawText(ch, 0, 1, itemLeft + (2 * itemWidth - chWidth)/2, lineYOffset - (lineYOffset - textSize)/2, mPaint);
            }

            // mPath is shared by every underline, so it is reset before each slot.
            mPath.reset();
            // Raising the line by half its stroke keeps the whole stroke inside the bottom edge.
            float lineY = lineYOffset - LINE_SIZE/2;
            mPath.moveTo(itemLeft, lineY);
            mPath.lineTo(itemLeft + 2 * itemWidth, lineY);
            canvas.drawPath(mPath, mLinePaint);
        }
    }

    private void setMaxLength(int maxLength) {
        // Keeps every existing filter and swaps an existing LengthFilter in place; if there is
        // none, a new LengthFilter goes at the end of a copy that is one element longer.
        InputFilter[] filters;
        filters = getFilters();
        boolean flagReplace = false;
        if (filters != null) {
            InputFilter[] newFilters = new InputFilter[filters.length+1];
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] instanceof InputFilter.LengthFilter) {
                    filters[i] = new InputFilter.LengthFilter(maxLength);
                    flagReplace = true;
                    break;
                } else {
                    newFilters[i] = filters[i];
                }
            }
            if (!flagReplace) {
                filters = newFilters;
                filters[filters.length - 1] = new InputFilter.LengthFilter(maxLength);
            }
        } else {
            filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
        }

        setFilters(filters);
    }

    public void setFocus(Activity activity) {
        // Sets the activity window's soft input mode to always show the keyboard, which stays in
        // effect for that window, then makes the field focusable and requests focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Replaces any earlier callback; passing null stops reporting.
     */
    public void setOnInputFinishedCallback(OnInputFinishedCallback onInputFinishedCallback) {
        mOnInputFinishedCallback = onInputFinishedCallback;
    }

    private void setupViews() {

    }
}
