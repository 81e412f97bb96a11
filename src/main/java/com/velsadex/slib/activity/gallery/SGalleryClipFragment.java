/*
 * Crops the current gallery image. Each time the shared view model's media changes, or the
 * fragment resumes, the image is decoded from its content URI and the clip frame is set up with
 * the activity's shape settings. Confirm saves the clipped bitmap as a PNG in a private image path
 * and passes that path to the activity's confirm, which finishes the screen. Cancel goes back to
 * the review fragment, and tapping the frame shows or hides the two buttons.
 */
package com.velsadex.slib.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.widget.SClipFrame;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

public class SGalleryClipFragment extends Fragment {
    private static final String TAG = "SGalleryClipFragment";
    private static final boolean DEBUG = false;

    private SClipFrame mScfClip;
    private SImageButton mSibConfirm, mSibCancel;

    /**
     * True while confirm and cancel are slid out of view; each tap on the clip frame flips it.
     */
    private boolean mConfirmButtonHid;

    private SMediaInfo mMediaInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) log("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) log("onCreateView");

        View view = inflater.inflate(R.layout.slib_fragment_gallery_clip, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onStart() {
        if (DEBUG) log("onStart");
        super.onStart();
        // LiveData delivers a value already held as soon as observation starts, so update runs at
        // once if media was set earlier.
        SGalleryActivity.MediaInfoViewModel vModel = new ViewModelProvider(requireActivity()).get(SGalleryActivity.MediaInfoViewModel.class);
        vModel.getMediaInfoData().observe(getViewLifecycleOwner(), mediaInfo -> {
            mMediaInfo = mediaInfo;
            update();
        });
    }

    @Override
    public void onResume() {
        if (DEBUG) log("onResume");
        super.onResume();

        // Returns early until the observer has supplied mMediaInfo.
        update();
    }

    @Override
    public void onPause() {
        if (DEBUG) log("onPause");
        super.onPause();
    }

    private void setupViews(View view) {
        if (DEBUG) log("setupViews");
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null) return;

        mSibConfirm = view.findViewById(R.id.sib_confirm);
        mSibConfirm.setOnClickListener(v -> {
            // Without media there is no file name to save under, so the click is ignored.
            if (mMediaInfo == null) return;
            Bitmap bmpClip = mScfClip.getBitmap();
            String fileName = mMediaInfo.name;
            log("fileName " + fileName);

            // The file name is the media name plus suffix plus ".png", e.g. "photo.jpg" with
            // "_clip" gives "photo.jpg_clip.png".
            String filePath = SFileManager.getPrivateImagePath(activity, fileName + activity.getClipSuffix() + ".png");
            log("filePath " + filePath);
            // The save result is only logged, and confirm runs whatever it returns.
            log("saveImageFile res " + SFileManager.saveImageFile(filePath, bmpClip, 90, true));

            activity.confirm(filePath);
        });

        mSibCancel = view.findViewById(R.id.sib_cancel);
        // Cancel swaps this overlay for the review fragment rather than closing the overlay.
        mSibCancel.setOnClickListener(v -> activity.startFragment(SGalleryReviewFragment.class));

        View sibRotate = view.findViewById(R.id.sib_rotate);
        sibRotate.setOnClickListener(v -> {
            if (mScfClip != null) mScfClip.rotate(90);
        });

        mScfClip = view.findViewById(R.id.scf_img_clip);
        mScfClip.setOnClickListener(v -> {
            if (mConfirmButtonHid) {
                mConfirmButtonHid = false;
                mSibConfirm.show();
                mSibCancel.show();
            } else {
                mConfirmButtonHid = true;
                mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
                mSibCancel.hide(SSidePanelInterface.HideDirection.START);
            }
        });

        // The buttons start hidden, and update shows them once an image is loaded.
        mConfirmButtonHid = true;
        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
    }

    private void update() {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null || mMediaInfo == null) return;

        int clipShape = activity.getClipShape();
        float clipW = activity.getClipW();
        float clipH = activity.getClipH();
        float clipR = activity.getClipR();

        Bitmap bmpClip;
        // Any failure while opening, decoding or setting up the image is logged and dropped; the
        // note and buttons below are still updated.
        try {
            bmpClip = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(mMediaInfo.uri));
            // The third argument is the height/width ratio, e.g. W=300 and H=200 give about 0.667.
            mScfClip.setup(bmpClip, clipShape, clipH / clipW, clipR);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }

        String note = activity.getClipNote();
        if (note != null) {
            // Looked up in the activity's view tree, not the fragment's own view.
            TextView tvNote = activity.findViewById(R.id.tv_note);
            tvNote.setText(note);
        }

        // After each update the buttons are shown and the flag is cleared to match.
        mConfirmButtonHid = false;
        mSibConfirm.show();
        mSibCancel.show();
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
