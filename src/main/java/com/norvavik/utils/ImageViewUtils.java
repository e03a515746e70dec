/*
 * Provides two ImageView helpers: one detaches the current image and frees its bitmap, and the
 * other loads a drawable from an app asset.
 */
package com.norvavik.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;

public class ImageViewUtils {

    /**
     * The view is cleared before recycling so it does not draw a recycled bitmap. Only
     * bitmap-backed drawables whose bitmap is not already recycled are freed.
     */
    public static void recycleDrawable(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (!bitmapDrawable.getBitmap().isRecycled()) {
                bitmapDrawable.getBitmap().recycle();
            }
        }
    }

    public static void setAssetDrawable(ImageView imageView, Context context, String assetPath) {
        // The stream is closed by try-with-resources. Any failure, such as a missing asset, is
        // printed, and the view's image is left as it was.
        try (InputStream in = context.getAssets().open(assetPath)) {
            imageView.setImageDrawable(Drawable.createFromStream(in, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
