// Stand-in for Freshchat's FreshchatImageLoaderRequest (the Freshchat SDK is not served here).
package com.freshchat.consumer.sdk;

import android.net.Uri;

public class FreshchatImageLoaderRequest {
    private final Uri uri;

    public FreshchatImageLoaderRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
