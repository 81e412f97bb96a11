/*
 * Base fragment for tab pages. Subclasses supply a layout, a one-time init and an update. The base
 * inflates the layout, runs init and then a first update once the view exists, and runs update
 * again whenever the page resumes or becomes visible after setup. Two flags carry the state across
 * these calls: mInitialized gates resume handling, and mInitUpdated records that an update ran for
 * the current view. On resume it also asks a hosting STabActivityBase to run onRdmUpdate before
 * updating.
 */
package com.velsadex.slib.activity.tab;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.activity.SActivityBase;

public abstract class STabFragmentBase extends Fragment {
    private static final String TAG = "STabFragmentBase";
    private static final boolean DEBUG = false;

    private boolean mInitialized = false;
    private boolean mInitUpdated = false;

    /**
     * Before onCreateView has produced a view, or after it is destroyed, getView is null and so is
     * the result, so callers must check it.
     */
    protected <T extends View> T findViewById(int id) {
        if (getView() != null)
            return getView().findViewById(id);
        return null;
    }

    protected abstract int getLayoutRes();
    protected abstract void init();
    public abstract void update();
    public boolean onBackPressed() {
        return false;
    }
    public void onPageScroll(float positionOffset) {}
    public void onTitleBtnClick() {}
    public void onTopBtnClick() {}
    public void onTopBtnLeftClick() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        // Clearing both flags means a recreated view gets init and a first update again.
        mInitialized = false;
        mInitUpdated = false;
        return inflater.inflate(getLayoutRes(), container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated");
        mInitialized = true;
        init();
        // Runs the first update here unless one has already run for this view.
        if (!mInitUpdated) {
            mInitUpdated = true;
            update();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            resumeHandling();
        } else {
            log("onPause @ isVisibleToUser");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        resumeHandling();
    }

    private void resumeHandling() {
        // Calls that arrive before onViewCreated, such as an early setUserVisibleHint from a
        // pager, do nothing; the first update then comes from onViewCreated.
        if (mInitialized) {
            log("onResume @ isVisibleToUser");

            if (getActivity() != null) {
                // The cast assumes the host activity is an SActivityBase; any other host throws
                // ClassCastException here.
                SActivityBase baseActivity = (SActivityBase) getActivity();
                if (baseActivity instanceof STabActivityBase)
                    ((STabActivityBase) baseActivity).onRdmUpdate();
            }

            // mInitialized stays true after the view is destroyed, so this check is what skips
            // update when no view exists.
            if (getView() == null)
                return;

            mInitUpdated = true;
            update();
        }
    }

    public final boolean initFinished() {
        return mInitialized;
    }

    public void onRelease() {
        log("onRelease");
    }

    public void finish() {
        // getHost is null when the fragment is detached, and then nothing happens; a host that is
        // not an SActivityBase makes the cast throw.
        SActivityBase activity = (SActivityBase) getHost();
        if (activity != null)
            activity.finish();
    }

    public void setTitle(String title) {
        SActivityBase activity = (SActivityBase) getHost();
        // Only an SGuideActivityBase host receives per-fragment titles; with any other host the
        // call does nothing.
        if (activity instanceof SGuideActivityBase)
            ((SGuideActivityBase) activity).setTitle(this, title);
    }

    public void setSubTitle(String subTitle) {
        SActivityBase activity = (SActivityBase) getHost();
        if (activity instanceof SGuideActivityBase)
            ((SGuideActivityBase) activity).setSubTitle(this, subTitle);
    }

    private static void log(String msg) {}
}
