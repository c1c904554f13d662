/*
 * Callback with a single onSuccess method that receives a Bitmap.
 */
package com.norrivik.appbox;

import android.graphics.Bitmap;

public interface AppDiceListener {
    void onSuccess(Bitmap bm);
}
