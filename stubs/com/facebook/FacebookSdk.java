// Stand-in for the Facebook SDK's FacebookSdk (the Facebook SDK is not served here); also holds the
// account that a stand-in login signs in, set by a run or test.
package com.facebook;

public final class FacebookSdk {
    private static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

    private static volatile String accountId;
    private static volatile String accountName;
    private static volatile String accountEmail;

    public static int getCallbackRequestCodeOffset() {
        return CALLBACK_REQUEST_CODE_OFFSET;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET && requestCode < CALLBACK_REQUEST_CODE_OFFSET + 100;
    }

    /** Stand-in only: the account the next login signs in and Graph /me answers; a null id makes login fail. */
    public static void setAccount(String id, String name, String email) {
        accountId = id;
        accountName = name;
        accountEmail = email;
    }

    /** Stand-in only: the account set with setAccount. */
    public static String getAccountId() {
        return accountId;
    }

    public static String getAccountName() {
        return accountName;
    }

    public static String getAccountEmail() {
        return accountEmail;
    }
}
