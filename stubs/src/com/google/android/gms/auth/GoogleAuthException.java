// Stand-in for Google Play services' GoogleAuthException (com.google.android.gms.auth), which
// needs the Play services app that no device here has: a failed Google sign-in token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
