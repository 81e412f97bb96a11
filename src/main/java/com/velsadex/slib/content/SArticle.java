/*
 * Holds one article record as public fields and turns two of them into display output: the cover
 * path becomes an image loaded into an ImageView, and the update time becomes a short label
 * relative to today. The no-argument constructor sets strings to empty rather than null, so a
 * fresh record shows the placeholder cover and an empty timestamp. The copy constructor duplicates
 * a record field by field.
 */
package com.velsadex.slib.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class SArticle {
    // Corner radius in dp, converted to pixels when the cover is loaded.
    public static final int COVER_CORNER_RADIUS = 3;

    private static final boolean DEBUG = false;
    private static final String TAG = SArticle.class.getSimpleName();

    public int id;              //0
    public int grp_id;          //1
    public String name;         //2
    public String lang;         //3
    public int author_id;       //4
    public String cover;        //5
    public String url;          //6
    public String wx_url;       //7
    public int created_at;      //8
    public int updated_at;      //9

    public SArticle() {
        id = 0;
        grp_id = 0;
        name = "";
        lang = "";
        author_id = 0;
        cover = "";
        url = "";
        wx_url = "";
        created_at = 0;
        updated_at = 0;
    }

    // Copies each field of src, so src must not be null.
    public SArticle(SArticle src) {
        id = src.id;
        grp_id = src.grp_id;
        name = src.name;
        lang = src.lang;
        author_id = src.author_id;
        cover = src.cover;
        url = src.url;
        wx_url = src.wx_url;
        created_at = src.created_at;
        updated_at = src.updated_at;
    }

    public void showCover(Context context, ImageView imageView) {
        if (context == null) {
            return;
        }
        if (imageView == null) {
            return;
        }
        // An exception while building the request is logged and not rethrown.
        try {
            if (cover == null || cover.isEmpty()) {
                imageView.setImageResource(R.drawable.img_content_slightfun);
            } else {
                // The full URL is the resource prefix returned for this cover followed by the
                // cover path itself.
                String url = SAppInfo.getResUrl(context, cover) + cover;
                log("cover img: " + url);
                // Center-crop runs before rounding, so the corners are cut on the cropped image
                // that fills the view.
                List<Transformation<Bitmap>> transformations = new ArrayList<>();
                transformations.add(new CenterCrop());
                transformations.add(new RoundedCorners(SScreen.dp2Px(COVER_CORNER_RADIUS)));
                Glide.with(context)
                        .load(url)
                        .transform(new MultiTransformation<>(transformations))
                        .placeholder(R.drawable.img_content_slightfun)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public String getTimestamp(Context context) {
        int depoch;
        String formatStr;
        // A zero or negative timestamp produces an empty label.
        if (updated_at <= 0) {
            return "";
        }
        try {
            // The format depends on how the day value of updated_at compares with getDepoch(0).
            // Equal gives "HH:mm", one less gives the yesterday text plus "HH:mm", and any other
            // value, including later days, gives "MM-dd HH:mm".
            depoch = SDateTime.getDepoch(updated_at);
            int todayDepoch = SDateTime.getDepoch(0);
            if (depoch == todayDepoch) {
                formatStr = "HH:mm";
            } else if ((depoch + 1) == todayDepoch) {
                formatStr = context.getString(R.string.slib_yesterday) + " HH:mm";
            } else formatStr = "MM-dd HH:mm";
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getInstance();
            format.applyPattern(formatStr);
            // updated_at is in seconds and is widened to long before the multiply by 1000. In int,
            // the product would overflow for any value above about 2.1 million seconds.
            return format.format(((long) updated_at * 1000));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    private static void log(String msg) {
    }
}
