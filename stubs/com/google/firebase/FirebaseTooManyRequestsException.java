// Stand-in for Firebase's FirebaseTooManyRequestsException (firebase-common is not served here).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
}
