/*
 * Base for stored records carrying an id, owner id, flag and creation and update times in epoch
 * seconds, with subclasses supplying JSON encode and decode. Static helpers format epoch-second
 * values with SimpleDateFormat, mostly after passing them through SDateTime.getDayBeginEpoch, and
 * load images into ImageViews with Glide. A process-wide flag set through setHasStoragePermission
 * decides whether string-uri images are loaded or replaced by a permission placeholder.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class SRecord {
    private static final String TAG = "SRecord";
    private static final boolean DEBUG = false;
    /**
     * Starts true, so string-uri images load until a caller sets it to false.
     */
    private static boolean sHasStoragePermission = true;

    public int     id;
    public long    usrId;
    public String  flag;
    public int     createdAt;
    public int     updatedAt;

    /**
     * A new record has id 0, the current account as owner, a single-space flag, createdAt set to
     * now in seconds and updatedAt 0.
     */
    public SRecord() {
        id = 0;
        usrId = SUserAcc.getId();
        flag = " ";
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * A null argument leaves every field at its Java default, so flag is null rather than the
     * single space a new record gets.
     */
    public SRecord(SRecord record) {
        if(record != null) {
            id = record.id;
            usrId = record.usrId;
            flag = record.flag;
            createdAt = record.createdAt;
            updatedAt = record.updatedAt;
        }
    }

    /**
     * Does nothing for null; flag ends up referring to the same String as the source.
     */
    public void copy(SRecord record) {
        if(record != null) {
            id = record.id;
            usrId = record.usrId;
            flag = record.flag;
            createdAt = record.createdAt;
            updatedAt = record.updatedAt;
        }
    }

    public abstract SRecord decode(String jsonStr);

    public abstract String encode();

    /**
     * Keeps the time of day of epoch and replaces its date with iYear, iMonth and iDay; the month
     * is zero-based as Calendar.set expects, so 0 is January. Returns 0 if anything throws, and
     * the result is truncated to whole seconds.
     */
    public static int getEpoch(int epoch, int iYear, int iMonth, int iDay) {
        // Multiplying by 1000L keeps the product in long range; 2,000,000,000 times 1000 would
        // overflow an int.
        long iEpochMs = epoch * 1000L;
        long iEpoch = 0;
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(iEpochMs));
            c.set(iYear, iMonth, iDay);
            iEpoch = c.getTimeInMillis() / 1000;
        }
        catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return (int)iEpoch;
    }

    public static String getTodayString() {
        return getTimeString(SDateTime.getEpochTime(), "yyyy-MM-dd");
    }

    public static String getDepochString(int depoch) {
        return getDepochString(depoch, false);
    }

    public static String getShortDepochString(int depoch) {
        return getShortDepochString(null, depoch);
    }

    /**
     * Without a context the pattern "M-d" is used instead of the localised resource.
     */
    public static String getShortDepochString(Context context, int depoch) {
        String format = (context != null) ? context.getString(R.string.slib_mmmd_format) : "M-d";
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    /**
     * With isWeekDay the weekday name is appended after a space, e.g. pattern "yyyy-MM-dd E".
     */
    public static String getDepochString(Context context, int depoch, boolean isWeekDay) {
        String format = (context != null) ? context.getString(R.string.slib_yyyymmmd_format) : "yyyy-MM-dd";
        if(isWeekDay) format += " E";
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    public static String getDepochString(int depoch, boolean isWeekDay) {
        String format = "yyyy-MM-dd";
        if(isWeekDay) format += " E";
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    public static String getMonthString(Context context, int depoch) {
        return getMonthString(context, depoch, false);
    }

    /**
     * en selects the "MMM" pattern, but getTimeString still formats with the default locale.
     */
    public static String getMonthString(Context context, int depoch, boolean en) {
        String format;
        if(en) format = "MMM";
        else format = (context != null) ? context.getString(R.string.slib_yyyymmm_format) : "yyyy-MM";
        return getTimeString(SDateTime.getDayBeginEpoch(depoch), format);
    }

    /**
     * A non-positive epoch or a null or empty format returns an empty string, and an exception
     * while formatting is logged and also yields an empty string.
     */
    public static String getTimeString(int epoch, String format) {
        if(epoch <= 0 || format == null || format.isEmpty()) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        long ms = epoch * 1000L;
        try {
            return sdf.format(new Date(ms));
        }
        catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Same as getTimeString except that Locale.US fixes month and weekday names to English
     * whatever the device language.
     */
    public static String getEnTimeString(int epoch, String format) {
        if(epoch <= 0 || format == null || format.isEmpty()) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        long ms = epoch * 1000L;
        try {
            return sdf.format(new Date(ms));
        }
        catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    public static int parseColor(String color) {
        return 0;
    }

    public static String getColorString(int color) {
        return "";
    }

    /**
     * A null view or a zero resource id does nothing; roundRadius is in dp and converted to
     * pixels.
     */
    public static void showImage(ImageView imageView, int id, int roundRadius) {
        if(imageView != null && id != 0) {
            RequestOptions opt = new RequestOptions();
            if (roundRadius > 0) {
                List<BitmapTransformation> ll = new ArrayList<>();
                // Cropping comes before rounding so the corners are cut from the final cropped
                // bitmap.
                ll.add(new CenterCrop());
                ll.add(new RoundedCorners(SScreen.dp2Px(roundRadius)));
                opt = opt.transform(new MultiTransformation<>(ll));
            }
            Glide.with(imageView.getContext()).load(id).apply(opt).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
        }
    }

    public static void showImage(ImageView imageView, String imageUri) {
        showImage(imageView, imageUri, 0, 0);
    }

    /**
     * bgResId is used as a background resource id, with 0 for the default colour. Without storage
     * permission a permission placeholder is shown instead of loading.
     */
    public static void showImage(ImageView imageView, String imageUri, int roundRadius, int bgResId) {
        if(imageView != null && imageUri != null && !imageUri.isEmpty()) {
            if(sHasStoragePermission) {
                log("uri: " + imageUri);
                // Existence is checked before loading; a missing image gets the lost-picture icon
                // centred on the chosen background.
                boolean exists = SFileManager.imageExists(imageView.getContext(), imageUri);
                log("exists: " + exists);
                if (!exists) {
                    if (bgResId == 0)
                        imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.colorPicLostBg));
                    else
                        imageView.setBackgroundResource(bgResId);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.drawable.img_pic_lost);
                } else {
                    RequestOptions opt = new RequestOptions();
                    if (roundRadius > 0) {
                        List<BitmapTransformation> ll = new ArrayList<>();
                        ll.add(new CenterCrop());
                        ll.add(new RoundedCorners(SScreen.dp2Px(roundRadius)));
                        opt = opt.transform(new MultiTransformation<>(ll));
                    }
                    /*
                     * touch Time to let Glide know data might have change for caching
                     */
                    long lastModifiedTime = SFileManager.getFileLastModified(imageView.getContext(), imageUri);
                    log("lastModified: " + lastModifiedTime);
                    // While the modification time stays the same Glide reuses its cached result; a
                    // new time gives a new cache key and a fresh load.
                    opt = opt.signature(new ObjectKey(lastModifiedTime));

                    try {
                        Glide.with(imageView.getContext()).load(imageUri).apply(opt)
                                .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
                    } catch (Exception e) {
                        log("Glide Exception: " + e.getMessage());
                    }
                }
            }
            else {
                if (bgResId == 0)
                    imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.colorPicPermissionBg));
                else
                    imageView.setBackgroundResource(bgResId);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.img_pic_permission);
            }
        }
    }

    public static void showImage(ImageView imageView, Uri imageUri, int defaultRes) {
        showImage(imageView, imageUri, 0, 0, defaultRes);
    }

    /**
     * Unlike the String overload, this one ignores the storage permission flag and does not check
     * that the image exists; only a null Uri shows the lost-picture icon. A non-zero defaultRes is
     * shown by Glide while the load runs.
     */
    public static void showImage(ImageView imageView, Uri imageUri, int roundRadius, int bgResId, int defaultRes) {
        if(imageView == null) return;
        if(imageUri == null) {
            if (bgResId == 0)
                imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.colorPicLostBg));
            else
                imageView.setBackgroundResource(bgResId);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.img_pic_lost);
        } else {
            RequestOptions opt = new RequestOptions();
            if (roundRadius > 0) {
                List<BitmapTransformation> ll = new ArrayList<>();
                ll.add(new CenterCrop());
                ll.add(new RoundedCorners(SScreen.dp2Px(roundRadius)));
                opt = opt.transform(new MultiTransformation<>(ll));
            }
            if(defaultRes != 0) opt = opt.placeholder(defaultRes);
            try {
                Glide.with(imageView.getContext()).load(imageUri).apply(opt)
                        .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Affects every later call to the String-uri showImage across the process.
     */
    public static void setHasStoragePermission(boolean flag) {
        sHasStoragePermission = flag;
    }

    public static boolean hasStoragePermission() {
        return sHasStoragePermission;
    }

    private static void log(String s) {
        if(DEBUG) Log.i(TAG, s);
    }
}
