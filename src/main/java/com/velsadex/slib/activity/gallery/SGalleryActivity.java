/*
 * Runs an image picker screen: it sets a cancel result in onCreate, reads launch settings from
 * intent extras in onResume and then shows the list fragment in its own container. A review or
 * clip fragment can be laid over the list in a second container, and a back press removes that
 * overlay first. Fragments read the settings through package-private getters and report the
 * current view, position and media back through setters and a shared MediaInfoViewModel. The
 * screen ends through confirm, which returns the chosen URIs and an optional clip file path with
 * an OK result.
 */
package com.velsadex.slib.activity.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.ArrayList;
import java.util.List;

public class SGalleryActivity extends SActivityBase {
    private static final String TAG = "SGalleryActivity";
    private static final boolean DEBUG = false;

    /**
     * Private keys: only the two static launchers write them, and only parseIntentExtra reads
     * them.
     */
    private static final String EXTRA_SELECTION_MAX = "EXTRA_SELECTION_MAX";
    private static final String EXTRA_CUR_SELECTED_ARRAY = "EXTRA_CUR_SELECTED_ARRAY";
    private static final String EXTRA_GRID_NUM = "EXTRA_GRID_NUM";
    private static final String EXTRA_CLIP_SHAPE = "EXTRA_CLIP_SHAPE";
    private static final String EXTRA_CLIP_W = "EXTRA_CLIP_W";
    private static final String EXTRA_CLIP_H = "EXTRA_CLIP_H";
    private static final String EXTRA_CLIP_R = "EXTRA_CLIP_R";
    private static final String EXTRA_CLIP_NOTE = "EXTRA_CLIP_NOTE";
    private static final String EXTRA_CLIP_SUFFIX = "EXTRA_CLIP_SUFFIX";

    /**
     * Launchers omit the grid extra when the value is outside GRID_MIN..GRID_MAX, so for example a
     * gridNum of 0 ends up as the default of 4.
     */
    public static final int GRID_DEFAULT = 4;
    public static final int GRID_MIN = 1, GRID_MAX = 6;

    public static final int SELECTION_SINGLE = 1;
    /**
     * CLIP_NONE turns clipping off; each shape decides which size extras the clip launcher writes
     * (width and height, radius, or both).
     */
    public static final int CLIP_NONE = -1, CLIP_SHAPE_RECT = 0, CLIP_SHAPE_ROUND_RECT = 1, CLIP_SHAPE_CIRCLE = 2;

    /**
     * Public result keys, which the caller uses to read the Intent returned by confirm.
     */
    public static final String EXTRA_RESULT_PATH_LIST = "EXTRA_RESULT_PATH_LIST";
    public static final String EXTRA_RESULT_CLIP = "EXTRA_RESULT_CLIP";

    //child
    private boolean mListFragmentStarted = false;
    /**
     * The overlay fragment in the frame container, or null when only the list is shown;
     * onBackPressed and finishCurFragment test it.
     */
    private Fragment mCurFragment;
    /**
     * Kept in sync by the view model observer and by setCurMediaInfo; confirm dereferences it in
     * single-selection mode.
     */
    private SMediaInfo mCurMediaInfo;
    private SMediaLibView mMediaLibView;

    //settings
    private int mSelMax = SELECTION_SINGLE, mGridNum = GRID_DEFAULT;
    private String[] mSelectedArr = new String[0];
    private int mClipShape = CLIP_NONE;
    private float mClipW, mClipH, mClipR;
    private String mClipNote = "", mClipSuffix = "";

    /**
     * -1 means no item position is known yet, and selectCurItem ignores any negative value.
     */
    private int mCurPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is already set while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_aga_lay_password_protect;
        super.onCreate(savedInstanceState);
        if (DEBUG) log("onCreate");

        permissionList.add("android.permission.READ_EXTERNAL_STORAGE");

        setContentView(R.layout.slib_activity_gallery);

