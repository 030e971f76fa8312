/*
 * Glide bitmap transformation that resizes any loaded favicon to a fixed square whose side depends
 * only on screen density, ignoring the width and height Glide requests; both favicon paths of the
 * history rows apply it.
 */
package com.mirero.articlereader.ui.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.mirero.articlereader.util.Utils;

import java.security.MessageDigest;

public class FaviconTransformation extends BitmapTransformation {
    public static final String ID = "favicon_transformation";
    Context mContext;

    public FaviconTransformation(Context context) {
        this.mContext = context;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool,
                               @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Side is round(multiplier × 16 × 1.6), so a multiplier of 2 gives round(51.2) = 51
        // pixels; filtering is off.
        int scaledSize = Math.round(Utils.getDensityMultiplier(mContext) * 16f * 1.6f);
        return Bitmap.createScaledBitmap(toTransform, scaledSize, scaledSize, false);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Every instance writes the same constant, so Glide's disk cache treats all of them as one
        // transformation.
        messageDigest.update(ID.getBytes());
    }
}
