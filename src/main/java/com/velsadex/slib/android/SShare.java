/*
 * Starts the system share chooser for text, bitmaps, drawable resources or a rendered view. Images
 * go through SFileManager.savePublicImage(), and the chooser opens only when that returns a Uri.
 * The watermark and view methods first need the external-storage write permission. When it is
 * missing, hasPermission() starts a request and the call shares nothing, so the caller must call
 * again once it is granted.
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SEffects;
import com.velsadex.slib.utils.SFileManager;

public class SShare {
    private static final String TAG = "SShare";
    private static final boolean DEBUG = false;

    /**
     * Set only by the two-argument constructor; shareImageWithWaterMark() does nothing without it.
     */
    private SActivityBase mHost;
    private final Context mContext;

    public SShare(Context ctx) {
        mContext = ctx;
    }

    public SShare(Context ctx, SActivityBase host) {
        mContext = ctx;
        mHost = host;
    }

    public void share(String dialogTitle, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        mContext.startActivity(Intent.createChooser(intent, dialogTitle));
    }

    public static void shareImage(SActivityBase host, String dialogTitle, Bitmap image) {
        if (host == null) {
            return;
        }

        Uri imageUri = SFileManager.savePublicImage(host, image);

        if (imageUri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/*");
            host.startActivity(Intent.createChooser(intent, dialogTitle));
        }
    }

    public static void shareImage(SActivityBase host, String dialogTitle, int resId) {
        if (host == null) {
            return;
        }

        // Any exception while decoding or sharing is caught and passed to log(), which does
        // nothing, so a failure ends without a share.
        try {
            Bitmap image = BitmapFactory.decodeResource(host.getResources(), resId);
            shareImage(host, dialogTitle, image);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public void shareImageWithWaterMark(String dialogTitle, Bitmap image, int logoResId) {
        if (mHost == null || mContext == null) {
            return;
        }

        if (SPermissions.hasPermission(mHost, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Works on a mutable ARGB_8888 copy, so the watermark is drawn without changing the
            // caller's bitmap.
            image = image.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap logo = BitmapFactory.decodeResource(mContext.getResources(), logoResId,
                null);
            SEffects.printWaterMark(image, logo);
            shareImage(mHost, dialogTitle, image);
        }
    }

    public static void shareViewAsImage(SActivityBase host, String dialogTitle, View view) {
        if (host == null) {
            return;
        }

        if (SPermissions.hasPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Captures the view at its current laid-out width and height.
            Bitmap image = SCanvas.convertViewToBitmap(view, view.getWidth(), view.getHeight());
            shareImage(host, dialogTitle, image);
        }
    }

    private static void log(String str) {
    }
}
