/*
 * Runs the periodic background update check scheduled by AppUpdates.schedule: a worker thread
 * downloads and posts the ready notification, then tells the scheduler whether it is done or needs
 * a retry.
 */
package eu.galvivo.creator.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AppUpdateJob extends JobService {
    /**
     * Volatile because onStopJob sets it on the main thread while the worker reads it; once it is
     * set, the worker neither notifies nor calls jobFinished.
     */
    private volatile boolean stopped;

    @Override public boolean onStartJob(JobParameters parameters) {
        // Returning false tells the scheduler that no work is running, as happens for a foreign
        // job id or when automatic updates are off.
        if (parameters.getJobId() != AppUpdates.JOB || !AppUpdates.enabled(this)) return false;
        stopped = false;
        new Thread(() -> {
            boolean retry = false;
            try {
                AppUpdates.Result result = AppUpdates.check(this, true);
                if (!stopped && AppUpdates.enabled(this)) {
                    AppUpdates.notifyReady(this, result);
                }
            } catch (Exception failure) {
                // Any failure, including AppUpdates.Busy, asks the scheduler to retry this run
                // under its back-off policy.
                retry = true;
            } finally {
                if (!stopped) jobFinished(parameters, retry);
            }
        }, "Hive Chat app-update").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        // Asks for a reschedule only while this job is still the update job and updates are still
        // enabled.
        return parameters.getJobId() == AppUpdates.JOB && AppUpdates.enabled(this);
    }
}
