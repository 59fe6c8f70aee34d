/*
 * Polls the server for research jobs and posts one notification for each newly resolved job.
 * schedule registers a persisted periodic job every 15 minutes on any network, with AppUpdateJob
 * as the job component, unless a job with this id is pending. check reads the stored token and
 * fetches the job list. Each resolved job with a well-formed id and no stored notice flag gets a
 * notification opening NexusNativeActivity. It then gets the flag in shared preferences, so no job
 * is announced twice. The parsed server response is returned to the caller.
 */
package eu.galvivo.creator.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodieke controle op afgeronde onderzoeken, met één melding per resultaat. */
public final class ResearchNotifications {
    /**
     * The pending check in schedule looks the job up by this id.
     */
    public static final int JOB = 48112;
    private ResearchNotifications() {}

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // When a job is already pending nothing is rescheduled, so repeated calls keep the
        // existing period.
        if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, AppUpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L)
            .setPersisted(true).build());
    }

    public static JSONObject check(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE);
        String token = new SecretStore(context).read();
        // Without a token no request is made and an empty job list is returned.
        if (token.isEmpty()) return new JSONObject().put("jobs", new JSONArray());
        // The endpoint is read from preferences, with a fixed default when none is stored.
        JSONObject response = new HiveHttp(context, prefs.getString("endpoint",
            "https://192.168.68.107:8943"), token)
            .request("GET", "/v1/mobile/desktop/research", null, null).json();
        JSONArray jobs = response.optJSONArray("jobs");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int index = 0; jobs != null && index < jobs.length(); index++) {
            JSONObject job = jobs.optJSONObject(index); if (job == null) continue;
            if (!"resolved".equals(job.optString("state"))) continue;
            String jobId = job.optString("id");
            // Only ids of exactly 36 lowercase hex digits and dashes pass; others are skipped.
            if (!jobId.matches("[a-f0-9-]{36}")) continue;
            String key = "research-notice:" + jobId;
            // Skipped jobs are not flagged, so they are tried again on a later check once
            // notifications are allowed.
            if (prefs.getBoolean(key, false) || manager == null || !manager.areNotificationsEnabled()) continue;
            // From API 33 posting also needs the runtime POST_NOTIFICATIONS permission.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) continue;
            manager.createNotificationChannel(new NotificationChannel("hive-research",
                AppLanguage.t(context, "Onderzoek"), NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(context, NexusNativeActivity.class)
                .putExtra("openResearch", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // jobId.hashCode serves as request code and notification id, so each job gets its own
            // PendingIntent and notification.
            PendingIntent target = PendingIntent.getActivity(context, jobId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(jobId.hashCode(), new Notification.Builder(context, "hive-research")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(AppLanguage.t(context, "Onderzoek afgerond"))
                .setContentText(AppLanguage.t(context, "Open Hive voor het gecontroleerde resultaat."))
                .setContentIntent(target).setAutoCancel(true).setOnlyAlertOnce(true).build());
            // The flag is written only after notify, so an exception before this point leaves the
            // job for the next check.
            prefs.edit().putBoolean(key, true).apply();
        }
        return response;
    }
}
