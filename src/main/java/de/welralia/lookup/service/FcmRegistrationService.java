/*
 * Makes sure the device's push token is registered with the backend. It uses the stored token, or
 * fetches one from Firebase when none is stored, saves a newly fetched one, then submits it
 * through the push API and marks it registered only on success. start() queues the work, and
 * onHandleIntent runs on IntentService's worker thread, so the blocking Firebase wait stays off
 * the main thread.
 */
package de.welralia.lookup.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import de.welralia.lookup.App;

import unnamed.DeviceUtils;
import unnamed.ErrorInfo;
import unnamed.PushApi;
import unnamed.TaskUtils;

public class FcmRegistrationService extends IntentService {

    public FcmRegistrationService() {
        super("FcmRegistrationService");
    }

    public static void start(Context context) {
        Intent service = new Intent(context, FcmRegistrationService.class);
        context.startService(service);
    }

    /**
     * Returns false on ErrorInfo, which leaves the registered flag unchanged.
     */
    private boolean registerToken(String token) {
        PushApi pushApi = App.getApiClient().getPushApi();
        try {
            pushApi.register(token);
        } catch (ErrorInfo e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = DeviceUtils.getStoredToken();
        boolean tokenMissing = TextUtils.isEmpty(token);
        if (tokenMissing) {
            // Try to get a new token from Firebase.
            try {
                // Blocks until Firebase answers; on any exception the token stays empty, so
                // nothing is saved or submitted.
                token = TaskUtils.awaitResult(FirebaseMessaging.getInstance().getToken());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(token)) {
            // Only a token fetched in this run is saved; a stored token is submitted as is.
            if (tokenMissing) {
                // Persist obtained token
                DeviceUtils.saveToken(token);
            }
            // Submit token
            if (registerToken(token)) {
                DeviceUtils.setTokenRegistered(true);
            }
        }
    }
}
