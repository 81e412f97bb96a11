/*
 * Declares how extra info of a given Type is configured for a view and looked up by position;
 * Helper is a holder that keeps the setup values for its owner view.
 */
package com.velsadex.slib.widget;

import android.view.View;

public interface SInfoAttached {
    enum Type {
        TIP,
        NUM,
        TIP_RIGHT,
        NUM_LEFT,
        NUM_RIGHT,
        IMG,
        TXT,
        VIEW,
    }

    void setup(Type type, int num, int imgResId, String text, View view);
    View attachedAt(float x, float y);

    class Helper implements SInfoAttached {
        private static final String TAG = "SInfoAttached";
        private static final boolean DEBUG = false;

        private View mOwner;

        private Type mType = Type.TIP;
        private int mNum = 0;
        private int mImgResId = 0;
        private String mText = "";

        private View mView = null;
        private float mDx = 0;
        private float mDy = 0;

        Helper(View owner) {
            mOwner = owner;
        }

        @Override
        public void setup(Type type, int num, int imgResId, String text, View view) {
            mType = type;
            mNum = num;
            mImgResId = imgResId;
            mText = text;
            mView = view;
        }

        @Override
        public View attachedAt(float dx, float dy) {
            return null;
        }
    }
}
