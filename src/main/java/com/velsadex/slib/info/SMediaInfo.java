/*
 * Describes one image, video or audio item by its content Uri, name, relative folder, MIME type,
 * timestamps and orientation. It is Parcelable, so it can be placed in Intents or Bundles. The raw
 * id is fixed at construction and carried through parcelling unchanged.
 */
package com.velsadex.slib.info;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SMediaInfo implements Parcelable {
    static final String TAG = "SMediaInfo";
    private static final boolean DEBUG = false;

    /**
     * Rebuilds instances through the Parcel constructor; the Parcelable contract requires this
     * exact static field name.
     */
    public static final Parcelable.Creator<SMediaInfo> CREATOR = new Creator<SMediaInfo>() {
        @Override
        public SMediaInfo createFromParcel(Parcel source) {
            return new SMediaInfo(source);
        }

        @Override
        public SMediaInfo[] newArray(int size) {
            return new SMediaInfo[size];
        }
    };

    public enum Type {
        IMAGE,
        VIDEO,
        AUDIO
    }

    /**
     * Set once by a constructor, including when restored from a Parcel, and exposed only through
     * getRawId.
     */
    private final long mRawId;
    public Type type;
    public Uri uri;
    public String name;
    public String relativePath;
    public String mimeType;
    public long dateModified;
    public int orientation;
    public long dateTaken;

    public SMediaInfo(long rawId) {
        mRawId = rawId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other misaligns every later read.
     */
    protected SMediaInfo(Parcel in) {
        mRawId = in.readLong();
        // The enum is sent as its name, so writeToParcel needs a non-null type, and valueOf throws
        // on a name it does not know.
        type = Type.valueOf(in.readString());
        uri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
        relativePath = in.readString();
        mimeType = in.readString();
        dateModified = in.readLong();
        orientation = in.readInt();
        dateTaken = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mRawId);
        dest.writeString(type.toString());
        // Written as a nested Parcelable and read back in the constructor with Uri's class loader.
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeString(relativePath);
        dest.writeString(mimeType);
        dest.writeLong(dateModified);
        dest.writeInt(orientation);
        dest.writeLong(dateTaken);
    }

    public long getRawId() {
        return mRawId;
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
