/*
 * Holds one day's display card: background and clip image paths, motto text, colour strings, font
 * size and like count. Instances round-trip through JSON with Gson. The show methods push these
 * values into views, falling back to static default resource ids when an image path is empty.
 * Colours are kept as strings in either #rrggbb or (R,G,B,A) form and turned into ARGB ints by
 * getColor. Whether the motto, mask and like info appear depends on a global today-mode flag in
 * SConfigsBase.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;

public class SToday {
    private static final String TAG = "SToday";
    private static final boolean DEBUG = false;

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    /**
     * Default resources set through setDefResId and shared by all instances; they stay zero until
     * it is called.
     */
    private static int sDefMottoResId = 0;
    private static int sDefBgResId = 0;
    private static int sDefClipResId = 0;

    public static void setDefResId(int bgResId, int clipResId, int mottoResId) {
        sDefBgResId = bgResId;
        sDefClipResId = clipResId;
        sDefMottoResId = mottoResId;
    }

    public int id = 0;
    /**
     * An epoch time within the card's day; getDateString formats the start of that day.
     */
    public int depoch = 0;
    public String uriBg;
    public String uriClip;
    public String motto;
    public String bgColor;
    public String fontColor;
    public String maskColor;
    public int fontSizeDp = 0;
    public int likeNum = 0;
    public boolean liked = false;
    public int createdAt = 0;
    public int updatedAt = 0;

    /**
     * Fills defaults for a new card and stamps createdAt with the current epoch. With a null
     * context the colour strings stay null, so getColor later yields 0, fully transparent.
     */
    public SToday(Context context) {
        uriBg = "";
        uriClip = "";
        if (context != null) {
            if (sDefMottoResId != 0) motto = context.getString(sDefMottoResId);
            // Stored in the "(R,G,B,A)" form that getColor reads, which keeps the mask's alpha.
            bgColor = colorString(ContextCompat.getColor(context, R.color.colorTodayBg));
            fontColor = colorString(ContextCompat.getColor(context, R.color.colorTodayFont));
            maskColor = colorString(ContextCompat.getColor(context, R.color.colorTodayMask));
        }
        if (motto == null) motto = "";
        fontSizeDp = 14;
        likeNum = 0;
        liked = false;
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * Copies every field; a null source leaves each field at its declared default, with the string
     * fields null.
     */
    public SToday(SToday today) {
        if (today == null) return;
        id = today.id;
        depoch = today.depoch;
        uriBg = today.uriBg;
        uriClip = today.uriClip;
        motto = today.motto;
        bgColor = today.bgColor;
        fontColor = today.fontColor;
        fontSizeDp = today.fontSizeDp;
        maskColor = today.maskColor;
        likeNum = today.likeNum;
        liked = today.liked;
        createdAt = today.createdAt;
        updatedAt = today.updatedAt;
    }

    /**
     * Returns a new instance parsed from JSON; this instance's fields are neither read nor
     * changed.
     */
    public SToday decode(String str) {
        Gson gson = new Gson();
        return gson.fromJson(str, SToday.class);
    }

    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getDateString() {
        return SRecord.getTimeString(SDateTime.getDayBeginEpoch(depoch), "yyyy-MM-dd");
    }

    public void showBg(@Nullable ImageView imageView) {
        if (imageView == null) return;
        if (uriBg == null || uriBg.isEmpty()) {
            imageView.setImageResource(sDefBgResId);
        } else {
            try {
                // The file's modification time serves as the Glide cache signature, so replacing
                // the file at the same path shows the new image instead of a cached one. Load
                // errors are only logged.
                ObjectKey signatureKey = new ObjectKey(SFileManager.getFileLastModified(imageView.getContext(), uriBg));
                Glide.with(imageView.getContext())
                        .load(uriBg)
                        .centerCrop()
                        .signature(signatureKey)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    public void showClip(@Nullable ImageView imageView) {
        if (imageView == null) return;
        if (uriClip == null || uriClip.isEmpty()) {
            imageView.setImageResource(sDefClipResId);
        } else {
            try {
                ObjectKey signatureKey = new ObjectKey(SFileManager.getFileLastModified(imageView.getContext(), uriClip));
                Glide.with(imageView.getContext())
                        .load(uriClip)
                        .centerCrop()
                        .signature(signatureKey)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    public void showMotto(@Nullable TextView textView) {
        if (textView == null) return;
        textView.setTextColor(getColor(fontColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
        // Outside today mode the motto is hidden by clearing the text and using a transparent
        // background.
        if (inTodayMode()) {
            textView.setBackgroundColor(getColor(maskColor));
            textView.setText(motto);
        } else {
            textView.setBackgroundColor(0);
            textView.setText("");
        }
    }

    public void showToolBar(@Nullable View view) {
        if (view == null) return;
        if (inTodayMode()) {
            view.setBackgroundColor(getColor(maskColor));
        } else {
            view.setBackgroundColor(0);
        }
    }

    public void showLikeInfo(@Nullable ImageView likeBtn, @Nullable TextView likeNumV) {
        if (likeBtn != null) {
            likeBtn.setImageResource(inTodayMode() ? (liked ? R.drawable.img_today_like_h : R.drawable.img_today_like_d) : 0);
            likeBtn.setVisibility(View.GONE);
        }
        if (likeNumV != null) {
            likeNumV.setTextColor(getColor(fontColor));
            // The count is shown only once it reaches 100.
            likeNumV.setText((inTodayMode() && likeNum >= 100) ? ""+likeNum : "");
            likeNumV.setVisibility(View.GONE);
        }
    }

    public void setInTodayMode(boolean inTodayMode) {
        SConfigsBase.setInTodayMode(inTodayMode);
    }

    public boolean inTodayMode() {
        return SConfigsBase.isInTodayMode();
    }

    /**
     * True only when both saved paths are non-empty and both files exist.
     */
    public boolean myBgAvailable() {
        String uri = SConfigsBase.getTodayMyBgUri();
        String clip = SConfigsBase.getTodayMyBgClip();
        if (!(uri == null || uri.isEmpty())
                && !(clip == null || clip.isEmpty())) {
            File file1 = new File(uri);
            File file2 = new File(clip);
            return (file1.exists() && file2.exists());
        }
        return false;
    }

    //clr can be a hex of #rrggbb, or string like: (0,0,0,0) - (R, G, B, A)
    public static int getColor(String clr) {
        int a = 0, r = 0, g = 0, b = 0;
        if (clr != null) {
            try {
                // E.g. #ff8000 gives a=255, r=255, g=128, b=0, so 0xFFFF8000; any characters after
                // the seventh are ignored.
                if (clr.startsWith("#") && clr.length() >= 7) {
                    a = 255;
                    r = Integer.parseInt(clr.substring(1, 3), 16) & 0xff;
                    g = Integer.parseInt(clr.substring(3, 5), 16) & 0xff;
                    b = Integer.parseInt(clr.substring(5, 7), 16) & 0xff;
                } else if (clr.startsWith("(") && clr.endsWith(")")) {
                    String[] sArr = clr.substring(1, clr.length() - 1).split(",");
                    if (sArr.length == 4) {
                        // Alpha is a fraction from 0 to 1, scaled to 0 to 255 with rounding, e.g.
                        // 0.5 gives 128; the colour parts must be whole numbers.
                        a = ((int) (Float.parseFloat(sArr[3]) * 255 + 0.5f)) & 0xff;
                        r = Integer.parseInt(sArr[0]) & 0xff;
                        g = Integer.parseInt(sArr[1]) & 0xff;
                        b = Integer.parseInt(sArr[2]) & 0xff;
                    }
                }
            } catch (Exception e) {
                // On a parse error the components already assigned are kept, so a malformed
                // #-string can return opaque black.
                log("Exception: " + e.getMessage());
            }
        }
        return ((a << 24) + (r << 16) + (g << 8) + b);
    }

    private static String colorString(int color) {
        // Produces the bracketed form that getColor reads, e.g. opaque red becomes (255,0,0,1.0).
        return "(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + "," + Color.alpha(color) / 255f + ")";
    }

    public static String getSuffix() {
        return "s";
    }
}
