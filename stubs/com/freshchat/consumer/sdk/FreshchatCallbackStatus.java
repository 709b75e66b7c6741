// Stand-in for Freshchat's FreshchatCallbackStatus (the Freshchat SDK is not served here).
package com.freshchat.consumer.sdk;

public enum FreshchatCallbackStatus {
    STATUS_SUCCESS
}
