/*
 * Robolectric tests of ringing, from push to stop. A ring push starts RingService, which fetches
 * the inbox and rings its first ring with sound, vibration, torch blinks, a notification and
 * FoundActivity. The service then reports the ring's state and stops itself. The tests drive the
 * service by hand: runNextService runs the first start as startId 1, and later starts go through
 * startCommand with increasing ids. Setup records every MediaPlayer created, so the size of
 * players shows how many times ringing began.
 */
package com.drarerel.ring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final AudioManager am = app.getSystemService(AudioManager.class);
    private final CameraManager cm = app.getSystemService(CameraManager.class);
    private final Vibrator vib = app.getSystemService(Vibrator.class);
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void phone() {
        // An alarm sound to play and a camera with a flash.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Records each MediaPlayer as it is created; the tests read players.get(0) as the ring's
        // sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", flash);
        // Alarm volume 2 is the baseline that must come back after ringing (see the timeout test).
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    }

    @Test
    public void ringPushFetchesTheInboxAndRingsItsFirstRing() throws Exception {
        try (Stub s = new Stub()) {
            FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
            fcm.onMessageReceived(push("ring"));
            Stub.join(app, "token-kid", "m2");
            fcm.onMessageReceived(push("other"));
            // Neither the ring push sent before joining nor the push of type "other" may start a
            // service.
            assertNull(shadowOf(app).peekNextStartedService());

            fcm.onMessageReceived(push("ring"));
            ServiceController<RingService> c = runNextService();
            // A second push while the inbox fetch runs, and a third while ringing, are dropped.
            fcm.onMessageReceived(push("ring"));
            // The dropped push still starts the service, here as startId 2, and this start must
            // not begin a second fetch.
            c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            Stub.until(() -> "Mom is ringing".equals(ringTitle()));
            Notification n = shadowOf(nm).getNotification(RingService.NOTIF_ID);
            assertEquals("Where is your phone?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(RingService.CH_RING, n.getChannelId());
            assertNotNull(n.fullScreenIntent);
            assertEquals(RingService.ACT_FOUND, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

            fcm.onMessageReceived(push("ring"));
            // A start arriving during ringing (startId 3) must leave the ring and its title
            // unchanged.
            c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
            assertEquals("Mom is ringing", ringTitle());
            assertEquals(1, s.count("/api/inbox"));
            // One inbox request and one player prove that both extra pushes were dropped.
            assertEquals(1, players.size());
        }
    }

    @Test
    public void ringingSoundsVibratesBlinksAndTimesOutAfterAtLeastFiveSeconds() throws Exception {
        try (Stub s = new Stub()) {
            Stub.join(app, "token-mom", "m1");
            RingService.fetch(app);
            ServiceController<RingService> c = runNextService();
            Stub.until(() -> "Kid is ringing".equals(ringTitle()));
            // A ring without its own text shows ring_default_text.
            assertEquals(app.getString(R.string.ring_default_text), shadowOf(nm)
                    .getNotification(RingService.NOTIF_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Ringing raises the alarm stream to its maximum volume.
            assertEquals(max, am.getStreamVolume(AudioManager.STREAM_ALARM));
            assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
            assertTrue(shadowOf(vib).isVibrating());
            assertTrue(shadowOf(cm).getTorchMode("0"));
            // The torch is on when ringing starts and is off 450 ms later, so it blinks.
            idleFor(450);
            assertFalse(shadowOf(cm).getTorchMode("0"));
            // Up to 4999 ms the service has not stopped; the single millisecond after that makes
            // 5000 ms and triggers the timeout.
            idleFor(4999 - 450);
            assertFalse(shadowOf(c.get()).isStoppedBySelf());

            idleFor(1);
            s.await("ring r2 state timeout");
            assertTrue(shadowOf(c.get()).isStoppedBySelf());
            // Stopping restores the alarm volume set in phone().
            assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
            assertTrue(shadowOf(vib).isCancelled());
            assertFalse(shadowOf(cm).getTorchMode("0"));
        }
    }

    @Test
    public void foundReportsTheRingAndClosesTheScreen() throws Exception {
        try (Stub s = new Stub()) {
            // found with no ring in progress just stops the service.
            RingService.found(app);
            assertTrue(shadowOf(runNextService().get()).isStoppedBySelf());

            Stub.join(app, "token-kid", "m2");
            RingService.fetch(app);
            ServiceController<RingService> c = runNextService();
            // Ringing starts FoundActivity; the test waits until Robolectric has recorded that
            // start.
            Stub.until(() -> shadowOf(app).peekNextStartedActivity() != null);
            Activity screen = Robolectric.buildActivity(FoundActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            List<String> shown = texts(screen);
            assertTrue(shown.contains("Mom is ringing") && shown.contains("Where is your phone?"));
            button(screen).performClick();
            // Clicking Found starts the service again (startId 2), which reports "found" and
            // stops.
            c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            s.await("ring r1 state found");
            assertEquals(1, s.count("/state"));
            assertTrue(screen.isFinishing());
            assertTrue(shadowOf(c.get()).isStoppedBySelf());
            assertFalse(players.get(0).isPlaying());
        }
    }

    @Test
    public void selfTestRingsThisPhoneForFifteenSecondsAndReportsNothing() throws Exception {
        try (Stub s = new Stub()) {
            Stub.join(app, "token-kid", "m2");
            // The self-test button is the only Button on MainActivity.
            button(Robolectric.buildActivity(MainActivity.class).setup().get()).performClick();
            ServiceController<RingService> c = runNextService();
            assertEquals("This phone is ringing", ringTitle());
            // FoundActivity.lastText is static, so it can be read without building the activity.
            assertEquals(app.getString(R.string.ring_selftest_text), FoundActivity.lastText);
            // The self-test rings for 15000 ms: 14999 ms is still ringing, and 1 ms more stops it.
            idleFor(14999);
            assertFalse(shadowOf(c.get()).isStoppedBySelf());
            idleFor(1);
            assertTrue(shadowOf(c.get()).isStoppedBySelf());
            // Gives any background request time to arrive, then count("") matches every line the
            // server printed after "listening", so 0 means nothing was sent.
            Thread.sleep(300);
            assertEquals(0, s.count(""));
        }
    }

    @Test
    public void refusedForegroundStartPostsMissedNotificationOpeningMainActivity() throws Exception {
        // A wrapper whose startForegroundService throws makes the foreground start refused; fetch
        // must then post notification 8 instead.
        RingService.fetch(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("foreground start not allowed");
            }
        });
        Notification n = shadowOf(nm).getNotification(8);
        assertEquals(app.getString(R.string.missed_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent records the activity start in Robolectric, so the next
        // started activity can be checked.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyInboxOrFailedFetchStopsWithoutRinging() throws Exception {
        // No Stub is running yet, so this fetch cannot reach the server and must still stop the
        // service.
        Stub.join(app, "token-dad", "m3");
        RingService.fetch(app);
        ServiceController<RingService> failed = runNextService();
        Stub.until(() -> shadowOf(failed.get()).isStoppedBySelf());
        try (Stub s = new Stub()) {
            RingService.fetch(app);
            ServiceController<RingService> empty = runNextService();
            Stub.until(() -> shadowOf(empty.get()).isStoppedBySelf());
            // The second fetch reaches the server exactly once and finds nothing to ring.
            assertEquals(1, s.count("/api/inbox from m3"));
        }
        // No player was created and no screen was opened for either fetch.
        assertTrue(players.isEmpty());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    private static RemoteMessage push(String t) {
        // The push type travels in the data key "t".
        Bundle data = new Bundle();
        data.putString("t", t);
        return new RemoteMessage(data);
    }

    // The host's part: the service the app started, run with the intent it was started with.
    private ServiceController<RingService> runNextService() {
        return Robolectric.buildService(RingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /**
     * Returns null while no ring notification has been posted.
     */
    private String ringTitle() {
        Notification n = shadowOf(nm).getNotification(RingService.NOTIF_ID);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due within that time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Button extends TextView, so button labels are included too.
     */
    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /**
     * Returns the first Button in depth-first order, or fails the test if there is none.
     */
    private static Button button(Activity a) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof Button) return (Button) v;
        }
        throw new AssertionError("no button");
    }

    /**
     * Pre-order, depth-first walk that includes the root; StartApp also uses it.
     */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
