/*
 * Stand-in for the push service's client (Firebase Cloud Messaging), which can't be reached from
 * here: the service that the app extends, with the callbacks that it overrides. The push side
 * (a test, here) starts it and calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
