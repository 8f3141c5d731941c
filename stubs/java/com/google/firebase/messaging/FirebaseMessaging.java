// Stand-in for Firebase Cloud Messaging, whose token needs Google's servers: it makes one random
// token locally and hands it out as an already completed task.
package com.google.firebase.messaging;

import java.util.UUID;

import unnamed.CompletionSource;
import unnamed.ResultTask;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * A new random value on every process start, whereas a real FCM token persists across app
     * restarts.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public ResultTask<String> getToken() {
        CompletionSource<String> source = new CompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }
}
