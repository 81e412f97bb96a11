/*
 * Builds tinted icons from drawable resources. Each resource is rasterised once at its intrinsic
 * size and cached by id. The background is then drawn as is, and the foreground through a colour
 * filter that paints its pixels in one colour while keeping their alpha. Results go either into a
 * new bitmap sized to fit both or onto a caller's canvas. One Paint is shared by every draw on an
 * instance, with its colour filter switched for each bitmap.
 */
package com.velsadex.slib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

/**
 * Recolours drawables: the opaque pixels of a foreground drawable take one colour and are drawn
 * over an optional background drawable. Decoded drawables are kept per resource id.
 */
public class SPaintHelper {
    private final Context mContext;
    /**
     * Bitmaps stay cached for the life of the helper and are never recycled here. Failed loads are
     * not cached, so they are tried again on each call.
     */
    private final SparseArray<Bitmap> mBitmaps = new SparseArray<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public SPaintHelper(Context context) {
        mContext = context;
    }

    /**
     * A new bitmap, as large as the larger of the two drawables, with the background drawn first and
     * the foreground in color over it, both centred. A resource id of 0 means none; null when both
     * are 0 or cannot be loaded.
     */
    public Bitmap replaceColor(int fgResId, int color, int bgResId) {
        Bitmap fg = getBitmap(fgResId);
        Bitmap bg = getBitmap(bgResId);
        // For a 48x48 foreground and a 64x64 background the result is 64x64, and draw places the
        // foreground at (8, 8).
        int w = Math.max(fg == null ? 0 : fg.getWidth(), bg == null ? 0 : bg.getWidth());
        int h = Math.max(fg == null ? 0 : fg.getHeight(), bg == null ? 0 : bg.getHeight());
        if (w <= 0 || h <= 0)
            return null;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(out), fg, color, bg, w, h);
        return out;
    }

    /**
     * Same as replaceColor(int, int, int) but draws into canvas, centred on its size.
     */
    public void replaceColor(Canvas canvas, int fgResId, int color, int bgResId) {
        if (canvas == null)
            return;
        // Offsets come from the canvas size, so a canvas smaller than a bitmap gives negative
        // offsets and cuts off the bitmap's edges.
        draw(canvas, getBitmap(fgResId), color, getBitmap(bgResId), canvas.getWidth(), canvas.getHeight());
    }

    private void draw(Canvas canvas, Bitmap fg, int color, Bitmap bg, int w, int h) {
        if (bg != null) {
            // The filter is reset first because mPaint is shared and may still hold a filter from
            // another call.
            mPaint.setColorFilter(null);
            canvas.drawBitmap(bg, (w - bg.getWidth()) / 2f, (h - bg.getHeight()) / 2f, mPaint);
        }
        if (fg != null) {
            // SRC_IN keeps the foreground's alpha and replaces its colour, so transparent pixels
            // stay transparent and the background shows through them.
            mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(fg, (w - fg.getWidth()) / 2f, (h - fg.getHeight()) / 2f, mPaint);
            mPaint.setColorFilter(null);
        }
    }

    private Bitmap getBitmap(int resId) {
        if (resId == 0)
            return null;
        Bitmap bmp = mBitmaps.get(resId);
        if (bmp != null)
            return bmp;
        Drawable d;
        try {
            d = ContextCompat.getDrawable(mContext, resId);
        } catch (Exception e) {
            return null;
        }
        if (d == null)
            return null;
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as a plain colour, report -1 and give no bitmap.
        if (w <= 0 || h <= 0)
            return null;
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bmp));
        mBitmaps.put(resId, bmp);
        return bmp;
    }
}
