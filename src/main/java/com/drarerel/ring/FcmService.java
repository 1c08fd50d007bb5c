package com.drarerel.ring;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

// FCM: data pushes from the server. A { t:"ring" } message makes RingService
// fetch the current state from the server.
public class FcmService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Stored before hello so the new token goes into the request body.
        Api.sp(this).edit().putString("fcm", token).apply();
        Api.helloQuietly(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Pushes that arrive outside a family are ignored.
        if (!Api.inFamily(this)) return;
        if ("ring".equals(msg.getData().get("t"))) {
            RingService.fetch(getApplicationContext());
        }
    }
}
