/*
 * Groups media items under one relative folder path. fromMediaInfo seeds a folder from its first
 * SMediaInfo, copying its path and dates, and callers add further items to the public mediaList.
 * getName extracts the last path segment for display, and fileInFolder tests whether a folder path
 * matches a given folder string.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SMediaFolderInfo {
    private static final String TAG = "SMediaFolderInfo";
    private static final boolean DEBUG = false;

    /**
     * Taken from SMediaInfo.relativePath; getName and fileInFolder both allow it to end in
     * File.separator.
     */
    public String path;
    public long dateModified;
    public long dateTaken;
    public List<SMediaInfo> mediaList;

    public String getName() {
        String path0 = path;
        // Drops one trailing separator first, so "DCIM/Camera/" and "DCIM/Camera" both give
        // "Camera"; a path with no separator is returned whole.
        if (path0.endsWith(File.separator)) path0 = path0.substring(0, path0.length() - File.separator.length());
        return path0.substring(path0.lastIndexOf(File.separator) + 1);
    }

    public static SMediaFolderInfo fromMediaInfo(Context context, SMediaInfo mediaInfo) {
        SMediaFolderInfo mediaFolderInfo = new SMediaFolderInfo();
        mediaFolderInfo.path = mediaInfo.relativePath;
        mediaFolderInfo.dateModified = mediaInfo.dateModified;
        mediaFolderInfo.dateTaken = mediaInfo.dateTaken;
        // Starts the list with the seeding item, so a new folder always holds at least one entry.
        mediaFolderInfo.mediaList = new ArrayList<>();
        mediaFolderInfo.mediaList.add(mediaInfo);
        return mediaFolderInfo;
    }

    public static boolean fileInFolder(Context context, String path, String file) {
        // An empty file string matches every folder. Otherwise file gets a trailing separator and
        // must equal path exactly, so "DCIM/Camera" matches path "DCIM/Camera/" but not a
        // subfolder of it.
        if (file.isEmpty()) {
            return true;
        } else {
            String path0 = path;
            String file0 = file;
            if (!file0.endsWith(File.separator)) {
                file0 += File.separator;
            }

            if (path0.equals(file0)) {
                return true;
            }
        }

        return false;
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
