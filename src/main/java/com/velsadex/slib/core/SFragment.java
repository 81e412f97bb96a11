/*
 * Base fragment that inflates a given layout and gives subclasses two hooks: init once the view
 * exists and update on every resume. startActivity and finish route through the host, which must
 * be an SActivityBase.
 */
package com.velsadex.slib.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SFragment extends Fragment {
    private static final String TAG = "SFragment";
    private static final boolean DEBUG = false;

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View view = getView();
        if (view != null) return view.findViewById(id);
        return null;
    }

    public SFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (DEBUG) log("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // init runs after super so subclasses can already use findViewById on the new view.
        init();
    }

    @Override
    public void onStart() {
        if (DEBUG) log("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        if (DEBUG) log("onResume");
        super.onResume();
        // update runs on every resume, including the first one after init, so it must be safe to
        // repeat.
        update();
    }

    @Override
    public void onPause() {
        if (DEBUG) log("onPause");
        super.onPause();
    }

    /**
     * Empty hook with no caller in this class; subclasses override it for cleanup.
     */
    public void onRelease() {
        if (DEBUG) log("onRelease");
    }

    public boolean onBackPressed() {
        // By default the back press is reported as not handled.
        return false;
    }

    protected abstract void init();

    public abstract void update();

    @Override
    public void startActivity(Intent intent) {
        if (intent == null) return ;
        // The cast throws if the host is another activity type; a null host makes the call do
        // nothing.
        SActivityBase activity = (SActivityBase) getHost();
        if (activity != null) activity.startActivity(intent);
    }

    public void finish() {
        SActivityBase activity = (SActivityBase) getHost();
        if (activity != null) activity.finish();
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
