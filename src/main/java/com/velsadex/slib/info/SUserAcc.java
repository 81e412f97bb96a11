/*
 * Holds the signed-in account profile in memory and mirrors it to the SConfigsBase store. load()
 * copies the stored values into the fields and save() writes them back. clear() resets the fields
 * without touching the store, so save() is needed to persist the cleared state. Display helpers
 * prefer the si-prefixed values when type is non-empty and that value is set. Avatar URLs are
 * built with SAppInfo.getResUrl and loaded through Glide, and the birthday is an int produced by
 * SDateTime and formatted as yyyy-MM-dd.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.opensdk.SQqSdkBase;
import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SUserAcc {
    private static final String TAG = "SUserAcc";
    private static final boolean DEBUG = false;

    /**
     * showAvatarImage loads a remote avatar only while this is above 0; clear() sets it to 0.
     */
    public long id;
    public String token;
    public String type;
    public String siid;
    public String sitoken;
    public String siname;
    public int sigender;
    public String siavatar;
    public String uname;
    public String email;
    public String phone;
    /**
     * 1 and 2 select the male and female strings in getGender; any other value reads as not set.
     */
    public int gender;
    /**
     * Day value in SDateTime's form as set by setBirthday; 0 or below means unset.
     */
    public int birthday;
    public String signature;
    public String avatar;
    public String scode;
    /**
     * Not read or written by load(), save() or clear(), so it lives only in this instance.
     */
    public String params;

    public static SQqSdkBase qq = null;

    public void load() {
        id = SConfigsBase.getUserAccId();
        token = SConfigsBase.getUserAccToken();
        type = SConfigsBase.getUserAccSiType();
        siid = SConfigsBase.getUserAccSiId();
        sitoken = SConfigsBase.getUserAccSiToken();
        siname = SConfigsBase.getUserAccSiName();
        sigender = SConfigsBase.getUserAccSiGender();
        siavatar = SConfigsBase.getUserAccSiAvatar();
        uname = SConfigsBase.getUserAccUname();
        email = SConfigsBase.getUserAccEmail();
        phone = SConfigsBase.getUserAccPhone();
        gender = SConfigsBase.getUserAccGender();
        birthday = SConfigsBase.getUserAccBirthday();
        signature = SConfigsBase.getUserAccSignature();
        avatar = SConfigsBase.getUserAccAvatar();
        scode = SConfigsBase.getUserAccScode();
    }

    /**
     * Reads the stored id directly, so it reflects the last save(), not unsaved changes on any
     * instance.
     */
    public static long getId() {
        return SConfigsBase.getUserAccId();
    }

    public void save() {
        SConfigsBase.setUserAccId(id);
        SConfigsBase.setUserAccToken(token);
        SConfigsBase.setUserAccSiType(type);
        SConfigsBase.setUserAccSiId(siid);
        SConfigsBase.setUserAccSiToken(sitoken);
        SConfigsBase.setUserAccSiName(siname);
        SConfigsBase.setUserAccSiGender(sigender);
        SConfigsBase.setUserAccSiAvatar(siavatar);
        SConfigsBase.setUserAccUname(uname);
        SConfigsBase.setUserAccEmail(email);
        SConfigsBase.setUserAccPhone(phone);
        SConfigsBase.setUserAccGender(gender);
        SConfigsBase.setUserAccBirthday(birthday);
        SConfigsBase.setUserAccSignature(signature);
        SConfigsBase.setUserAccAvatar(avatar);
        SConfigsBase.setUserAccScode(scode);
    }

    /**
     * Resets fields in memory only; call save() afterwards to clear the stored account. Strings
     * become "" rather than null, which the isSi checks depend on.
     */
    public void clear() {
        id = 0;
        token = "";
        type = "";
        siid = "";
        sitoken = "";
        siname = "";
        sigender = 0;
        siavatar = "";
        uname = "";
        email = "";
        phone = "";
        gender = 0;
        birthday = 0;
        signature = "";
        avatar = "";
        scode = "";
    }

    /**
     * Requires type and siname to be non-null; true only when both are non-empty.
     */
    public boolean isSiUname() {
        return !type.isEmpty() && !siname.isEmpty();
    }

    public String getUname() {
        return isSiUname() ? siname : uname;
    }

    /**
     * Static, so setDefAvatar changes the placeholder and fallback image for every instance.
     */
    private static int sDefAvatar = R.drawable.img_login_head;

    public static void setDefAvatar(int defAvatar) {
        sDefAvatar = defAvatar;
    }

    public static int getDefAvatar() {
        return sDefAvatar;
    }

    public boolean isSiAvatar() {
        return !type.isEmpty() && !siavatar.isEmpty();
    }

    /**
     * Uses siavatar when isSiAvatar() holds, else avatar. Because getResUrl returns "" for values
     * starting with "http", absolute URLs come back unchanged and relative paths get the group's
     * host in front.
     */
    public String getAvatarUrl(Context context) {
        String uri = isSiAvatar() ? siavatar : avatar;
        if (uri == null || uri.isEmpty()) return "";

        return SAppInfo.getResUrl(context, uri) + uri;
    }

    public void showAvatarImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        String uri = isSiAvatar() ? siavatar : avatar;
        // A remote load needs a non-empty path and id > 0; otherwise the default drawable is set
        // at once.
        if (uri != null && !uri.isEmpty() && id > 0) {
            try {
                Context context = imageView.getContext();
                // Half the login_avatar_size dimension, so 96 px gives 48 and the corners meet in
                // a circle on a square view of that size.
                int radius = (int)(context.getResources().getDimension(R.dimen.login_avatar_size) / 2.f);
                List<BitmapTransformation> transformations = new ArrayList<>();
                // CenterCrop is listed before RoundedCorners so the corners are rounded on the
                // already cropped bitmap.
                transformations.add(new CenterCrop());
                transformations.add(new RoundedCorners(radius));
                RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(SAppInfo.getResUrl(context, uri) + uri).transform(new MultiTransformation<>(transformations)).placeholder(sDefAvatar);
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
            } catch (Exception e) {
                // Failures are only logged, which does nothing while DEBUG is false, and leave the
                // view as it was.
                log("Exception: " + e.getMessage());
            }
        } else {
            imageView.setImageResource(sDefAvatar);
        }
    }

    public boolean isSiGender() {
        // Needs a non-null type; a positive sigender counts as set, matching the 1 and 2 codes
        // getGender understands.
        return !type.isEmpty() && sigender > 0;
    }

    /**
     * Chooses sigender when isSiGender() holds, else gender; 0 or any value other than 1 and 2
     * gives the not-set string.
     */
    public String getGender(Context context) {
        if (context == null) {
            return "";
        }

        int sex = isSiGender() ? sigender : gender;
        if (sex == 1) {
            return context.getString(R.string.slib_male);
        } else if (sex == 2) {
            return context.getString(R.string.slib_female);
        } else {
            return context.getString(R.string.slib_not_set);
        }
    }

    public String getBirthday() {
        if (birthday <= 0) return "";

        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        sdf.applyPattern("yyyy-MM-dd");
        try {
            // getDayBeginEpoch's result is treated as seconds and scaled to milliseconds, and
            // formatting uses the default time zone.
            return sdf.format(SDateTime.getDayBeginEpoch(birthday) * 1000L);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * month is zero-based, as Calendar.set expects, so 0 means January.
     */
    public void setBirthday(int year, int month, int dayOfMonth) {
        try {
            // Calendar.getInstance carries the current time of day, which set() leaves in place,
            // so the seconds vary with the call time before SDateTime.getDepoch converts them.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, dayOfMonth);
            // Millisecond time is reduced to epoch seconds and narrowed to int, the type getDepoch
            // takes.
            int epoch = (int)(calendar.getTimeInMillis() / 1000);
            birthday = SDateTime.getDepoch(epoch);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
