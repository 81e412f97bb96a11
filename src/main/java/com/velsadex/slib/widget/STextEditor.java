/*
 * Edit text that can take focus and show the keyboard in an activity's or a dialog's window, keeps
 * a single length limit among its filters, and hides the keyboard for any view. Both public open
 * methods end in open(Window). That method sets the window's soft-input mode, makes the field
 * focusable, takes focus and then posts the keyboard request.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field that can take focus and raise the soft keyboard by itself, with a length limit
 * setter.
 */
public class STextEditor extends AppCompatEditText {

    public STextEditor(Context context) {
        super(context);
    }

    public STextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Focuses the field and shows the keyboard in the activity's window.
     */
    public void open(Activity activity) {
        // A null activity does nothing; a null window still focuses the field and asks for the
        // keyboard.
        if (activity != null) open(activity.getWindow());
    }

    /**
     * Focuses the field and shows the keyboard in the dialog's window.
     */
    public void open(Dialog dialog) {
        if (dialog != null) open(dialog.getWindow());
    }

    private void open(Window window) {
        // Asks the window to show the keyboard whenever it takes focus, in addition to the
        // explicit request posted below.
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // Posted so the request comes once the field is attached to its window.
        post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Replaces the length filter, or adds one; other filters stay.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] filters = getFilters();
        // Example: filters [A, LengthFilter(10), B] give keep = 2 and become [A, B,
        // LengthFilter(maxLength)]; every earlier length filter is dropped, and the new one is
        // always last.
        int keep = 0;
        for (InputFilter f : filters) {
            if (!(f instanceof InputFilter.LengthFilter)) keep++;
        }
        InputFilter[] newFilters = new InputFilter[keep + 1];
        int i = 0;
        for (InputFilter f : filters) {
            if (!(f instanceof InputFilter.LengthFilter)) newFilters[i++] = f;
        }
        newFilters[i] = new InputFilter.LengthFilter(maxLength);
        setFilters(newFilters);
    }

    /**
     * Hides the soft keyboard of the window that v belongs to.
     */
    public static void closeSoftKeyboard(View v) {
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard no matter how it was shown.
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
