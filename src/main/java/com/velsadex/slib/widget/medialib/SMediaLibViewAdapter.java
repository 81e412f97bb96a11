/*
 * Supplies the grid cells of a media picker list: it inflates each cell, sizes it, loads its
 * thumbnail through Glide and handles taps and multi-selection. Selection is kept as a list of
 * adapter positions whose order gives the number shown on each selected cell, and the list is
 * capped at the selection maximum. setSelectedItems and selectItem fill the list from outside, the
 * per-cell selector toggles it, and getSelectedItems maps it back to media entries. The same class
 * also tells Glide's list preloader which neighbouring item to fetch early and how to request it.
 */
package com.velsadex.slib.widget.medialib;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SMediaLibViewAdapter extends RecyclerView.Adapter<SMediaLibViewAdapter.ViewHolder> implements ListPreloader.PreloadSizeProvider<SMediaInfo>, ListPreloader.PreloadModelProvider<SMediaInfo> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMediaLibViewAdapter";

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_PICTURE;
    }

    private static final int VIEW_TYPE_PICTURE = 1;
    private static final int CORNER_RADIUS_DP = 2;

    /**
     * Keeps the inflated cell root and its thumbnail view so binding does not repeat the image
     * lookup.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        private final View mItemView;
        private final ImageView imageView;

        ViewHolder(View view) {
            super(view);

            mItemView = view;

            imageView = mItemView.findViewById(R.id.item_iv_img);
        }

        View getItemView() {
            return mItemView;
        }
    }

    private final SActivityBase mOwner;
    private final int mMarginSize;
    private final int mSelMax;
    /**
     * Adapter positions of selected items in the order they were picked, so a position's index
     * here plus one is its displayed number.
     */
    private final List<Integer> mSelItemIndexList = new ArrayList<>();
    private boolean mVertical = true;
    private float mViewSize;

    private SMediaLibView.OnClickListener mOnClickListener = null;
    private SMediaLibView.OnLongClickListener mOnLongClickListener = null;
    private View.OnTouchListener mOnTouchListener = null;

    private final List<SMediaInfo> mMediaInfoList;

    SMediaLibViewAdapter(SActivityBase owner, List<SMediaInfo> mediaInfoList, int marginSize, int selMax) {
        mOwner = owner;
        mMediaInfoList = mediaInfoList;
        mMarginSize = marginSize;
        mSelMax = selMax;

        mSelItemIndexList.clear();

        setHasStableIds(true);
    }

    /**
     * Must be called before cells are created, because onCreateViewHolder reads these values only
     * when it inflates a cell.
     */
    void setupViewSize(boolean vertical, float viewSize) {
        mVertical = vertical;
        mViewSize = viewSize;
    }

    void setOnClickListener(SMediaLibView.OnClickListener l) {
        mOnClickListener = l;
    }

    void setOnLongClickListener(SMediaLibView.OnLongClickListener l) {
        mOnLongClickListener = l;
    }

    void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }

    /**
     * Skips any stored position that is no longer inside the media list, so the result can be
     * shorter than the selection.
     */
    List<SMediaInfo> getSelectedItems() {
        List<SMediaInfo> list = new ArrayList<>();
        for (int index : mSelItemIndexList) {
            if (index >= 0 && index < mMediaInfoList.size()) {
                list.add(mMediaInfoList.get(index));
            }
        }
        return list;
    }

    /**
     * Matches by Uri path, not the whole Uri, and replaces the old selection only when the list is
     * non-empty; a null or empty list leaves the selection as it was. Null Uris and null media
     * entries are skipped, a position is never added twice, and adding stops silently once mSelMax
     * positions are held.
     */
    void setSelectedItems(List<Uri> uriList) {
        if (uriList != null && uriList.size() > 0) {
            mSelItemIndexList.clear();
            for (Uri uri : uriList) {
                if (uri == null) continue;
                log("uri " + uri.toString());
                for (int i = 0; i < mMediaInfoList.size(); i++) {
                    SMediaInfo mediaInfo = mMediaInfoList.get(i);
                    if (mediaInfo == null) continue;
                    if (uri.getPath().equals(mediaInfo.uri.getPath())) {
                        if (mSelItemIndexList.indexOf(i) < 0) {
                            if (mSelItemIndexList.size() < mSelMax) {
                                mSelItemIndexList.add(i);
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a position only if it is not already selected and there is room; otherwise nothing
     * changes and no refresh is posted.
     */
    void selectItem(int index) {
        log("selectItem " + index);
        int selIndex = mSelItemIndexList.indexOf(index);
        log("index " + selIndex);
        if (selIndex < 0 && mSelItemIndexList.size() < mSelMax) {
            mSelItemIndexList.add(index);
            notifyDataSetChanged();
        }
    }

    // Create new view holders (invoked by the layout manager)
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mOwner).inflate(R.layout.slib_item_media_lib_recycle_view, parent, false);

        ViewHolder vh = new ViewHolder(view);

        // The image view's margins come from the constructor's margin size, which spaces the
        // thumbnails apart.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)vh.imageView.getLayoutParams();

        layoutParams.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
        vh.imageView.setLayoutParams(layoutParams);


        // Only the axis the list scrolls along is fixed; the size is rounded to the nearest pixel,
        // for example 120.6 gives (int) 121.1 = 121.
        if (mViewSize > 0.0f) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (mVertical) {
                params.height = (int)(mViewSize + 0.5f);
            } else {
                params.width = (int)(mViewSize + 0.5f);
            }
            view.setLayoutParams(params);
        }

        // Return the view holder, which holds the item view.
        return new ViewHolder(view);
    }

    // Replaces the content in the already-created view holder.
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // run the code if the position is within range
        if (position >= mMediaInfoList.size()) return;

        final View itemView = holder.getItemView();

        final SMediaInfo mediaInfo = mMediaInfoList.get(position);

            // The signature ties Glide's cache entry to the file's type, modification time and
            // orientation, so an edited or rotated file gets a new thumbnail instead of a stale
            // one.
            MediaStoreSignature signature = new MediaStoreSignature(mediaInfo.mimeType, mediaInfo.dateModified, mediaInfo.orientation);

            List<BitmapTransformation> bitmapTransformations = new ArrayList<>();
            bitmapTransformations.add(new CenterCrop());
            bitmapTransformations.add(new RoundedCorners(SScreen.dp2Px(CORNER_RADIUS_DP)));

            // 加载图像到不同大小的 ImageView 中，Glide 会进行必要的处理。
            Glide.with(mOwner)
                    .load(mediaInfo.uri)
                    .transform(new MultiTransformation<>(bitmapTransformations))
                    .signature(signature)
                    .into(holder.imageView);

        // The listeners read the list again with the bound position when they fire, and each
        // callback is skipped while its listener is null.
        itemView.setOnLongClickListener(v -> mOnLongClickListener != null && mOnLongClickListener.onLongClick(mMediaInfoList.get(position), false));
        itemView.setOnClickListener(v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(mMediaInfoList.get(position), position);
            }
        });
        View view = itemView.findViewById(R.id.item_lay_sel);
        int selIndex = mSelItemIndexList.indexOf(position);
        if (view != null) {
            // With a maximum of 3, while fewer than 3 items are picked every selector shows; once
            // 3 are picked only those 3 show, so no more can be added. A maximum of 1 or less
            // hides all selectors.
            if (mSelMax > 1 && (mSelItemIndexList.size() < mSelMax || selIndex >= 0)) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            // Adding an item refreshes the whole list only when it fills the last free slot, which
            // hides the other selectors. Removing always refreshes, because the numbers of later
            // picks shift down by one.
            view.setOnClickListener(v -> {
                int index = mSelItemIndexList.indexOf(position);
                if (index < 0 && mSelItemIndexList.size() < mSelMax) {
                    mSelItemIndexList.add(position);
                    if (mSelItemIndexList.size() >= mSelMax) {
                        notifyDataSetChanged();
                    }
                } else if (index >= 0) {
                    mSelItemIndexList.remove(index);
                    notifyDataSetChanged();
                }
                // Updates this cell's badge directly, since adding without filling the last slot
                // posts no refresh.
                TextView numView = view.findViewById(R.id.item_tv_num);
                setupNumTextView(numView, mSelItemIndexList.indexOf(position));
            });
        }
        TextView numView = itemView.findViewById(R.id.item_tv_num);
        if (numView != null) {
            setupNumTextView(numView, selIndex);
        }
        itemView.setOnTouchListener((v, event) -> mOnTouchListener != null && mOnTouchListener.onTouch(view, event));
    }

    /**
     * A negative index draws the small 15 dp empty badge; index 0 draws the 20 dp badge with the
     * number 1.
     */
    private void setupNumTextView(TextView view, int index) {
        if (view != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (index < 0) {
                params.width = SScreen.dp2Px(15);
                params.height = SScreen.dp2Px(15);
                view.setText("");
                view.setBackgroundResource(R.drawable.xml_media_lib_unsel_bg);
            } else {
                params.width = SScreen.dp2Px(20);
                params.height = SScreen.dp2Px(20);
                view.setText("" + (index + 1));
                view.setBackgroundResource(R.drawable.xml_media_lib_sel_bg);
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Stable ids come from each entry's raw id, which matches setHasStableIds in the constructor.
     */
    @Override
    public long getItemId(int position) {
        return mMediaInfoList.get(position).getRawId();
    }

    @Override
    public int getItemCount() {
        return mMediaInfoList.size();
    }

    /**
     * Asks the preloader for only the entry just before the given position; position 0 has none
     * and gets an empty list.
     */
    @NonNull
    @Override
    public List<SMediaInfo> getPreloadItems(int position) {
        if (position == 0) {
            return new ArrayList<>();
        }
        return Collections.singletonList(mMediaInfoList.get(position - 1));
    }

    /**
     * Uses the same signature as binding so preloaded images share the binding cache entries, but
     * applies only a center crop and no rounded corners.
     */
    @Nullable
    @Override
    public RequestBuilder<Drawable> getPreloadRequestBuilder(@NonNull SMediaInfo item) {
        MediaStoreSignature signature = new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation);

        return Glide.with(mOwner)
                .load(item.uri)
                .centerCrop()
                .signature(signature);
    }

    @Nullable
    @Override
    public int[] getPreloadSize(@NonNull SMediaInfo item, int adapterPosition, int perItemPosition) {
        return null;
    }

    private static void log(String s) {
    }

    static String getLastTakePhotoFileName() {
        return "";
    }
}
