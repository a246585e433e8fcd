// Stand-in for Firebase's InstanceIdResult (firebase-iid): the real one needs Google Play
// services, which this host lacks. It carries the token FirebaseInstanceId made.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
