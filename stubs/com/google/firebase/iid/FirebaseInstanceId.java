// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which is not available
// here. No Firebase project or Play Services exists on this host, so there is never a token.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Null, as the real one returns while no token has been issued.
     */
    public String getToken() {
        return null;
    }
}
