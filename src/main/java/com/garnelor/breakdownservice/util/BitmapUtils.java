/*
 * Builds a dark gradient overlay whose alpha depends on scroll position, and measures a drawable
 * image's height without decoding its pixels. createGradientDrawable loads a layer-list drawable
 * and recolours its gradient layer as scrollY grows relative to imageHeight, and getImageHeight
 * can supply that imageHeight.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.garnelor.breakdownservice.R;

public class BitmapUtils {

    public static LayerDrawable createGradientDrawable(Context context, @DrawableRes int drawableResId,
                                                       int imageHeight, int scrollY) {
        LayerDrawable gradientDrawable = (LayerDrawable) ContextCompat.getDrawable(context, drawableResId);
        if (gradientDrawable != null) {
            // The resource must be a layer-list holding a GradientDrawable layer with id
            // gradientLayer, otherwise the cast fails or setColors is called on null.
            GradientDrawable imageGradient = (GradientDrawable) gradientDrawable.findDrawableByLayerId(R.id.gradientLayer);

            // Top alpha falls linearly from 255 at scrollY 0; e.g. imageHeight 1000 and scrollY
            // 500 give (1 - 0.15) * 255 = 216. imageHeight should be positive.
            int topColor = Color.argb((int) ((1f - (0.3f * scrollY / imageHeight)) * 255), 0, 0, 0);
            // Middle alpha slides from 0.9 toward 0.4 of 255 over one imageHeight of scroll; for
            // the same numbers, 0.65 * 255 gives 165.
            int middleColor = Color.argb(
                    (int) ((0.9f - ((0.9f - 0.4f) * scrollY / imageHeight)) * 255),
                    0, 0, 0);
            // The bottom stop keeps a fixed low alpha whatever the scroll.
            int bottomColor = Color.argb(48, 0, 0, 0);
            int[] colors = {topColor, middleColor, bottomColor};

            imageGradient.setColors(colors);
        }

        return gradientDrawable;
    }

    public static LayerDrawable createRedGradientDrawable(Context context, int imageHeight, int scrollY) {
        return createGradientDrawable(context, R.drawable.bg_red_with_horizontal_gradient, imageHeight, scrollY);
    }

    public static int getImageHeight(Context context, @DrawableRes int imageResId) {
        Resources res = context.getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeResource fill only the size fields without allocating a
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, imageResId, options);
        return options.outHeight;

    }

}
