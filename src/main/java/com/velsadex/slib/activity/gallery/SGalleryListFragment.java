/*
 * Shows the gallery's media grid under a title bar, with a folder list that slides down from above
 * the title to filter the grid. The view is built in onCreateView with a single "all pictures"
 * entry. Each resume starts the media loader, and its callback rebuilds the folder list.
 * mFolderShown holds the list's state: while the list is open, taps on the grid only close it.
 * Otherwise a tapped item is stored in the activity-scoped view model, fetched in onStart, and the
 * review fragment is started.
 */
package com.velsadex.slib.activity.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SGalleryListFragment extends Fragment {
	private static final String TAG = "SGalleryListFragment";
	private static final boolean DEBUG = false;

	/**
	 * Stays true until the first layout with a non-zero width has parked the folder list above the
	 * screen.
	 */
	private boolean mLayoutPending = true;
	/**
	 * Besides driving the slide, this decides whether a grid tap opens the review screen or only
	 * closes the list.
	 */
	private boolean mFolderShown = false;
	private SGalleryActivity.MediaInfoViewModel mViewModel;
	private List<SListViewItem> mFolderItemList;
	/**
	 * Only one slide runs at a time: a new slide or a pause cancels the current one first.
	 */
	private AnimatorSet mAnimatorSet;

	private STextView mStvTitle;
	private SListView mFolderList;
	private SMediaLibView mMediaLibView;

	/**
	 * Position of the selected folder in mFolderItemList, which also equals that item's index
	 * field. Items are numbered in list order, with the root at 0.
	 */
	private int mCurFolderIndex = 0;

	public SGalleryListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView");
		View view = inflater.inflate(R.layout.slib_fragment_gallery_list, container, false);
		setupViews(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentActivity activity = requireActivity();
		// The view model is scoped to the activity, so the review fragment sees the same instance.
		// The grid click handler needs this field, so onStart must have run before any tap.
		mViewModel = new ViewModelProvider(activity).get(SGalleryActivity.MediaInfoViewModel.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("onResume");
		SGalleryActivity activity = (SGalleryActivity) getActivity();
		if (activity != null) {
			// Reloads media on every resume, so files added while the gallery was in the
			// background appear.
			update(activity);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		if (mAnimatorSet != null) {
			mAnimatorSet.cancel();
			mAnimatorSet = null;
		}
	}

	private void setupViews(View view) {
		SGalleryActivity activity = (SGalleryActivity) getActivity();
		if (activity == null) return;
		// Set again on every view creation, so a recreated view is parked once more.
		mLayoutPending = true;
		RelativeLayout layMain = view.findViewById(R.id.slib_fragment_gallery_list);
		layMain.addOnLayoutChangeListener((View vv, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
			// Hide the folder list above the screen once the first layout is done
			if (mLayoutPending && vv.getWidth() > 0) {
				mLayoutPending = false;
				mFolderShown = false;
				mFolderList.setTranslationY(-mFolderList.getHeight());
			}
		});
		RelativeLayout layTitle = view.findViewById(R.id.lay_title);
		layTitle.setOnClickListener(v -> setFolderShown(false));
		// Raises the title bar in its parent's drawing order so it stays on top while the folder
		// list slides.
		layTitle.bringToFront();
		view.findViewById(R.id.sib_back).setOnClickListener(v -> activity.finish());
		View sibDone = view.findViewById(R.id.sib_done);
		sibDone.setOnClickListener(v -> activity.confirm());
		// With a single-pick limit the Done button is hidden, and a pick is completed from the
		// review screen.
		if (activity.getSelMax() > 1) {
			sibDone.setVisibility(View.VISIBLE);
		} else {
			sibDone.setVisibility(View.GONE);
		}
		mStvTitle = view.findViewById(R.id.stv_title);
		mStvTitle.setOnClickListener(v -> setFolderShown(!mFolderShown));
		mFolderList = view.findViewById(R.id.slv_folder);
		setupPhotoList(view, activity);
		setupFolderList();
		// Before layout the list height is 0, so the check translationY 0 > -0 fails and no slide
		// starts. The layout listener does the initial parking instead.
		setFolderShown(false);
	}

	private void update(SGalleryActivity activity) {
		log("update");
		load(activity);
	}

	private void setupPhotoList(View view, SGalleryActivity activity) {
		mMediaLibView = view.findViewById(R.id.smv_photo);
		activity.setMediaLibView(mMediaLibView);
		int gridNum = activity.getGridNum();
		String[] selectedArr = activity.getSelectedArr();
		int selMax = activity.getSelMax();
		mMediaLibView.setup(gridNum, selMax, true);
		List<Uri> uriList = new ArrayList<>();
		if (selectedArr != null) {
			for (String uriString : selectedArr) {
				Uri uri = Uri.parse(uriString);
				if (uri != null) {
					uriList.add(uri);
				}
			}
		}
		mMediaLibView.setSelectedItems(uriList);
		// Returns false so the grid still gets the touch for scrolling and clicks. Only ACTION_UP
		// closes the folder list.
		mMediaLibView.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setFolderShown(false);
			}
			return false;
		});
		mMediaLibView.setOnBlankClickListener(v -> setFolderShown(false));
		mMediaLibView.setOnClickListener((info, position) -> {
			if (mFolderShown) {
				setFolderShown(false);
			} else {
				if (info != null) {
					mViewModel.setMediaInfo(info);
					activity.setCurPos(position);
					activity.startFragment(SGalleryReviewFragment.class);
				}
			}
		});
	}

	private void setupFolderList() {
		mFolderItemList = new ArrayList<>();
		// Placeholder root entry with count 0 and no thumbnail, shown until the first load
		// replaces the list.
		mFolderItemList.add(new SGalleryFolderItem(0, "", getString(R.string.slib_aga_all_pic), 0, null));
		((SGalleryFolderItem) mFolderItemList.get(mCurFolderIndex)).selected = true;
		setupEventHandler();
		mFolderList.init(mFolderItemList, SGalleryFolderItem.getLayoutResMap());
		mFolderList.setOnBlankClickListener(v -> {
			if (mFolderShown) {
				setFolderShown(false);
			}
		});
	}

	/**
	 * Handlers are attached to the item objects, so this must run again whenever mFolderItemList
	 * is rebuilt. Picking the folder that is already selected only closes the list.
	 */
	private void setupEventHandler() {
		for (SListViewItem item : mFolderItemList) {
			((SGalleryFolderItem)item).setEventHandler(item1 -> {
				if (!item1.selected) {
					((SGalleryFolderItem)mFolderItemList.get(mCurFolderIndex)).selected = false;
					mFolderList.notifyDataChanged(mCurFolderIndex);
					item1.selected = true;
					// The assignment inside the call updates mCurFolderIndex before the redraw.
					// For example, moving from 0 to 3 redraws row 0 as deselected and row 3 as
					// selected.
					mFolderList.notifyDataChanged(mCurFolderIndex = item1.index);
					mStvTitle.setText(item1.name);
					mMediaLibView.refreshTo(item1.path);
				}
				if (mFolderShown) {
					setFolderShown(false);
				}
			});
		}
	}

	private void load(SGalleryActivity activity) {
		// The callback rebuilds the folder entries from the loader's result. If mediaFolderList is
		// null, the current list is left unchanged.
		mMediaLibView.initLoader(activity, "", 1,mediaLib -> {
			log("onLoadFinished");
			if (mediaLib.mediaFolderList != null) {
				log("onLoadFinished mediaFolderList " + mediaLib.mediaFolderList.size());
				mFolderItemList = new ArrayList<>();
				Uri rootUri = null;
				int rootNum = 0;
				mFolderItemList.add(new SGalleryFolderItem(0, "", getString(R.string.slib_aga_all_pic), 0, null));
				int index = 1;
				for (SMediaFolderInfo folder : mediaLib.mediaFolderList) {
					// Empty folders are skipped and take no index. For folder sizes 3, 0 and 5,
					// the result is root (count 8, first item's thumbnail), index 1 (3) and index
					// 2 (5).
					if (folder.mediaList.size() > 0) {
						if (rootUri == null) {
							rootUri = folder.mediaList.get(0).uri;
						}
						rootNum += folder.mediaList.size();
						mFolderItemList.add(new SGalleryFolderItem(index ++, folder.path, folder.getName(), folder.mediaList.size(), folder.mediaList.get(0).uri));
					}
				}
				// Every completed load resets the selection to the root entry.
				mCurFolderIndex = 0;
				SGalleryFolderItem root = (SGalleryFolderItem) mFolderItemList.get(mCurFolderIndex);
				root.selected = true;
				root.num = rootNum;
				root.uri = rootUri;
				setupEventHandler();
				mFolderList.setItemList(mFolderItemList);
			}
		});
		// Runs after the callback is registered and asks the grid for the listing with a null
		// folder path.
		mMediaLibView.refreshTo(null);
	}

	/**
	 * Opening the list disables grid scrolling and flips the title arrow. Closing only animates
	 * when the list is not already fully up: with a height of 400, a translation of -400 skips the
	 * slide, while 0 slides from 0 to -400.
	 */
	private void setFolderShown(boolean show) {
		mFolderShown = show;
		if (show) {
			mMediaLibView.setScrollEnabled(false);
			mStvTitle.setDrawables(0, R.drawable.img_pullup);
			folderAnim(-mFolderList.getHeight(),0);
		} else {
			mMediaLibView.setScrollEnabled(true);
			mStvTitle.setDrawables(0, R.drawable.img_pulldown);
			if (mFolderList.getTranslationY() > - mFolderList.getHeight()) {
				folderAnim(0, - mFolderList.getHeight());
			}
		}
	}

	/**
	 * Cancelling the previous set first stops two animators from driving translationY at once.
	 */
	private void folderAnim(float fromY, float toY) {
		if (mAnimatorSet != null) {
			mAnimatorSet.cancel();
			mAnimatorSet = null;
		}
		mAnimatorSet = new AnimatorSet();

		Collection<Animator> animCollection = new ArrayList<>();

		ObjectAnimator oa = new ObjectAnimator();
		oa.setTarget(mFolderList);
		oa.setPropertyName("translationY");
		oa.setFloatValues(fromY, toY);
		animCollection.add(oa);

		// A tension of 1.8 carries the list slightly past its target before it settles. The slide
		// takes 300 ms.
		mAnimatorSet.setInterpolator(new OvershootInterpolator(1.800f));
		mAnimatorSet.setDuration(300);

		mAnimatorSet.removeAllListeners();
		mAnimatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});
		mAnimatorSet.playTogether(animCollection);
		mAnimatorSet.start();
	}

	private static void log(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
