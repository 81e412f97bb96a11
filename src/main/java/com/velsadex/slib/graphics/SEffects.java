/*
 * Stamps a logo onto a bitmap in its bottom right corner, with the logo scaled to the image's
 * width.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Effects drawn onto bitmaps.
 */
public class SEffects {

    /**
     * Draws logo into the bottom right corner of image, in place. image must be mutable. The logo
     * is scaled down to at most a quarter of the image's width and a margin of a thirtieth of the
     * width is kept. A null bitmap leaves image unchanged.
     */
    public static void printWaterMark(Bitmap image, Bitmap logo) {
        if (image == null || logo == null || !image.isMutable())
            return;
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int logoW = logo.getWidth();
        int logoH = logo.getHeight();
        if (imgW <= 0 || imgH <= 0 || logoW <= 0 || logoH <= 0)
            return;

        // Only shrinks. For a 1200x800 image and a 600x200 logo, scale is min(1, 300/600) = 0.5,
        // giving 300x100; margin is 40, so dst is (860, 660, 1160, 760). A logo 100 wide keeps
        // scale 1.
        float scale = Math.min(1f, (imgW / 4f) / logoW);
        float w = logoW * scale;
        float h = logoH * scale;
        float margin = imgW / 30f;
        RectF dst = new RectF(imgW - margin - w, imgH - margin - h, imgW - margin, imgH - margin);

        Canvas canvas = new Canvas(image);
        // A null source rect draws the whole logo, stretched into dst with filtering.
        canvas.drawBitmap(logo, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }
}
