/*
 * Provides a base search screen. Each non-empty text change cancels the previous SAsyncTask and
 * submits a new one that calls the subclass's search with the latest text; when the task reports
 * done, the list is refreshed from getItemList. Clearing the text instead calls search("")
 * directly and refreshes the list at once. Subclasses supply search, which must update what
 * getItemList returns, and the item layouts, and may set inputMaxLength and the hint.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.List;

public abstract class SSearchActivityBase extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SSearchActivityBase";

    private STextEditor mSteText;
    private View mClearButton;
    private SListView mSlvResult;

    private String mHintText = "";
    /**
     * Holds the latest text to search for, read when the task's runnable runs. It is null after
     * the field is cleared.
     */
    private String mSearchCont;
    private SAsyncTask mSearchTask;
    /**
     * Applied as a length filter on every resume, so a value a subclass sets before onResume takes
     * effect.
     */
    protected int inputMaxLength = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class sees it during its own onCreate.
        passwordProtectLayResId = R.id.slib_sra_lay_password_protect;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_search);

        mSteText = findViewById(R.id.slib_sra_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field cancels any pending search and nulls mSearchCont. A runnable
                // that still runs afterwards then skips the search instead of replacing the empty
                // results.
                if (s.length() == 0) {
                    mClearButton.setVisibility(View.INVISIBLE);
                    mSearchCont = null;
                    if (mSearchTask != null) {
                        mSearchTask.cancel();
                        mSearchTask = null;
                    }
                    search("");
                    mSlvResult.setItemList(getItemList());
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    doSearch(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.slib_sra_sib_back).setOnClickListener((view -> finish()));

        mClearButton = findViewById(R.id.slib_sra_sib_clear);
        mClearButton.setOnClickListener((view -> {
            // Clearing the text fires onTextChanged with an empty string, which resets the results
            // and hides this button.
            mSteText.open(this);
            mSteText.setText("");
        }));
        mClearButton.setVisibility(View.INVISIBLE);

        mSlvResult = findViewById(R.id.slib_sra_slv_result);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputMaxLength)});
        mSteText.setHint(mHintText);
        mSteText.open(this);

        // Rebuilds the list from the current items and the subclass's layout map on every resume.
        mSlvResult.init(getItemList(), getLayoutResMap());
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        // Only the newest task is kept, because doSearch drops each earlier one, so it is the only
        // one released here.
        if (mSearchTask != null) {
            mSearchTask.release();
        }
        super.onDestroy();
    }

    private void updateList() {
        mSlvResult.setItemList(getItemList());
    }

    private void doSearch(String text) {
        mSearchCont = text;
        if (mSearchTask != null) {
            mSearchTask.cancel();
            mSearchTask = null;
        }
        mSearchTask = new SAsyncTask(new SAsyncTask.Callback() {
            @Override
            public void done() {
                updateList();
            }
        });
        mSearchTask.submit(mSearchRunnable);
    }

    /**
     * Reads mSearchCont when it runs instead of capturing the text, so it searches the newest
     * entry.
     */
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSearchCont != null) {
                search(mSearchCont);
            }
        }
    };

    /**
     * Stored so that onResume applies it again. Call it only after onCreate, since it uses the
     * editor view directly.
     */
    protected void setHint(String text) {
        mHintText = text;
        mSteText.setHint(text);
    }

    protected abstract List<SListViewItem> getItemList();
    protected abstract SparseIntArray getLayoutResMap();
    protected abstract void search(String keyword);

    private static void log(String msg) {}
}
