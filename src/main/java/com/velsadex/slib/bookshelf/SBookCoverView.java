/*
 * Fragment for a book cover. A subclass gives the layout id and hooks that return the clickable
 * view, the title, the background image and the mask. On view creation it picks a random
 * translucent mask color and paints the mask with it. A click starts the book content activity,
 * passing the color and title as extras, with a scene transition that shares the title, background
 * image and mask; the request code is 10201.
 */
package com.velsadex.slib.bookshelf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SProbability;

import java.util.ArrayList;
import java.util.List;

public class SBookCoverView extends Fragment {
    private static final String TAG = "SBookCoverView";
    private static final boolean DEBUG = false;

    private static void log(String msg) {}

    private static final int[] MASK_COLORS = {
            R.color.slib_colorTransOrange,
            R.color.slib_colorTransGreen,
            R.color.slib_colorTransBlue,
            R.color.slib_colorTransRed,
            R.color.slib_colorTransPurple,
    };

    /**
     * Gives each mask color weight 1 in the SProbability used by elect.
     */
    protected SBookCoverView(int layoutId) {
        mLayoutId = layoutId;

        List<Integer> weights = new ArrayList<>();
        for (int i = 0; i < MASK_COLORS.length; i++)
            weights.add(1);
        mMaskProb = new SProbability(weights);
    }

    private int mLayoutId;
    private SProbability mMaskProb;
    private int mMaskColor;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        final View rootView = inflater.inflate(mLayoutId, container, false);

        // Subclasses must override setupViews to return the view that takes clicks, because the
        // base returns null and setOnClickListener is called on the result.
        View clickView = setupViews(rootView);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, getBookContActivityClass());
                setupExtra(rootView, intent);
                ArrayList<Pair> sharedElements = new ArrayList<>();
                ActivityOptions options = setupTransitionOption(activity, rootView, sharedElements);
                activity.startActivityForResult(intent,
                        10201,
                        options.toBundle());
            }
        });

        // A new color is drawn each time the view is created. mMaskColor keeps it so setupExtra
        // sends the same color the mask shows.
        int maskIndex = mMaskProb.elect();
        mMaskColor = ContextCompat.getColor(rootView.getContext(), MASK_COLORS[maskIndex]);
        View mask = getBgMaskView(rootView);
        if (mask != null)
            mask.setBackgroundColor(mMaskColor);

        return rootView;
    }

    protected View setupViews(final View rootView) {
        return null;
    }

    protected void setupExtra(View rootView, Intent intent) {
        intent.putExtra(SBookContActivityBase.EXTRA_MASK_COLOR, mMaskColor);
        View titleView = getTitleView(rootView);
        // The title view is cast to TextView, so it must be one. With no title view the extra is
        // an empty string.
        String titleText = titleView != null ? ((TextView) titleView).getText().toString() : "";
        intent.putExtra(SBookContActivityBase.EXTRA_TITLE_TEXT, titleText);
    }

    protected ActivityOptions setupTransitionOption(Activity activity, View rootView,
                                                    ArrayList<Pair> sharedElements) {
        // index grows only when a pair is added, so pairs stay in order without gaps. All three
        // views must be non-null: with no background image the list holds two pairs and get(2)
        // throws IndexOutOfBoundsException.
        int index = 0;
        View titleView = getTitleView(rootView);
        if (titleView != null) {
            sharedElements.add(index++, Pair.create(titleView, getString(R.string.s_transition_title)));
        }
        View bgImage = getBgImageView(rootView);
        if (bgImage != null) {
            sharedElements.add(index++, Pair.create(bgImage, getString(R.string.s_transition_bg_img)));
        }
        View bgMask = getBgMaskView(rootView);
        if (bgMask != null) {
            sharedElements.add(index, Pair.create(bgMask, getString(R.string.s_transition_bg_mask)));
        }

        // Each pair maps a view to a transition-name string. The content activity's views need the
        // same names for the shared-element transition to match them.
        return ActivityOptions.makeSceneTransitionAnimation(activity,
                sharedElements.get(0), sharedElements.get(1), sharedElements.get(2));
    }

    protected View getTitleView(final View rootView) {
        return null;
    }

    protected View getBgImageView(final View rootView) {
        return null;
    }

    protected View getBgMaskView(final View rootView) {
        return null;
    }

    protected Class<?> getBookContActivityClass() {
        return SBookContActivityBase.class;
    }

}
