// Stand-in for Freshchat's FreshchatUser (the Freshchat SDK is not served here).
package com.freshchat.consumer.sdk;

public class FreshchatUser {
    String restoreId;

    public FreshchatUser setFirstName(String firstName) {
        return this;
    }

    public FreshchatUser setEmail(String email) {
        return this;
    }

    public FreshchatUser setPhone(String countryCode, String phone) {
        return this;
    }

    public String getRestoreId() {
        return restoreId;
    }
}
