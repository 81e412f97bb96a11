/*
 * Asks for one line of text, with a title, hint and length limit, and passes non-empty input to
 * EventHandler.onDone before closing. showDialog stores the settings on the instance, and
 * setupViews then applies them to the views. setupViews also keeps the done button's colour in
 * step with whether the editor is empty. Cancel dismisses without calling the handler, and touches
 * outside do not close the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.STextEditor;

public class SInputCodeDlg extends SDialogBase {
    private static final String TAG = "SInputCodeDlg";
    private static final boolean DEBUG = false;

    private String mTitle;
    private String mHint;
    private int mMaxLen;
    private EventHandler mEventHandler;

    public interface EventHandler {
        void onDone(String inputCode);
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_input_code;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        dlg.setCanceledOnTouchOutside(false);
        TextView title = dlg.findViewById(R.id.slib_dlg_ic_tv_title);
        // mTitle, mHint and mMaxLen are set by showDialog before the fragment is added, so they
        // are in place when setupViews runs for a new instance.
        title.setText(mTitle);

        // Starts in the empty colour to match the editor before any typing.
        updateDoneButton(dlg, "");
        dlg.findViewById(R.id.slib_dlg_ic_stb_cancel).setOnClickListener(v -> SInputCodeDlg.this.dismiss());

        STextEditor editor = dlg.findViewById(R.id.slib_dlg_ic_ste_input);
        dlg.findViewById(R.id.slib_dlg_ic_stb_done).setOnClickListener(v -> {
            String text = "";
            if (editor.getText() != null) text = editor.getText().toString();

            // When the editor is empty, the done button does nothing, so onDone never receives an
            // empty string.
            if (text.isEmpty()) return;
            if (mEventHandler != null) mEventHandler.onDone(text);
            SInputCodeDlg.this.dismiss();
        });

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Recolours on every change, using the text as it is after the change.
                updateDoneButton(dlg, text);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        editor.setMaxLength(mMaxLen);
        editor.setHint(mHint);

        editor.open(dlg);

        // Clearing goes through setText, so the text watcher sets the done button back to the
        // empty colour.
        dlg.findViewById(R.id.slib_dlg_ic_ste_clear).setOnClickListener(v -> editor.setText(""));
    }

    /**
     * Uses colorCiDlgSubText for empty text and colorCiDlgAccent otherwise. The button stays
     * clickable either way, and the empty check in its click handler is what blocks it.
     */
    private void updateDoneButton(Dialog dlg, String text) {
        TextView button = dlg.findViewById(R.id.slib_dlg_ic_stb_done);
        int color;
        if (text.isEmpty()) {
            color = ContextCompat.getColor(dlg.getContext(), R.color.colorCiDlgSubText);
        } else {
            color = ContextCompat.getColor(dlg.getContext(), R.color.colorCiDlgAccent);
        }
        button.setTextColor(color);
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    private void setHint(String hint) {
        mHint = hint;
    }

    private void setMaxLen(int maxLen) {
        mMaxLen = maxLen;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Reuses a dialog already added under TAG and replaces its settings; maxLen is passed on to
     * STextEditor.setMaxLength.
     */
    public static void showDialog(SActivityBase activity, String title, String hint, int maxLen, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SInputCodeDlg newInstance() {
                return new SInputCodeDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SInputCodeDlg inputCodeDlg = (SInputCodeDlg) dlg;
                inputCodeDlg.setTitle(title);
                inputCodeDlg.setHint(hint);
                inputCodeDlg.setMaxLen(maxLen);
                inputCodeDlg.setEventHandler(handler);
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
