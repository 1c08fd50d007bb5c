/*
 * Robolectric tests of what happens at app start, at boot and on the hourly heartbeat. Each test
 * that calls the server opens a Stub in try-with-resources, so the python process is stopped even
 * when an assertion fails. Stub.join writes the token and "me" preferences before any call that
 * needs membership. Results are checked through the lines the server printed and the "ring"
 * preferences that Api.sp returns.
 */
package com.drarerel.ring;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Parcel;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The Application that Robolectric built from the manifest, so checking it is a RingApp checks
     * the manifest's application entry.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler js = app.getSystemService(JobScheduler.class);

    @Test
    public void appStartSchedulesHelloJobAndOpensLauncher() {
        assertTrue(app instanceof RingApp);
        // Job id 41 must already be pending from app start; if nothing is scheduled, getPendingJob
        // returns null and the next line throws.
        JobInfo job = js.getPendingJob(41);
        // One hour: 60 * 60 * 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        HelloJob.schedule(app);
        // assertSame checks identity, so calling schedule again must leave the existing job in
        // place rather than replace it.
        assertSame(job, js.getPendingJob(41));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume; the activity must not have finished itself during
        // them.
        assertFalse(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isFinishing());
    }

    @Test
    public void bootSchedulesHelloJobAndSendsHello() throws Exception {
        try (Stub s = new Stub()) {
            Stub.join(app, "token-kid", "m2");
            // Clears the job scheduled at app start, so the pending job checked below can only
            // come from the boot broadcast.
            js.cancelAll();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The hello runs off the main thread; until keeps idling the main looper and polls
            // until the answer has been cached under "family".
            Stub.until(() -> Api.sp(app).contains("family"));
            assertNotNull(js.getPendingJob(41));
            assertEquals(1, s.count("/api/hello from m2"));
        }
    }

    @Test
    public void heartbeatSendsHelloOnlyInFamily() throws Exception {
        try (Stub s = new Stub()) {
            HelloJob job = Robolectric.buildService(HelloJob.class).create().get();
            job.onBind(new Intent());
            // An empty parcel is enough here, because the job never reads the parameters'
            // contents.
            JobParameters params = JobParameters.CREATOR.createFromParcel(Parcel.obtain());
            // Without a token the job returns false, meaning no work is left running.
            assertFalse(job.onStartJob(params));
            Stub.join(app, "token-kid", "m2");
            // A sticky battery broadcast with level 150 of scale 200 is reported as 75 percent,
            // and status FULL is reported as charging true.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
            // true means the hello continues on another thread after onStartJob returns.
            assertTrue(job.onStartJob(params));
            Stub.until(() -> Api.sp(app).contains("family"));
            assertEquals(1, s.count("/api/hello from m2 {\"app\": \"1.0.1\", \"battery\": 75, \"charging\": true}"));
            // Exactly one hello in total shows that the first, refused onStartJob sent nothing.
            assertEquals(1, s.count("/api/hello"));
            assertEquals("m2", new JSONObject(Api.sp(app).getString("family", "")).getString("me"));
        }
    }

    @Test
    public void newTokenIsStoredAndSentInHello() throws Exception {
        try (Stub s = new Stub()) {
            Stub.join(app, "token-kid", "m2");
            Robolectric.buildService(FcmService.class).create().get().onNewToken("fcm-1");
            assertEquals("fcm-1", Api.sp(app).getString("fcm", ""));
            // await polls instead of counting once, because the hello carrying the new token is
            // sent asynchronously.
            s.await("\"fcm\": \"fcm-1\"");
        }
    }

    @Test
    public void helloLeavesOutUnknownBatteryAndCachesOnlyAnOkAnswer() throws Exception {
        // Seeds a stale snapshot and helloAt = 1, so the test can see whether a refused hello
        // overwrites either of them.
        Api.sp(app).edit().putString("family", "old").putLong("helloAt", 1).apply();
        try (Stub s = new Stub()) {
            // Without a token the server refuses, and the cached snapshot stays.
            assertEquals("not_in_family", Api.hello(app).getString("error"));
            assertEquals("old", Api.sp(app).getString("family", ""));
            assertEquals(1, Api.sp(app).getLong("helloAt", 0));

            Stub.join(app, "token-kid", "m2");
            assertTrue(Api.hello(app).getBoolean("ok"));
            // This test sent no battery broadcast, so the battery key is left out and charging is
            // false.
            assertEquals(1, s.count("/api/hello from m2 {\"app\": \"1.0.1\", \"charging\": false}"));
            // After an OK answer, helloAt is replaced by a value larger than the seeded 1.
            assertTrue(Api.sp(app).getLong("helloAt", 0) > 1);
        }
    }

    @Test
    public void onlyNotInFamilyDropsMembership() throws Exception {
        try (Stub s = new Stub()) {
            Stub.join(app, "token-kid", "m2");
            Api.sp(app).edit().putString("family", "{}").apply();
            // An HTTP 404 comes back as the error "http_404", and ring_not_found is passed through
            // from the server; neither of them drops membership.
            assertEquals("http_404", Api.call(app, "POST", "/api/nope", new JSONObject()).getString("error"));
            assertEquals("ring_not_found", Api.call(app, "POST", "/api/ring/r9/state",
                    new JSONObject().put("state", "found")).getString("error"));
            assertTrue(Api.inFamily(app));

            // The server refuses this token with not_in_family, which must clear both "me" and
            // "family".
            Stub.join(app, "token-gone", "m9");
            assertEquals("not_in_family", Api.call(app, "POST", "/api/inbox", new JSONObject()).getString("error"));
            assertFalse(Api.inFamily(app));
            assertFalse(Api.sp(app).contains("me"));
            assertFalse(Api.sp(app).contains("family"));
        }
    }
}
