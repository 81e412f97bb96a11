/*
 * Holds one loaded media set: a flat list of all items plus the same items grouped by folder. It
 * can return a single folder's items by path.
 */
package com.velsadex.slib.media;

import android.util.Log;

import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;

import java.io.File;
import java.util.List;

public class SMediaLibrary {
    private static final String TAG = "SMediaLibrary";
    private static final boolean DEBUG = false;

    public List<SMediaInfo> mediaInfoList;
    public List<SMediaFolderInfo> mediaFolderList;

    /**
     * A null or empty path returns the whole list. Otherwise a trailing separator is added, so
     * "DCIM/Camera" is matched as "DCIM/Camera/" by exact equality. The method returns null when
     * no folder matches.
     */
    public List<SMediaInfo> getMediaInfoList(String folderPath) {
        if(folderPath == null || folderPath.isEmpty())
            return mediaInfoList;

        if(!folderPath.endsWith(File.separator))
            folderPath += File.separator;

        for(SMediaFolderInfo folderInfo : mediaFolderList) {
            if(folderInfo.path.equals(folderPath))
                return folderInfo.mediaList;
        }
        return null;
    }

    private static void log(String msg) {
        if(DEBUG) Log.v(TAG, msg);
    }
}