        // Scoped to this activity, so fragments that ask ViewModelProvider(requireActivity()) get
        // the same instance and its updates land in mCurMediaInfo.
        MediaInfoViewModel vModel = new ViewModelProvider(this).get(MediaInfoViewModel.class);
        vModel.getMediaInfoData().observe(this, mediaInfo -> {
            mCurMediaInfo = mediaInfo;
        });

        Glide.get(this).setMemoryCategory(MemoryCategory.LOW);

        // Leaving without confirm, by back press or otherwise, returns this cancel code; confirm
        // replaces it with RESULT_CODE_OK.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        // Once the base class flags resume as finished, later resumes skip parsing and fragment
        // start.
        if (isOnResumeFinished) return;

        parseIntentExtra();

        // runnableList sets this flag, so later resumes leave the existing list fragment in place.
        if (!mListFragmentStarted) startFragment(SGalleryListFragment.class);
    }

    /**
     * Defaults match the field initialisers, so a launch without extras keeps the initial
     * settings.
     */
    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSelMax = extras.getInt(EXTRA_SELECTION_MAX, SELECTION_SINGLE);
            String selectedStr = extras.getString(EXTRA_CUR_SELECTED_ARRAY, "[]");
            // The extra is a JSON string array, e.g. ["a","b"] gives two entries; a missing extra
            // uses "[]", which gives an empty array.
            mSelectedArr = new Gson().fromJson(selectedStr, String[].class);
            mGridNum = extras.getInt(EXTRA_GRID_NUM, GRID_DEFAULT);
            mClipSuffix = extras.getString(EXTRA_CLIP_SUFFIX, "");
            mClipShape = extras.getInt(EXTRA_CLIP_SHAPE, CLIP_NONE);
            mClipW = extras.getFloat(EXTRA_CLIP_W, 0);
            mClipH = extras.getFloat(EXTRA_CLIP_H, 0);
            mClipR = extras.getFloat(EXTRA_CLIP_R, 0);
            mClipNote = extras.getString(EXTRA_CLIP_NOTE, "");
            // Shapes whose sizes are not positive are dropped: a circle with radius 0, or a rect
            // with W=300 and H=0, both become CLIP_NONE. The corner radius of a round rect is not
            // checked.
            if ((mClipShape == CLIP_SHAPE_CIRCLE) && (mClipR <= 0))
                mClipShape = CLIP_NONE;
            if (((mClipShape == CLIP_SHAPE_ROUND_RECT) || (mClipShape == CLIP_SHAPE_RECT)) && ((mClipW <= 0) || (mClipH <= 0)))
                mClipShape = CLIP_NONE;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the fade pair for the transition that follows this pause.
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        if (DEBUG) log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (DEBUG) log("onBackPressed");

        // A back press with an overlay open only removes the overlay, through runnableEmpty; the
        // activity itself handles back only when no overlay is shown.
        if (mCurFragment != null) startFragment(null);
        else super.onBackPressed();
    }

    /**
     * Package-private read access for the gallery fragments to the settings parsed from the
     * intent.
     */
    int getSelMax() {
        return mSelMax;
    }

    String[] getSelectedArr() {
        return mSelectedArr;
    }

    int getGridNum() {
        return mGridNum;
    }

    String getClipSuffix() {
        return mClipSuffix;
    }

    int getClipShape() {
        return mClipShape;
    }

    float getClipW() {
        return mClipW;
    }

    float getClipH() {
        return mClipH;
    }

    float getClipR() {
        return mClipR;
    }

    String getClipNote() {
        return mClipNote;
    }

    /**
     * Lets a fragment set the current media directly, without going through the view model.
     */
    void setCurMediaInfo(@Nullable SMediaInfo mediaInfo) {
        mCurMediaInfo = mediaInfo;
    }

    void setMediaLibView(@Nullable SMediaLibView view) {
        mMediaLibView = view;
    }

    void setCurPos(int pos) {
        mCurPos = pos;
    }

    /**
     * With single selection, picking an item ends the screen at once. Otherwise the item at
     * mCurPos is passed to the media lib view, but only if a position and a view have been set.
     */
    void selectCurItem() {
        if (mSelMax == SELECTION_SINGLE) confirm();
        else {
            if (DEBUG) log("selectCurItem");
            if ((mCurPos >= 0) && mMediaLibView != null) {
                log("mCurPos " + mCurPos);
                mMediaLibView.selectItem(mCurPos);
            }
        }
    }

    void confirm() {
        confirm(null);
    }

    /**
     * Single mode returns the URI of mCurMediaInfo. Multi mode returns the URI of each item the
     * lib view reports as selected (for example 3 selected give a 3-entry list), or an empty list
     * if no view was set. The clip path is added only when it is non-null.
     */
    void confirm(String clipFilePathName) {
        if (DEBUG) log("confirm");

        Intent intent = new Intent();
        ArrayList<String> uriList = new ArrayList<>();
        uriList.clear();
        if (mSelMax == SELECTION_SINGLE) {
            uriList.add(mCurMediaInfo.uri.toString());
        } else {
            if (mMediaLibView != null) {
                List<SMediaInfo> selectedMediaList = mMediaLibView.getSelectedItems();
                for (int i = 0; i < selectedMediaList.size(); i++) {
                    uriList.add(selectedMediaList.get(i).uri.toString());
                }
            }
        }
        intent.putStringArrayListExtra(EXTRA_RESULT_PATH_LIST, uriList);
        if (clipFilePathName != null) intent.putExtra(EXTRA_RESULT_CLIP, clipFilePathName);
        setResult(RESULT_CODE_OK, intent);
        finish();
    }

    /**
     * Maps the requested class to a runnable; any other class, including null, removes the
     * overlay. The runnable runs later, after a post followed by a delayed post of 20, not within
     * this call.
     */
    void startFragment(@Nullable final Class<?> tClass) {
        if (DEBUG) log("startFragment " + tClass);

        Runnable runnable;
        if (tClass == SGalleryReviewFragment.class) runnable = runnableReview;
        else if (tClass == SGalleryClipFragment.class) runnable = runnableClip;
        else if (tClass == SGalleryListFragment.class) runnable = runnableList;
        else runnable = runnableEmpty;

        final SHandler handler = new SHandler();
        handler.post(() -> handler.postDelayed(runnable, 20));
    }

    /**
     * Uses the list container, so review and clip overlays placed in the frame container never
     * replace the list.
     */
    private final Runnable runnableList = () -> {
        if (DEBUG) log("runnableList");
        mListFragmentStarted = true;
        Fragment fragment = new SGalleryListFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.slib_aga_list_container, fragment)
                .commitAllowingStateLoss();
    };

    /**
     * The review fragment goes into the overlay slot with zoom animations and becomes
     * mCurFragment, which makes back close it.
     */
    private final Runnable runnableReview = () -> {
        if (DEBUG) log("runnableReview");
        mCurFragment = new SGalleryReviewFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
        transaction.replace(R.id.slib_aga_frame_container, mCurFragment)
                .commitAllowingStateLoss();
    };

    /**
     * Same slot as review but without custom animations, so switching between clip and review
     * replaces one overlay with the other.
     */
    private final Runnable runnableClip = () -> {
        if (DEBUG) log("runnableClip");
        mCurFragment = new SGalleryClipFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.slib_aga_frame_container, mCurFragment)
                .commitAllowingStateLoss();
    };

    /**
     * Removes the overlay, if any, and always resets mCurFragment to null, so the next back press
     * reaches super.onBackPressed.
     */
    private final Runnable runnableEmpty = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) log("runnableEmpty");
            if (null != mCurFragment) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
                transaction.remove(mCurFragment).commitAllowingStateLoss();
            }
            mCurFragment = null;
        }
    };

    /**
     * Does nothing when no overlay is shown.
     */
    void finishCurFragment() {
        if (DEBUG) log("finishCurFragment");
        if (mCurFragment != null) startFragment(null);
    }

    /**
     * Launches in selection mode for an SActivityBase or SDialogBase caller; any other object does
     * nothing. selMax <= 0 omits the extra, so selection stays single. selArrStr should be a JSON
     * string array, as parseIntentExtra expects.
     */
    public static void startActivityForResult(Object obj, int selMax, int gridNum, String selArrStr, SResultCallback resultCallback) {
        if ((obj instanceof SActivityBase) || (obj instanceof SDialogBase)) {
            Context context = (obj instanceof SActivityBase) ? (SActivityBase) obj : ((SDialogBase) obj).getContext();
            Intent intent = new Intent(context, SGalleryActivity.class);
            if (selMax > 0) intent.putExtra(EXTRA_SELECTION_MAX, selMax);
            if ((gridNum >= GRID_MIN) && (gridNum <= GRID_MAX)) intent.putExtra(EXTRA_GRID_NUM, gridNum);
            if (selArrStr != null) intent.putExtra(EXTRA_CUR_SELECTED_ARRAY, selArrStr);
            // Only an activity caller gets the fade transition; a dialog caller only forwards the
            // request.
            if (obj instanceof SActivityBase) {
                ((SActivityBase) obj).startActivityForResult(intent, resultCallback);
                ((SActivityBase) obj).overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
            } else ((SDialogBase) obj).startActivityForResult(intent, resultCallback);
        }
    }

    /**
     * Launches in clip mode, which writes no selection max, so selection is single. Each shape
     * writes only the sizes it uses, and an unknown shape becomes CLIP_NONE. parseIntentExtra
     * later drops shapes whose sizes are not positive.
     */
    public static void startActivityForResult(Object obj, int gridNum, String clipSuffix, int clipShape, float clipW, float clipH, float clipR, String clipNote, SResultCallback resultCallback) {
        if ((obj instanceof SActivityBase) || (obj instanceof SDialogBase)) {
            Context context = (obj instanceof SActivityBase) ? (SActivityBase) obj : ((SDialogBase) obj).getContext();
            Intent intent = new Intent(context, SGalleryActivity.class);
            if ((gridNum >= GRID_MIN) && (gridNum <= GRID_MAX)) intent.putExtra(EXTRA_GRID_NUM, gridNum);
            if (clipSuffix != null) intent.putExtra(EXTRA_CLIP_SUFFIX, clipSuffix);
            switch (clipShape) {
                case CLIP_SHAPE_RECT:
                    intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_RECT);
                    intent.putExtra(EXTRA_CLIP_W, clipW);
                    intent.putExtra(EXTRA_CLIP_H, clipH);
                    break;
                case CLIP_SHAPE_ROUND_RECT:
                    intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_ROUND_RECT);
                    intent.putExtra(EXTRA_CLIP_W, clipW);
                    intent.putExtra(EXTRA_CLIP_H, clipH);
                    intent.putExtra(EXTRA_CLIP_R, clipR);
                    break;
                case CLIP_SHAPE_CIRCLE:
                    intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_CIRCLE);
                    intent.putExtra(EXTRA_CLIP_R, clipR);
                    break;
                default:
                    intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_NONE);
                    break;
            }
            if (clipNote != null) intent.putExtra(EXTRA_CLIP_NOTE, clipNote);
            if (obj instanceof SActivityBase) {
                ((SActivityBase) obj).startActivityForResult(intent, resultCallback);
                ((SActivityBase) obj).overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
            } else ((SDialogBase) obj).startActivityForResult(intent, resultCallback);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Holds the media item currently shown, shared between the activity and the clip fragment.
     * setValue is the LiveData main-thread setter.
     */
    public static class MediaInfoViewModel extends ViewModel {
        private final MutableLiveData<SMediaInfo> mInfoItem = new MutableLiveData<>();

        public void setMediaInfo(SMediaInfo mediaInfo) {
            mInfoItem.setValue(mediaInfo);
        }

        public LiveData<SMediaInfo> getMediaInfoData() {
            return mInfoItem;
        }
    }
}
