/*
 * Parses a JSON array of assets and answers whether a VIP asset is active now. Each asset goes
 * into a SparseArray keyed by its type code: "VIP" maps to 1 and any other type to 0. A later
 * entry of the same type therefore replaces an earlier one. isVip compares the current epoch time
 * with that asset's begin_at and end_at.
 */
package com.velsadex.slib.info;

import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.velsadex.slib.utils.SDateTime;

class SUserAssets {
    private static final String TAG = "SUserAssets";

    private static final boolean DEBUG = false;

    private static void log(String s) {
        if (!DEBUG) return;
        Log.d(TAG, s);
    }

    private static class Asset {
        String type;
        int value;
        String unit;
        int begin_at;
        int end_at;
    }

    private static final int ASSET_TYPE_VIP = 1;

    private final SparseArray<Asset> mAssets = new SparseArray<>();

    private int getType(String type) {
        // A null type makes the switch throw; the constructor's catch absorbs it, and the
        // remaining assets are skipped.
        switch (type) {
            case "VIP":
                return ASSET_TYPE_VIP;
            default:
                return 0;
        }
    }

    SUserAssets(String assetJson) {
        log("assetJson: " + assetJson);
        Gson gson = new Gson();
        try {
            Asset[] assets = gson.fromJson(assetJson, Asset[].class);
            if (assets == null) return;
            for (Asset asset : assets) {
                mAssets.put(getType(asset.type), asset);
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    boolean isVip() {
        Asset vip = mAssets.get(ASSET_TYPE_VIP);
        if (vip != null) {
            int timestamp = SDateTime.getEpochTime();
            // Both ends are inclusive: with begin_at 100 and end_at 200, a time of 200 still
            // counts as VIP and 201 does not.
            return !(timestamp < vip.begin_at || timestamp > vip.end_at);
        } else {
            return false;
        }
    }
}
