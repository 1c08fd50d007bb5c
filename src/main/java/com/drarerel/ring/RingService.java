/*
 * Rings the phone on request. A fetch start asks the server inbox for the first pending ring, a
 * self-test start rings locally for 15 seconds, and a found start ends the ring. Fetch and
 * self-test starts go through start(), which runs the service in the foreground with a quiet
 * checking notification and a 90-second wake lock before anything else. ring() then shows the
 * alarm notification, opens FoundActivity, raises the alarm volume, loops the alarm tone,
 * vibrates, blinks the torch and schedules a timeout. finish() reports the end state for server
 * rings, and stopAll() undoes each effect and stops the service on the main-thread handler, which
 * also receives the inbox thread's results.
 */
package com.drarerel.ring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;

// The core of "find my phone": a foreground service that rings, vibrates,
// flashes and shows the found button until the user taps FOUND or the ring
// times out. It always starts in the foreground; if the start is refused the
// fallback is a "missed" notification.
public class RingService extends Service {
    /**
     * Intent actions handled by onStartCommand. ACT_FOUND is also the action behind the
     * notification's FOUND button.
     */
    static final String ACT_FETCH = "fetch";
    static final String ACT_SELF = "self";
    static final String ACT_FOUND = "found";
    static final String EXTRA_FROM = "from";
    static final String EXTRA_TEXT = "text";
    /**
     * CH_RING carries the ringing and missed notifications. CH_QUIET carries the low-importance
     * checking notification shown while the inbox is fetched.
     */
    static final String CH_RING = "ring_alarm";
    static final String CH_QUIET = "ring_check";
    /**
     * The checking and ringing notifications share this id, so the notify in ring() replaces the
     * foreground notification in place.
     */
    static final int NOTIF_ID = 7;

    /**
     * Runs the blink loop, the timeout and the posts from the inbox thread. stopAll clears all of
     * its callbacks at once.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vib;
    /**
     * Id of the first camera that reports a flash. It is null when no camera has one or after
     * setTorchMode failed, and null ends the blink loop.
     */
    private String torchId;
    private boolean torchOn;
    /**
     * ringing runs from ring() until finish() or onDestroy, and fetching covers the inbox request.
     * Either one makes onStartCommand drop new fetch and self-test starts.
     */
    private boolean ringing;
    private boolean fetching;
    private PowerManager.WakeLock wl;
    /**
     * Server id of the current ring. A self test sets it to null, so finish() sends no state.
     */
    private String ringId;
    /**
     * Alarm stream volume from before ring() raised it, or -1 when there is nothing to restore.
     */
    private int oldVolume = -1;

    static void fetch(Context c) {
        start(c, new Intent(c, RingService.class).setAction(ACT_FETCH));
    }

    static void selfTest(Context c, String from) {
        start(c, new Intent(c, RingService.class).setAction(ACT_SELF).putExtra(EXTRA_FROM, from));
    }

    /**
     * Uses startService rather than start(), so a refused start here posts no missed notification.
     */
    static void found(Context c) {
        c.startService(new Intent(c, RingService.class).setAction(ACT_FOUND));
    }

