package com.drarerel.ring;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

// App start: refreshes the stored FCM token and keeps the hourly heartbeat job scheduled.
public class RingApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        syncFcm(this);
        HelloJob.schedule(this);
    }

    static void syncFcm(Context c) {
        // Any Throwable, such as Firebase not being set up, is swallowed so app start continues.
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(fcm -> {
                if (fcm == null || fcm.isEmpty()) return;
                // Compared before writing so hello is sent only when the token actually changed,
                // not on every app start.
                boolean changed = !fcm.equals(Api.sp(c).getString("fcm", ""));
                Api.sp(c).edit().putString("fcm", fcm).apply();
                if (changed) Api.helloQuietly(c);
            });
        } catch (Throwable ignored) {
            // Firebase unavailable: nothing to sync.
        }
    }
}
