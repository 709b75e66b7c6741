// Stand-in for Firebase Auth's AuthResult, the value of a successful sign-in Task (firebase-auth is not served here).
package com.google.firebase.auth;

public interface AuthResult {
}
