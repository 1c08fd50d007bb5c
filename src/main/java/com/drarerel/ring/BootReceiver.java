package com.drarerel.ring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Schedule the hourly heartbeat job, refresh FCM, and (if we are in a family)
// report the phone to the server.
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Scheduling returns early while the job is pending, so repeated broadcasts don't
        // duplicate it.
        HelloJob.schedule(ctx);
        RingApp.syncFcm(ctx);
        Api.helloQuietly(ctx);
    }
}
