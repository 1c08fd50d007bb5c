/*
 * Keeps one persisted job with fixed ID 41 that sends a hello about hourly whenever any network is
 * available, and does nothing while the phone is not in a family.
 */
package com.drarerel.ring;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

// Hourly heartbeat: sends a hello to the server while the phone is in a family.
public class HelloJob extends JobService {

    private static final int ID = 41;

    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Repeated calls from app start and boot keep the existing schedule instead of replacing
        // it.
        if (js.getPendingJob(ID) != null) return;
        js.schedule(new JobInfo.Builder(ID, new ComponentName(ctx, HelloJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(60 * 60 * 1000L)
            .setPersisted(true)
            .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false reports no pending work; the periodic job stays scheduled.
        if (!Api.inFamily(this)) return false;
        new Thread(() -> {
            try { Api.hello(this); } catch (Exception ignored) {}
            // Always marked done without a reschedule, even when hello throws.
            jobFinished(params, false);
        }, "ring-job").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the scheduler to run the job again if it is stopped before jobFinished.
        return true; // retry later
    }
}
