// Stand-in for Freshchat's FreshchatCallback, handed to FreshchatImageLoader.loadInto (the Freshchat SDK is not served here).
package com.freshchat.consumer.sdk;

public interface FreshchatCallback {
}
