/*
 * Loads the device's images, videos or both from MediaStore on a background thread and packs them
 * into an SMediaLibrary holding a flat list and a per-folder grouping. loadInBackground reads the
 * load-type bits, runs one query per chosen type and groups the combined list with makeFolderList.
 * The result is cached in mMediaLibrary: onStartLoading hands the cache out at once and reloads
 * only when the content changed or nothing is cached yet. A single content observer on the image
 * and video collections triggers reloads from the first start until reset or abandon.
 */
package com.velsadex.slib.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SMediaLibraryLoader extends AsyncTaskLoader<SMediaLibrary> {
    private static final String TAG = "SMediaLibraryLoader";
    private static final boolean DEBUG = false;

    /**
     * Load types are bit flags: 1 for images, 2 for videos and 3 for both. LOAD_MASK keeps just
     * those two bits.
     */
    public static final int LOAD_IMAGES_ONLY = 1;
    public static final int LOAD_VIDEOS_ONLY = 2;
    public static final int LOAD_IMAGES_AND_VIDEOS = 3;
    private static final int LOAD_MASK = 3;
    private static final int LOAD_IMAGES = 1;
    private static final int LOAD_VIDEOS = 2;

    /**
     * The context exactly as passed in, used for the SMediaFolderInfo calls. Queries go through
     * getContext() instead.
     */
    private final Context mContext;
    private SMediaLibrary mMediaLibrary;
    private int mLoadType;

    /**
     * Guards against registering the observer twice, since onStartLoading runs on every start.
     */
    private boolean mObserverRegistered = false;
    private final Loader<SMediaLibrary>.ForceLoadContentObserver mForceLoadContentObserver = new Loader.ForceLoadContentObserver();

    public SMediaLibraryLoader(@NonNull Context context, int loadType) {
        super(context);
        mContext = context;
        mLoadType = loadType;
    }

    @Override
    public void deliverResult(@Nullable SMediaLibrary data) {
        // Results arriving after a reset are dropped. Otherwise they are cached but passed to the
        // client only while started, so a stopped loader keeps the data for its next start.
        if(isReset()) return;
        mMediaLibrary = data;
        if(isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // Cached data is delivered right away. A fresh load runs only when the observer flagged a
        // change or nothing is cached.
        if(mMediaLibrary != null) deliverResult(mMediaLibrary);
        if(takeContentChanged() || (mMediaLibrary == null)) forceLoad();
        registerContentObserver();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The running load is cancelled before the cache is cleared. Any late result is then
        // dropped by the isReset check in deliverResult.
        onStopLoading();
        mMediaLibrary = null;
        unregisterContentObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterContentObserver();
    }

    @Nullable
    @Override
    public SMediaLibrary loadInBackground() {
        // A type with neither bit set falls back to both, for example 0 or 4 (4 & 3 == 0). The
        // field itself is rewritten, so later loads also use the fallback.
        if(((mLoadType & LOAD_MASK) == 0)) mLoadType = LOAD_IMAGES_AND_VIDEOS;

        // Images come first, then videos, each in its own query's newest-modified-first order. The
        // combined list is not re-sorted.
        List<SMediaInfo> list = new ArrayList<>();
        if((mLoadType & LOAD_IMAGES) == LOAD_IMAGES) {
            List<SMediaInfo> images = queryImages();
            list.addAll(images);
        }

        if((mLoadType & LOAD_VIDEOS) == LOAD_VIDEOS) {
            List<SMediaInfo> videos = queryVideos();
            list.addAll(videos);
        }

        SMediaLibrary mediaLibrary = new SMediaLibrary();
        mediaLibrary.mediaInfoList = list;
        mediaLibrary.mediaFolderList = makeFolderList(list);
        return mediaLibrary;
    }

    private List<SMediaInfo> queryImages() {
        return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SMediaInfo.Type.IMAGE);
    }

    private List<SMediaInfo> queryVideos() {
        return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, SMediaInfo.Type.VIDEO);
    }

    private List<SMediaInfo> query(Uri uri, SMediaInfo.Type type) {
        // When SBuild.isQ() is true the query reads RELATIVE_PATH; otherwise the legacy query
        // reads the DATA file path.
        if(SBuild.isQ())
            return _queryQ(uri, type);
        else
            return _queryLegacy(uri, type);
    }

    private List<SMediaInfo> _queryQ(Uri uri, SMediaInfo.Type type) {
        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.ORIENTATION
        };

        List<SMediaInfo> list = new ArrayList<>();
        // Rows are sorted by DATE_MODIFIED descending. A null cursor yields an empty list rather
        // than an error.
        final Cursor cursor = getContext().getContentResolver().query(
                uri, projection, null,
                null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if(cursor == null) return list;

        try {
            // The first five columns must exist, or getColumnIndexOrThrow throws. MIME type and
            // orientation are looked up without that check.
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int pathCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
            int dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN);
            int dateModifiedCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int mimeTypeCol = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            int orientationCol = cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);

            while(cursor.moveToNext()) {
                final long id = cursor.getLong(idCol);
                SMediaInfo mediaInfo = new SMediaInfo(id);
                mediaInfo.type = type;
                // Each item's URI is the collection URI plus the row id, so id 42 gives ".../42".
                mediaInfo.uri = Uri.withAppendedPath(uri, Long.toString(id));
                mediaInfo.name = cursor.getString(nameCol);
                String path = cursor.getString(pathCol);
                StringBuilder relativePath;
                // Relative paths are normalised to end with a separator: "DCIM/Camera" becomes
                // "DCIM/Camera/", and a null or empty path becomes a single separator. This is the
                // same trailing-separator form that getMediaInfoList adds to its argument.
                if((path == null) || path.isEmpty()) {
                    relativePath = new StringBuilder(File.separator);
                } else {
                    relativePath = new StringBuilder(path);
                    if(!path.endsWith(File.separator)) relativePath.append(File.separator);
                }
                mediaInfo.relativePath = relativePath.toString();
                mediaInfo.mimeType = cursor.getString(mimeTypeCol);
                mediaInfo.dateModified = cursor.getLong(dateModifiedCol);
                mediaInfo.dateTaken = cursor.getLong(dateTakenCol);
                mediaInfo.orientation = cursor.getInt(orientationCol);
                list.add(mediaInfo);
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            cursor.close();
        }
        return list;
    }

    private List<SMediaInfo> _queryLegacy(Uri uri, SMediaInfo.Type type) {
        final String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                "Orientation"
        };

        List<SMediaInfo> list = new ArrayList<>();
        // "Orientation" is the last projection entry, so copying all but the last entry drops it
        // for videos. Only image queries request it.
        final Cursor cursor = getContext().getContentResolver().query(
                uri, (type == SMediaInfo.Type.IMAGE) ? projection : Arrays.copyOf(projection, projection.length - 1), null,
                null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if(cursor == null) return list;

        try {
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int pathCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // In this path the dateTaken field is filled from DATE_ADDED.
            int dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
            int dateModifiedCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int mimeTypeCol = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            // Video queries did not request this column, so the index is -1 and orientation is set
            // to 0 below.
            int orientationCol = cursor.getColumnIndex("Orientation");

            while(cursor.moveToNext()) {
                final long id = cursor.getLong(idCol);
                SMediaInfo mediaInfo = new SMediaInfo(id);
                mediaInfo.type = type;
                mediaInfo.uri = Uri.withAppendedPath(uri, Long.toString(id));
                mediaInfo.name = cursor.getString(nameCol);
                String file = cursor.getString(pathCol);
                // The folder is derived from the full file path through
                // SFileManager.getFolderPath, not from a relative-path column.
                mediaInfo.relativePath = SFileManager.getFolderPath(file);
                mediaInfo.mimeType = cursor.getString(mimeTypeCol);
                mediaInfo.dateModified = cursor.getLong(dateModifiedCol);
                mediaInfo.dateTaken = cursor.getLong(dateTakenCol);
                mediaInfo.orientation = (orientationCol >= 0) ? cursor.getInt(orientationCol) : 0;
                list.add(mediaInfo);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private List<SMediaFolderInfo> makeFolderList(List<SMediaInfo> mediaList) {
        List<SMediaFolderInfo> folderList = new ArrayList<>();
        // A null list gives an empty folder list.
        if(mediaList == null) return folderList;

        // Each item goes to the first existing folder that SMediaFolderInfo.fileInFolder accepts;
        // if none does, a new folder is built from that item. Folders therefore appear in the
        // order of their first item, and each item scans every folder made so far.
        for(SMediaInfo mediaInfo : mediaList) {
            SMediaFolderInfo find = null;
            for(SMediaFolderInfo folderInfo : folderList) {
                if(SMediaFolderInfo.fileInFolder(mContext, mediaInfo.relativePath, folderInfo.path)) {
                    find = folderInfo;
                    break;
                }
            }

            if(find == null)
                folderList.add(SMediaFolderInfo.fromMediaInfo(mContext, mediaInfo));
            else
                find.mediaList.add(mediaInfo);
        }
        return folderList;
    }

    private void registerContentObserver() {
        if(!mObserverRegistered) {
            // The same observer watches both collections, without descendants. A change marks the
            // content as changed, which reloads at once if the loader is started, or on the next
            // start through takeContentChanged.
            final ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mForceLoadContentObserver);
            contentResolver.registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mForceLoadContentObserver);
            mObserverRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if(mObserverRegistered) {
            // One unregister call removes the observer from both collections, because the same
            // object was registered on each. Clearing the flag first makes repeated calls do
            // nothing.
            mObserverRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(mForceLoadContentObserver);
        }
    }

    private static void log(String msg) {
        if(DEBUG) Log.v(TAG, msg);
    }
}