    // The single place that starts the service in the foreground, no matter
    // where from. If the OS refuses the foreground start, a notification
    // tells the user a ring was missed.
    private static void start(Context c, Intent i) {
        try {
            // Any exception thrown by the foreground start leads to missed() instead of a ring.
            c.startForegroundService(i);
        } catch (Exception e) {
            Notifs.missed(c);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which takes the fetch path.
        String act = intent == null ? null : intent.getAction();
        if (ACT_FOUND.equals(act)) {
            // While ringing, FOUND ends the ring and reports "found". Otherwise only the service
            // itself is stopped.
            if (ringing) finish("found");
            else stopSelf();
            return START_NOT_STICKY;
        }
        // A second fetch or self-test while ringing or while the inbox fetch runs is dropped, and
        // the current ring keeps its own timeout.
        if (ringing || fetching) return START_NOT_STICKY;
        Notifs.channels(this);
        // Entering the foreground comes first, with a quiet notification, before the wake lock or
        // any network work.
        goForeground(Notifs.checking(this));
        wl = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ring:ring");
        // The lock releases itself after 90 seconds. stopAll releases it earlier if it is still
        // held.
        wl.acquire(90 * 1000L);

        if (ACT_SELF.equals(act)) {
            ringId = null; // self test: no server state
            // The self test rings for 15 seconds with the built-in self-test text.
            ring(intent.getStringExtra(EXTRA_FROM), getString(R.string.ring_selftest_text), 15);
            return START_NOT_STICKY;
        }
        // Set before the thread starts, so a start that arrives during the request is dropped.
        // ring() or stopAll() clears it.
        fetching = true;
        new Thread(() -> {
            try {
                // Runs on the worker thread. Only the first entry of the returned rings array is
                // used.
                JSONObject r = Api.call(this, "POST", "/api/inbox", new JSONObject());
                JSONArray rings = r.optJSONArray("rings");
                if (rings == null || rings.length() == 0) { // nothing to ring
                    h.post(this::stopAll);
                    return;
                }
                JSONObject rg = rings.getJSONObject(0);
                // When id is absent, optString gives an empty string, and finish() then skips the
                // state report.
                ringId = rg.optString("id");
                String from = rg.optString("from", "?");
                // A JSON null text becomes an empty string, which the ringing notification
                // replaces with the default text.
                String text = rg.isNull("text") ? "" : rg.optString("text", "");
                // A missing seconds value defaults to 60. ring() raises anything below 5 to 5, so
                // seconds 2 rings for 5000 ms.
                int seconds = rg.optInt("seconds", 60);
                h.post(() -> ring(from, text, seconds));
            } catch (Exception e) {
                // A failure in the request or the parsing stops the service without ringing and
                // without a missed notification.
                h.post(this::stopAll);
            }
        }, "ring-inbox").start();
        return START_NOT_STICKY;
    }

    private void goForeground(Notification n) {
        // From Android Q on, the foreground service type is declared as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    private void ring(String from, String text, int seconds) {
        // fetching is cleared here because the fetch has become a ring.
        ringing = true;
        fetching = false;
        // Who rang and the message reach FoundActivity through static fields rather than intent
        // extras.
        FoundActivity.lastFrom = from;
        FoundActivity.lastText = text;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIF_ID, Notifs.ringing(this, from, text));
        try { // bring up the full screen over the lock screen
            startActivity(new Intent(this, FoundActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        try {
            // The current volume is saved before the alarm stream is forced to its maximum, so
            // stopAll can restore it. Flag 0 shows no volume UI.
            oldVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception ignored) {}

        try {
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // If neither URI exists, setDataSource throws and the player is released and set to
            // null. The ring then continues without sound.
            if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player = new MediaPlayer();
            // The alarm usage plays the tone on the alarm stream that was just raised to maximum.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, u);
            // Looping keeps the tone going until stopAll, however long the ring lasts.
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception ignored) {
            if (player != null) player.release();
            player = null;
        }

        try { // repeating vibration pattern
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vib != null) {
                // Waits 0 ms, vibrates 700 ms, then pauses 500 ms. Repeat index 0 loops the whole
                // pattern until cancel().
                long[] pat = {0L, 700L, 500L};
                vib.vibrate(VibrationEffect.createWaveform(pat, 0),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            }
        } catch (Exception ignored) {}

        try { // flash flashlight blinking
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            // The flash key may be absent, so the Boolean is compared with TRUE instead of being
            // unboxed.
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) { torchId = id; break; }
            }
            if (torchId != null) h.post(blink);
        } catch (Exception ignored) {}

        // With seconds 60 the ring ends after 60000 ms. If the ring ends earlier, stopAll removes
        // this callback.
        h.postDelayed(() -> finish("timeout"), Math.max(5, seconds) * 1000L);
    }

    private final Runnable blink = new Runnable() {
        @Override public void run() {
            // Ends the loop once the ring is over or after a torch failure cleared torchId.
            if (!ringing || torchId == null) return;
            // Toggling every 450 ms gives 450 ms on and 450 ms off. A failure clears torchId,
            // which also makes stopAll skip turning the torch off.
            try {
                torchOn = !torchOn;
                ((CameraManager) getSystemService(CAMERA_SERVICE)).setTorchMode(torchId, torchOn);
            } catch (Exception e) { torchId = null; return; }
            h.postDelayed(this, 450);
        }
    };

    private void finish(String state) {
        // Both the timeout and a FOUND tap can arrive, and only the first one reports a state and
        // stops things.
        if (!ringing) return;
        ringing = false;
        if (ringId != null && !ringId.isEmpty()) {
            Context app = getApplicationContext();
            // The id and the application context are captured before the thread starts, so the
            // report does not read the fields of a service that stopAll is stopping.
            String id = ringId;
            new Thread(() -> {
                try {
                    Api.call(app, "POST", "/api/ring/" + id + "/state",
                            new JSONObject().put("state", state));
                } catch (Exception ignored) {}
            }, "ring-state").start();
        }
        FoundActivity.closeIfOpen();
        stopAll();
    }

    private void stopAll() {
        // Clearing every callback ends the timeout and the blink loop and drops pending posts from
        // the inbox thread.
        h.removeCallbacksAndMessages(null);
        fetching = false;
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (vib != null) { try { vib.cancel(); } catch (Exception ignored) {} }
        if (torchId != null) {
            // Turns the torch off even if the blink loop left it on.
            try { ((CameraManager) getSystemService(CAMERA_SERVICE)).setTorchMode(torchId, false); }
            catch (Exception ignored) {}
        }
        if (oldVolume >= 0) {
            try { ((AudioManager) getSystemService(AUDIO_SERVICE))
                    .setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, 0); }
            catch (Exception ignored) {}
            // Reset so that a later stopAll does not restore the volume again.
            oldVolume = -1;
        }
        // isHeld is false once the 90-second timeout has released the lock, so it is never
        // released twice.
        if (wl != null && wl.isHeld()) wl.release();
        // Removes the foreground notification, which is also the ringing notification because they
        // share NOTIF_ID.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed mid-ring, the sound, vibration, torch, volume and wake lock
        // are still undone.
        if (ringing) {
            ringing = false;
            stopAll();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    static final class Notifs {
        static void channels(Context c) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Each channel is created only when it does not exist yet.
            if (nm.getNotificationChannel(CH_RING) == null) {
                // The app owns the sound (looping + vibrate + torch): the
                // channel goes SILENT or it would conflict with our player.
                NotificationChannel ring = new NotificationChannel(CH_RING,
                        c.getString(R.string.ch_ring), NotificationManager.IMPORTANCE_HIGH);
                ring.setSound(null, null);
                ring.enableVibration(false);
                // Bypassing Do Not Disturb and public lock-screen visibility let the ring show
                // while the phone is locked or silenced.
                ring.setBypassDnd(true);
                ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ring);
            }
            if (nm.getNotificationChannel(CH_QUIET) == null) {
                // Low importance keeps the checking notification quiet while the inbox request
                // runs.
                NotificationChannel quiet = new NotificationChannel(CH_QUIET,
                        c.getString(R.string.ch_check), NotificationManager.IMPORTANCE_LOW);
                quiet.setSound(null, null);
                nm.createNotificationChannel(quiet);
            }
        }

        static Notification checking(Context c) {
            return new Notification.Builder(c, CH_QUIET)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(c.getString(R.string.app_name))
                    .setContentText(c.getString(R.string.notif_checking))
                    .build();
        }

        static Notification ringing(Context c, String from, String text) {
            // Request codes 1, 2 and 3 keep this file's three PendingIntents apart.
            PendingIntent full = PendingIntent.getActivity(c, 1,
                    new Intent(c, FoundActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The FOUND button targets the service directly with ACT_FOUND, which onStartCommand
            // handles before anything else.
            PendingIntent found = PendingIntent.getService(c, 2,
                    new Intent(c, RingService.class).setAction(ACT_FOUND),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A null or empty message falls back to the default ring text.
            String body = (text == null || text.isEmpty()) ? c.getString(R.string.ring_default_text) : text;
            // The full-screen intent and the content intent both open FoundActivity. Ongoing keeps
            // the notification from being swiped away.
            return new Notification.Builder(c, CH_RING)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(c.getString(R.string.ring_title, from))
                    .setContentText(body)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(full, true)
                    .setContentIntent(full)
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null,
                            c.getString(R.string.found_button), found).build())
                    .build();
        }

        // Fallback when the service can't start in the foreground: a
        // notification that opens the app when tapped.
        static void missed(Context c) {
            // Channels are created here too, because this path runs without the service having
            // started.
            channels(c);
            PendingIntent open = PendingIntent.getActivity(c, 3,
                    new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE);
            try {
                // Id 8 differs from NOTIF_ID, so this notification is neither replaced by the
                // service notification nor removed with it. A SecurityException from notify is
                // ignored.
                c.getSystemService(NotificationManager.class).notify(8,
                        new Notification.Builder(c, CH_RING)
                                .setSmallIcon(R.drawable.ic_stat)
                                .setContentTitle(c.getString(R.string.missed_title))
                                .setContentText(c.getString(R.string.missed_text))
                                .setContentIntent(open)
                                .setAutoCancel(true)
                                .build());
            } catch (SecurityException ignored) {}
        }
    }
}
