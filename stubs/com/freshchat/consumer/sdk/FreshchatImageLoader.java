// Stand-in for Freshchat's FreshchatImageLoader, the image loader an app hands the SDK (the Freshchat SDK is not served here).
package com.freshchat.consumer.sdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface FreshchatImageLoader {
    void load(FreshchatImageLoaderRequest request, ImageView imageView);

    void fetch(FreshchatImageLoaderRequest request);

    Bitmap get(FreshchatImageLoaderRequest request);

    void loadInto(FreshchatImageLoaderRequest request, ImageView imageView, FreshchatCallback callback);
}
