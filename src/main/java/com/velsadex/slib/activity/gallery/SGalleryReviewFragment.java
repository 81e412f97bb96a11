/*
 * Shows one picked media item at full size, with confirm and cancel buttons that slide in from the
 * sides. The item comes from the activity-scoped view model, observed from onStart. Each new value
 * and each resume reloads the image with Glide and reveals the buttons. Tapping the image toggles
 * the buttons. Confirm either opens the clip screen or selects the item and closes, while cancel
 * clears the shared item and closes.
 */
package com.velsadex.slib.activity.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

public class SGalleryReviewFragment extends Fragment {
	private static final String TAG = "SGalleryReviewFragment";
	private static final boolean DEBUG = false;

	private SMediaInfo mMediaInfo;
	private ImageView mIvPhoto;
	private SImageButton mSibConfirm;
	private SImageButton mSibCancel;
	/**
	 * True while both buttons are slid off their screen edges.
	 */
	private boolean mConfirmButtonHid;

	private SGalleryActivity.MediaInfoViewModel mViewModel;

	public SGalleryReviewFragment() {
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slib_fragment_gallery_review, container, false);
		setupViews(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentActivity activity = requireActivity();
		mViewModel = new ViewModelProvider(activity).get(SGalleryActivity.MediaInfoViewModel.class);
		// Tied to the view lifecycle, so the observer is dropped with the view. LiveData hands
		// over the current value once the fragment is started.
		mViewModel.getMediaInfoData().observe(getViewLifecycleOwner(), mediaInfo -> {
			mMediaInfo = mediaInfo;
			update();
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void setupViews(View view) {
		SGalleryActivity activity = (SGalleryActivity) getActivity();
		if (activity == null) return;
		(mSibConfirm = view.findViewById(R.id.sib_confirm)).setOnClickListener(v -> {
			// -1 means no clip shape was requested
			if (activity.getClipShape() != SGalleryActivity.CLIP_NONE) {
				activity.startFragment(SGalleryClipFragment.class);
			} else {
				// Without clipping, the current item is selected before this screen closes.
				activity.selectCurItem();
				activity.finishCurFragment();
			}
		});
		(mSibCancel = view.findViewById(R.id.sib_cancel)).setOnClickListener(v -> {
			// Clearing the shared item and setting the position to -1 leaves no stale pick for the
			// list screen.
			mViewModel.setMediaInfo(null);
			activity.setCurPos(-1);
			activity.finishCurFragment();
		});
		mIvPhoto = view.findViewById(R.id.iv_img_preview);
		mIvPhoto.setOnClickListener(v -> {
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
		// The buttons start hidden when the view is built, and update() reveals them.
		mConfirmButtonHid = true;
		mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
		mSibCancel.hide(SSidePanelInterface.HideDirection.START);
	}

	private void update() {
		SGalleryActivity activity = (SGalleryActivity) getActivity();
		if (activity == null) return;
		Uri uri = null;
		if (mMediaInfo != null) {
			uri = mMediaInfo.uri;
		}
		log("uri: " + uri);
		// With a null uri Glide has no model to load, so the placeholder background is shown
		// instead.
		Glide.with(activity)
				.load(uri)
				.centerCrop()
				.placeholder(R.drawable.xml_gal_preview_bg)
				.into(mIvPhoto);
		// Every refresh brings the buttons back, whatever state the last tap left them in.
		mConfirmButtonHid = false;
		mSibConfirm.show();
		mSibCancel.show();
	}

	private static void log(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
