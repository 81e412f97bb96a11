/*
 * Hands a child activity's outcome back, through SActivityBase, to the caller that started it.
 */
package com.velsadex.slib.activity;

import android.content.Intent;

/**
 * Receives the result of an activity started with SActivityBase.startActivityForResult: the
 * child's result code (RESULT_CODE_OK, RESULT_CODE_CANCEL, ...) and its data, which may be null.
 */
public interface SResultCallback {
    void onActivityResult(int resultCode, Intent data);
}
