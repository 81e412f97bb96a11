/*
 * Copies, saves and inspects image files on Android. It accepts either absolute paths (strings
 * starting with the path separator) or content URI strings, which it resolves through MediaStore
 * by taking the last '/' segment as the image _ID. Failures come back as null, 0 or false, or as
 * one of the negative RES_ codes, with RES_OK as zero. The aspect-ratio helpers combine decoded
 * bounds or MediaStore WIDTH/HEIGHT with the rotation that getImageOrientation reads from EXIF.
 * Saving to the shared gallery uses a MediaStore insert on Q and later, and
 * MediaStore.Images.Media.insertImage otherwise.
 */
package com.velsadex.slib.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SFileManager {
    private static final String TAG = "SFileManager";
    private static final boolean DEBUG = false;

    /**
     * Result codes returned by the int-returning copy and save methods; every failure code is
     * negative, so a caller can test ret < 0.
     */
    public static final int RES_OK = 0;
    public static final int RES_IO_ERROR = -1;
    public static final int RES_ACCESS_DENIED = -2;
    public static final int RES_FILE_NOT_FOUND = -3;
    public static final int RES_FILE_ALREADY_EXISTS = -4;
    public static final int RES_FILE_OPERATION_FAILED = -5;
    public static final int RES_WRONG_FILE_PATH = -6;
    public static final int RES_MKDIR_FAILED = -7;

    private static final String PICTURES_DIR = "Pictures";

    /**
     * Copies srcPath into the app-specific external Pictures directory under a new name, "Img"
     * plus the current millisecond time. It returns the new absolute path, or null when the source
     * is missing, the directory can't be made, or the copy throws.
     */
    public static String copyPic(Context context, String srcPath) {
        if (srcPath == null || srcPath.isEmpty()) return null;
        
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) return null;

        File picDir = context.getExternalFilesDir(PICTURES_DIR);
        if (picDir == null) return null;
        if (!picDir.exists()) {
            if (!picDir.mkdirs()) return null;
        }

        File destFile = null;
        try {
            // Retries names while the candidate already exists; since the name comes from the
            // clock, a later try can get a new millisecond value, and once count passes 1000 the
            // method gives up with null.
            int count = 0;
            do {
                String fileName = "Img" + System.currentTimeMillis();
                // The candidate file sits in picDir and is not created until the copy opens it.
                destFile = new File(picDir, fileName);
                if (destFile == null) return null;
                if (!destFile.exists()) break;
                if (count > 1000) return null;
                count++;
            } while (true);

            FileInputStream in = new FileInputStream(srcFile);
            FileOutputStream out = new FileOutputStream(destFile);
            byte[] buf = new byte[2048];
            int len;
            // read returns -1 at end of stream, which ends the loop; a zero-length read just
            // writes nothing.
            while ((len = in.read(buf)) >= 0)
                out.write(buf, 0, len);
            in.close();
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }

        String picPath = destFile.getAbsolutePath();
        log("Path " + picPath);
        return picPath;
    }

    /**
     * Copies a file byte for byte to destPath, creating the parent directory first; returns
     * RES_WRONG_FILE_PATH for empty arguments or a missing source and RES_ACCESS_DENIED if mkdirs
     * fails.
     */
    public static int copyImage(String destPath, String srcPath) {
        if (destPath == null || destPath.isEmpty() || srcPath == null || srcPath.isEmpty())
            return RES_WRONG_FILE_PATH;

        File srcFile = new File(srcPath);
        if (!srcFile.exists()) return RES_WRONG_FILE_PATH;

        try {
            // The parent directory is everything before the last separator, e.g. "/sdcard/a/b.png"
            // gives "/sdcard/a"; with no separator lastIndexOf is -1, substring throws, and the
            // catch turns that into RES_IO_ERROR.
            int i = destPath.lastIndexOf(File.separatorChar);
            String path = destPath.substring(0, i);
            File dir = new File(path);
            if (!dir.exists()) {
                if (!dir.mkdirs()) return RES_ACCESS_DENIED;
            }

            File destFile = new File(destPath);
            FileInputStream in = new FileInputStream(srcFile);
            FileOutputStream out = new FileOutputStream(destFile);
            byte[] buffer = new byte[2048];
            int len;
            while ((len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
            out.close();
            in.close();
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return RES_IO_ERROR;
        }
        return RES_OK;
    }

    /**
     * Works like the path overload but reads from a content URI through the ContentResolver; the
     * input stream is opened before the destination folder is checked or created.
     */
    public static int copyImage(Context context, String destPath, Uri srcUri) {
        if (context == null || destPath == null || destPath.isEmpty() || srcUri == null)
            return RES_WRONG_FILE_PATH;

        try {
            ContentResolver resolver = context.getContentResolver();
            FileInputStream in = (FileInputStream) resolver.openInputStream(srcUri);

            int i = destPath.lastIndexOf(File.separatorChar);
            String path = destPath.substring(0, i);
            File dir = new File(path);
            if (!dir.exists()) {
                if (!dir.mkdirs()) return RES_ACCESS_DENIED;
            }

            File destFile = new File(destPath);
            FileOutputStream out = new FileOutputStream(destFile);
            byte[] buffer = new byte[2048];
            int len;
            while ((len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
            out.close();
            in.close();
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return RES_IO_ERROR;
        }
        return RES_OK;
    }

    /**
     * Writes bitmap to filePath. An existing file is deleted first only when overwrite is true;
     * otherwise the method returns RES_FILE_ALREADY_EXISTS. For a new file, the parent folder is
     * created as needed.
     */
    public static int saveImageFile(String filePath, Bitmap bitmap, int quality, boolean overwrite) {
        File file = new File(filePath);
        if (file.exists()) {
            if (overwrite) {
                try {
                    if (!file.delete()) return RES_FILE_OPERATION_FAILED;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return RES_ACCESS_DENIED;
                }
            } else {
                return RES_FILE_ALREADY_EXISTS;
            }
        } else {
            // A filePath with no separator yields "" here (lastIndexOf is -1, so substring(0, 0)),
            // which is rejected as RES_WRONG_FILE_PATH.
            String folderPath = getFolderPath(filePath);
            if (folderPath.isEmpty()) return RES_WRONG_FILE_PATH;

            File folder = new File(folderPath);
            if (!folder.exists()) {
                if (!folder.mkdirs()) return RES_MKDIR_FAILED;
            }
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            // quality <= 0 selects JPEG at quality 100; any positive quality selects PNG and
            // passes that value through.
            if (quality <= 0) bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            else bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return RES_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            return RES_IO_ERROR;
        }
        return RES_OK;
    }

    /**
     * Compresses the bitmap as PNG into the app's internal files directory via openFileOutput in
     * MODE_PRIVATE, replacing any existing file of that name.
     */
    public static int saveImageFile(Context context, String fileName, Bitmap bitmap, int quality) {
        int ret = RES_OK;
        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = RES_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            ret = RES_IO_ERROR;
        }
        return ret;
    }

    /**
     * Accepts only absolute paths (the first character must be the separator) and returns 0 for
     * anything else. With inJustDecodeBounds set, only the header is read, so no pixel memory is
     * allocated.
     */
    public static float getLocalBitmapAspectRatio(Context context, String filePath) {
        if (filePath == null || filePath.isEmpty() || filePath.indexOf(File.separatorChar) != 0)
            return 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        float imgWidth = options.outWidth;
        float imgHeight = options.outHeight;
        int orientation = getImageOrientation(context, filePath);

        // For 90 or 270 degrees the result is width / height; for 0 or 180 it is height / width.
        // E.g. an unrotated 4000x3000 file gives 3000/4000 = 0.75, and the same file at 90 gives
        // 1.333. A failed decode leaves outWidth/outHeight at -1, which the <= 0 checks turn into
        // 0.
        if (orientation > 0 && orientation != 180) {
            if (imgHeight <= 0) return 0;
            return imgWidth / imgHeight;
        } else {
            if (imgWidth <= 0) return 0;
            return imgHeight / imgWidth;
        }
    }

    /**
     * Uses getLocalBitmapAspectRatio for absolute paths; otherwise it queries MediaStore for the
     * WIDTH and HEIGHT of the image whose _ID is the last segment of imageUri, and returns 0 when
     * no row matches.
     */
    public static float getBitmapAspectRatio(Context context, String imageUri) {
        float ratio = 0;
        if (imageUri == null || imageUri.isEmpty()) return ratio;

        if (imageUri.indexOf(File.separatorChar) == 0) {
            return getLocalBitmapAspectRatio(context, imageUri);
        }

        String[] uriInfo = imageUri.split(File.separator);
        if (uriInfo.length <= 0) return ratio;

        String imageId = uriInfo[uriInfo.length - 1];
        String[] projection = {MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = {imageId};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int widthIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                int heightIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                int width = cursor.getInt(widthIndex);
                int height = cursor.getInt(heightIndex);

                // Reads the rotation from the image's EXIF data through the content URI, not from
                // MediaStore, then applies the same width/height swap rule as the local case.
                int orientation = SFileManager.getImageOrientation(context, imageUri);
                if (orientation > 0 && orientation != 180) {
                    if (height != 0) ratio = width / (float) height;
                } else {
                    if (width != 0) ratio = height / (float) width;
                }
            }
        } finally {
            // The finally block closes the cursor even if getColumnIndexOrThrow throws for a
            // missing column.
            if (cursor != null) cursor.close();
        }
        return ratio;
    }

    /**
     * Maps the EXIF orientation tag to degrees: 90, 180 or 270 for the three rotation tags and 0
     * for everything else. That includes missing tags, flipped variants, unreadable files and a
     * null context for URI input.
     */
    public static int getImageOrientation(Context context, String uri) {
        int orientation = 0;
        if (uri == null || uri.isEmpty()) return orientation;

        ExifInterface exif = null;
        try {
            // Absolute paths are read directly as files; any other string is parsed as a URI and
            // opened through the ContentResolver, which needs a context.
            if (uri.indexOf(File.separatorChar) == 0) {
                exif = new ExifInterface(uri);
            } else {
                if (context == null) return orientation;

                Uri imgUri = Uri.parse(uri);
                if (imgUri == null) return orientation;
                exif = new ExifInterface(context.getContentResolver().openInputStream(imgUri));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif == null) return orientation;

        int attr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        switch (attr) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
        }
        return orientation;
    }

    /**
     * Decodes filePath with an integer sample size so it comes close to width x height, then hands
     * it to getFitBitmap. It returns null for non-positive bounds or when decoding fails.
     */
    public static Bitmap loadBitmapFromFile(String filePath, int width, int height) {
        if (width <= 0 || height <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int scaleFactor = 1;
        // Integer division picks the sample size: 4000x3000 into 1000x1000 gives widthScale 4 and
        // heightScale 3, so inSampleSize 4. BitmapFactory may round inSampleSize down to a power
        // of two.
        if (imageWidth > width || imageHeight > height) {
            int widthScale = imageWidth / width;
            int heightScale = imageHeight / height;
            scaleFactor = widthScale > 1 || heightScale > 1 ? Math.max(widthScale, heightScale) : 1;
        }
        options.inSampleSize = scaleFactor;
        options.inJustDecodeBounds = false;
        // Needed because getFitBitmap wraps the decoded bitmap in a Canvas, which requires a
        // mutable bitmap.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) return null;

        return getFitBitmap(bitmap, width, height);
    }

    /**
     * Takes scale as the larger of the width and height overshoot ratios, or 1 when the bitmap
     * already fits; 2000x1000 against 1000x1000 gives scale 2. It applies that scale to a Canvas
     * over origin and returns the same origin object.
     */
    public static Bitmap getFitBitmap(Bitmap origin, float maxWidth, float maxHeight) {
        float imageWidth = origin.getWidth();
        float imageHeight = origin.getHeight();
        float scale = 1;
        if (imageWidth > maxWidth || imageHeight > maxHeight) {
            scale = Math.max(imageWidth / maxWidth, imageHeight / maxHeight);
        }
        Canvas canvas = new Canvas(origin);
        canvas.scale(scale, scale);
        canvas.save();
        return origin;
    }

    /**
     * Returns the path getExternalFilesDir gives for the Pictures/<fileName> subdirectory, or null
     * when an argument is empty or external storage is unavailable.
     */
    public static String getPrivateImagePath(Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) return null;
        File file = context.getExternalFilesDir(PICTURES_DIR + File.separatorChar + fileName);
        if (file == null) return null;
        String path = file.getPath();
        log("getPrivateImagePath path: " + path);
        return path;
    }

    /**
     * Builds "<external files>/Pictures/<fileName>" as a string, without touching the file; this
     * is the directory copyPic writes into.
     */
    public static String getLocalDirImagePath(Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) return null;
        File file = context.getExternalFilesDir(PICTURES_DIR);
        if (file == null) return null;
        return file.getPath() + File.separatorChar + fileName;
    }

    /**
     * Strips the directory and the last extension: "/a/b/photo.jpg" gives "photo" and
     * "archive.tar.gz" gives "archive.tar". A missing dot, or a dot right after the separator as
     * in "/a/.hidden", keeps the whole name. Null or empty input is returned unchanged.
     */
    public static String getFileName(String imgUri) {
        String name = imgUri;
        if (name != null && !name.isEmpty()) {
            int i0 = name.lastIndexOf(File.separatorChar);
            int i1 = name.lastIndexOf(".");
            if (i1 < 0 || i1 <= i0 + 1) i1 = name.length();
            return name.substring(i0 + 1, i1);
        }
        return name;
    }

    /**
     * Returns File.lastModified in milliseconds for absolute paths and 0 for anything else;
     * File.lastModified itself returns 0 for a missing file.
     */
    public static long getLocalFileLastModified(String uri) {
        long time = 0;
        if (uri == null || uri.isEmpty() || uri.indexOf(File.separatorChar) != 0) return time;

        try {
            File file = new File(uri);
            time = file.lastModified();
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return 0;
        }
        return time;
    }

    /**
     * For content URIs, returns the MediaStore DATE_MODIFIED column, which MediaStore keeps in
     * seconds since the epoch; 0 means no matching row.
     */
    public static long getFileLastModified(Context context, String uri) {
        long time = 0;
        if (uri == null || uri.isEmpty()) return time;
        if (uri.indexOf(File.separatorChar) == 0) return getLocalFileLastModified(uri);

        String[] uriInfo = uri.split(File.separator);
        if (uriInfo.length <= 0) return time;

        String imageId = uriInfo[uriInfo.length - 1];
        String[] projection = {MediaStore.Images.Media.DATE_MODIFIED};
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = {imageId};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                time = cursor.getLong(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return time;
    }

    /**
     * Absolute paths are checked with File.exists; any other string needs a context and is parsed
     * as a URI, then checked through MediaStore.
     */
    public static boolean imageExists(Context context, String uri) {
        if (uri == null || uri.isEmpty()) return false;

        if (uri.indexOf(File.separatorChar) == 0) {
            File file = new File(uri);
            return file.exists();
        }

        if (context == null) return false;

        Uri fileUri = Uri.parse(uri);
        return imageExists(context, fileUri);
    }

    /**
     * When SBuild.isQ() is true, checks existence through the RELATIVE_PATH/DISPLAY_NAME lookup;
     * otherwise it uses the legacy DATA column lookup.
     */
    public static boolean imageExists(Context context, Uri fileUri) {
        if (context == null || fileUri == null) return false;

        if (SBuild.isQ()) {
            return _imageExists(context, fileUri);
        } else {
            return _imageExistsLegacy(context, fileUri);
        }
    }

    /**
     * Counts the image as present when MediaStore has a row whose _ID is the URI's last segment.
     * The relative path and display name are joined only to make filePath non-empty and for
     * logging; no file is opened.
     */
    private static boolean _imageExists(Context context, Uri fileUri) {
        String filePath = "";

        String[] uriInfo = fileUri.toString().split(File.separator);
        if (uriInfo.length > 0) {
            String imageId = uriInfo[uriInfo.length - 1];

            String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH};
            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = {imageId};

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    int pIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);

                    String path, name;
                    path = cursor.getString(pIdx);
                    name = cursor.getString(nIdx);

                    StringBuilder builder;
                    // A missing relative path gives "/" plus the name; otherwise a separator is
                    // added only when the path lacks a trailing one, so "Pictures/" and "a.jpg"
                    // give "Pictures/a.jpg".
                    if (path == null || path.isEmpty()) {
                        builder = new StringBuilder(File.separator);
                    } else {
                        builder = new StringBuilder(path);
                        if (!path.endsWith(File.separator)) builder.append(File.separator);
                    }
                    builder.append(name);
                    filePath = builder.toString();
                    log("filePath: " + filePath);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        log("filePath: " + filePath);
        return !filePath.isEmpty();
    }

    /**
     * Reads the DATA column, which holds an absolute file path, and then checks that the file
     * exists on disk, so a MediaStore row whose file is gone yields false.
     */
    private static boolean _imageExistsLegacy(Context context, Uri fileUri) {
        String filePath = "";

        String[] uriInfo = fileUri.toString().split("/");
        if (uriInfo.length > 0) {
            String imageId = uriInfo[uriInfo.length - 1];
            String[] projection = {MediaStore.Images.Media.DATA};
            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = {imageId};

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    log("path: " + filePath);

                    log("filePath: " + filePath);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        log("filePath: " + filePath);

        boolean ret = false;
        if (filePath != null && !filePath.isEmpty()) {
            log("filePath: " + filePath);
            File file = new File(filePath);
            ret = file.exists();
        }
        return ret;
    }

    /**
     * Returns null without WRITE_EXTERNAL_STORAGE permission. On Q and later it inserts a JPEG row
     * named SHARE_IMG_ plus a timestamp suffix under Pictures, writes the bitmap at quality 70 and
     * clears IS_PENDING. Earlier releases go through _savePublicImage.
     */
    public static Uri savePublicImage(SActivityBase activity, Bitmap bitmap) {
        if (!SPermissions.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return null;

        Uri uri = null;
        if (SBuild.isQ()) {
            String imgFileName = "SHARE_IMG_" + SDateTime.getTimestampSuffix() + ".jpg";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imgFileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // IS_PENDING = 1 hides the entry from other apps while its bytes are written; the
            // update after the stream closes resets it to 0.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = activity.getContentResolver();
            if (resolver == null) return null;

            try {
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                uri = resolver.insert(contentUri, values);
                if (uri == null) return null;

                FileOutputStream fos = (FileOutputStream) resolver.openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();

                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } catch (FileNotFoundException e) {
                log("FileNotFoundException");
                e.printStackTrace();
                uri = null;
            } catch (IOException e) {
                log("IOException");
                e.printStackTrace();
                uri = null;
            }
        } else {
            uri = _savePublicImage(activity, bitmap);
        }

        return uri;
    }

    /**
     * insertImage returns the new item's URI as a string, or null on failure, which is passed back
     * as null.
     */
    private static Uri _savePublicImage(SActivityBase activity, Bitmap bitmap) {
        ContentResolver cr = activity.getContentResolver();
        String str = MediaStore.Images.Media.insertImage(cr, bitmap, null, null);
        if (str == null) return null;
        return Uri.parse(str);
    }

    /**
     * Returns the path up to and including the last separator, e.g. "/a/b/c.png" gives "/a/b/";
     * without a separator it returns "", the same as for null or empty input.
     */
    public static String getFolderPath(String filePath) {
        if (filePath == null || filePath.isEmpty()) return "";

        int i = filePath.lastIndexOf(File.separatorChar);
        return filePath.substring(0, i + 1);
    }

    /**
     * Logs only when DEBUG is true; while it is false, calls still build their message string but
     * print nothing.
     */
    private static void log(String str) {
        if (DEBUG) Log.d(TAG, str);
    }
}
