/*
 * Shows a full-screen popup for editing a set of colours: a colour bar lists the set, and a
 * palette view picks a new source colour. Each side shows a swatch and its hex code. The replace
 * button writes the source colour into the selected slot of the same array given to the
 * constructor, and getColorSet returns that array. Closing by button, back key or popup dismissal
 * goes through close, which fires the closed callback once.
 */
package com.velsadex.slib.widget.palettewindow;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.SColorBar;
import com.velsadex.slib.widget.SOnWindowClosed;

public class SPaletteWindow {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPaletteWindow";

    private final View mOwner;
    /**
     * Held by reference and changed in place by the replace button, so the caller's array sees
     * each replacement.
     */
    private final int[] mColorSet;
    private boolean mOpened;
    private PopupWindow mPopupWindow;
    private RelativeLayout mLayWindow;
    private SColorBar mColorBar;
    private int mSrcColor;

    public SPaletteWindow(View owner, int[] colorSet) {
        mOwner = owner;
        mColorSet = colorSet;
        mOpened = false;
    }

    public void open() {
        // Does nothing while already open, so repeated calls cannot stack popups.
        if (mOwner == null || mColorSet == null || mOpened) return;

        mLayWindow = (RelativeLayout) View.inflate(mOwner.getContext(), R.layout.slib_lay_palette_window, null);

        // The popup is focusable, so it receives key events and can be dismissed from outside.
        mPopupWindow = new PopupWindow(mLayWindow, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Dismissal routes through close, whose open flag stops close and dismiss from calling
        // each other again.
        mPopupWindow.setOnDismissListener(() -> close());
        mPopupWindow.showAtLocation(mOwner, Gravity.BOTTOM, 0, 0);

        mOpened = true;

        View btnClose = mLayWindow.findViewById(R.id.slib_pw_sib_close);
        btnClose.setOnClickListener(v -> close());

        mLayWindow.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                close();
                return true;
            }
            return false;
        });

        mColorBar = mLayWindow.findViewById(R.id.slib_pw_scb_color_bar);
        mColorBar.setColors(mColorSet);
        // The bar starts on the last colour of the set, which is the first target for replacement.
        mColorBar.setColIndex(mColorSet.length - 1);
        mColorBar.setOnColorChangedListener(color -> setupDestColor());

        SPaletteView paletteView = mLayWindow.findViewById(R.id.slib_pw_spv_palette);
        paletteView.setOnColorChangedListener(color -> {
            mSrcColor = color;
            setupSrcColor(color);
        });

        // Both swatches are filled once here, because the listeners only run after a later change.
        setupDestColor();
        mSrcColor = paletteView.getColor();
        setupSrcColor(mSrcColor);

        View btnReplace = mLayWindow.findViewById(R.id.slib_pw_sib_replace);
        btnReplace.setOnClickListener(v -> {
            mColorSet[mColorBar.getIndex()] = mSrcColor;
            mColorBar.setColors(mColorSet);
            setupDestColor();
        });
    }

    /**
     * Uses only the low 24 bits for the label, so 0xFF3366CC shows as #3366CC and alpha is
     * dropped.
     */
    private void setupSrcColor(int color) {
        RelativeLayout bgLay = mLayWindow.findViewById(R.id.slib_pw_lay_color_s);
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(bgLay.getContext(), R.drawable.xml_pw_src_color_bg);
        if (drawable != null) {
            drawable.setColor(color);
        }
        bgLay.setBackground(drawable);

        String colorRgb = String.format("#%06X", (0xffffff & color));
        TextView textView = mLayWindow.findViewById(R.id.slib_pw_tv_color_s);
        textView.setText(colorRgb);
    }

    private void setupDestColor() {
        RelativeLayout bgLay = mLayWindow.findViewById(R.id.slib_pw_lay_color_d);
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(bgLay.getContext(), R.drawable.xml_pw_dest_color_bg);
        if (drawable != null) {
            drawable.setColor(mColorBar.getColor());
        }
        bgLay.setBackground(drawable);

        String colorRgb = String.format("#%06X", (0xffffff & mColorBar.getColor()));
        TextView textView = mLayWindow.findViewById(R.id.slib_pw_tv_color_d);
        textView.setText(colorRgb);
    }

    public void close() {
        if (!mOpened) return;
        // The flag is cleared before dismiss, so the dismiss listener calling close again returns
        // at once and the callback fires only once.
        mOpened = false;
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

        if (mOnWindowClosed != null) {
            mOnWindowClosed.onClosed(0);
        }
    }

    public int[] getColorSet() {
        return mColorSet;
    }

    private static void log(String s) {
    }

    private SOnWindowClosed mOnWindowClosed;
    public void setOnWindowClosed(SOnWindowClosed l) {
        mOnWindowClosed = l;
    }
}
