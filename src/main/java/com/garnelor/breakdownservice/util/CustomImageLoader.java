/*
 * Adapts Freshchat's image-loader interface to the Glide helpers in ImageUtils. View-bound loads
 * use the ImageView's own context, while fetch and get use the weakly held context.
 */
package com.garnelor.breakdownservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.freshchat.consumer.sdk.FreshchatCallback;
import com.freshchat.consumer.sdk.FreshchatImageLoader;
import com.freshchat.consumer.sdk.FreshchatImageLoaderRequest;

import java.lang.ref.WeakReference;

public class CustomImageLoader implements FreshchatImageLoader {

    /**
     * Held weakly so the loader does not keep the context alive; get() may then return null.
     */
    private WeakReference<Context> contextRef;

    public CustomImageLoader(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    public void load(FreshchatImageLoaderRequest request, ImageView imageView) {
        ImageUtils.loadImage(imageView, request.getUri().toString());
    }

    @Override
    public void fetch(FreshchatImageLoaderRequest request) {
        ImageUtils.preloadImage(contextRef.get(), request.getUri().toString());
    }

    @Override
    public Bitmap get(FreshchatImageLoaderRequest request) {
        // Blocks until ImageUtils.loadBitmap finishes the synchronous Glide load, so it must not
        // run on the main thread; it returns null on failure.
        return ImageUtils.loadBitmap(contextRef.get(), request.getUri().toString());
    }

    @Override
    public void loadInto(FreshchatImageLoaderRequest request, ImageView imageView, FreshchatCallback callback) {
        ImageUtils.loadImage(imageView, request.getUri().toString());
    }
}
