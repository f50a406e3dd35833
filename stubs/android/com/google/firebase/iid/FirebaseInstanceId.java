// Stand-in for Firebase's FirebaseInstanceId (the push service; only androidx versions are served): this
// install's token is made on the first getToken call and kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public synchronized String getToken() {
        if (token == null) token = "stub-token-" + UUID.randomUUID();
        return token;
    }
}
