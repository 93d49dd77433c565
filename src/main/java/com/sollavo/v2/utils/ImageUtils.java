package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * The blurred backgrounds behind images.
 */
public class ImageUtils {

    public ImageUtils(Context context) {
    }

    /**
     * A width by height copy of the bitmap, blurred by shrinking it to a tenth and scaling it
     * back up with filtering.
     */
    public Bitmap getBlurredBackground(Bitmap bitmap, int width, int height) {
        // createScaledBitmap rejects sizes below 1, and width / 10 is 0 under 10 px. For example,
        // 1080x600 shrinks to 108x60.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 10), Math.max(1, height / 10), true);
        return Bitmap.createScaledBitmap(small, width, height, true);
    }

    public static void setBackground(View view, Bitmap bitmap) {
        // A new drawable on every call.
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }
}
