/*
 * Glide-based image helpers: asynchronous loads into an ImageView, cache preloading, a blocking
 * bitmap fetch, drawable-to-bitmap conversion and lookup of drawables by name. Each URL passes
 * through MiscUtils.normalizeUrl before any Glide load, and view loads and preloads use
 * DiskCacheStrategy.ALL, which caches both source and transformed data.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.concurrent.ExecutionException;

public class ImageUtils {

    public static void loadImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext())
                .load(MiscUtils.normalizeUrl(url))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    public static void setImageResource(ImageView imageView, @DrawableRes int resource) {
        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), resource));
    }

    public static void setIconImage(ImageView imageView, String iconName) {
        Drawable iconDrawable = getIconDrawable(imageView.getContext(), iconName);
        imageView.setImageDrawable(iconDrawable);
    }

    public static void preloadImage(Context context, String url) {
        Glide.with(context)
                .load(MiscUtils.normalizeUrl(url))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .preload();
    }

    /**
     * Blocks the calling thread until Glide finishes, so it cannot be called on the main thread.
     * Integer.MIN_VALUE for both sizes is Glide's original-size marker. Any failure is printed and
     * null is returned.
     */
    public static Bitmap loadBitmap(Context context, String url) {
        try {
            Drawable drawable = Glide.with(context)
                    .load(MiscUtils.normalizeUrl(url))
                    .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get();

            return drawableToBitmap(drawable);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own backing bitmap and not a new one.
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // Drawables with no intrinsic size report non-positive values, so the size is raised
            // to 1 to keep createBitmap from throwing.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, otherwise the drawable draws into an empty
            // rectangle.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
    }

    private static Drawable getIconDrawable(Context context, String iconName) {
        Resources res = context.getResources();
        // Icon names map to drawables named ic_<name>, e.g. "car" gives ic_car. An unknown name
        // yields identifier 0, and getDrawable then throws Resources.NotFoundException.
        String drawableName = String.format("ic_%s", iconName);
        return res.getDrawable(res.getIdentifier(drawableName, "drawable", context.getPackageName()));
    }

}
