// Stand-in for Freshchat's MethodNotAllowedException (the Freshchat SDK is not served here).
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {
}
