/*
 * Keeps application-wide state: a list of live activities, so that one of them can finish all the
 * others, and startup work for the process. onCreate does the small setup that later code depends
 * on, timed by a trace session, and moves the heavier initialisation onto a background pool
 * thread.
 */
package com.android.camera.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.os.AsyncTask;

import com.android.camera.VolumeManager;

import appcore.Initializer;

import events.CameraEvents;

import logging.Log2;

import app.camera.capture.CaptureReporter;

import trace.TraceSession;
import trace.Tracer2;

import app.camera.util.AppContext;
import app.camera.util.AsyncTasks;
import app.camera.util.BoostUtil;
import app.camera.util.CameraEnvironment;

import java.util.ArrayList;
import java.util.List;

public class CameraApp extends Application {

    private Log2.LogTag LOG = new Log2.LogTag("CameraApp");
    /**
     * Entries are added and removed only by callers through addActivity and removeActivity;
     * finishing an activity here does not take it off the list.
     */
    private List<Activity> activities = new ArrayList<>();

    private void cancelAllNotifications() {
        NotificationManager notificationManager = CameraEnvironment.getInstance().getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishOtherActivities(Activity activity) {
        for (Activity a : activities) {
            // Compares by reference, so only the exact instance passed in is spared. An activity
            // added twice is finished once per entry.
            if (activity != a) {
                Log2.debug(LOG, "finishActiveCameraActivity Activity = " + a.toString());
                a.finish();
            }
        }
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TraceSession oncreate = Tracer2.getInstance().startSession("CameraApp onCreate()");
        CameraEvents.setLevel(0);
        // AppContext must be set up before the background task is queued, because that task reads
        // AppContext.getInstance().getContext().
        AppContext.init(getApplicationContext());
        oncreate.mark("AndroidContext.initialize");

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // Runs on a pool thread, off the main thread. Initializer runs in a further async
                // task, so its order relative to CaptureReporter init and cancelling notifications
                // is not fixed.
                BoostUtil.getInstance().acquireCpuLock(3000);
                VolumeManager.getInstance().updateVolumes();
                AsyncTasks.execute(new Runnable() {

                    @Override
                    public void run() {
                        Initializer.getInstance().init(AppContext.getInstance()
                                .getContext());
                    }
                });
                CaptureReporter.getInstance().init(AppContext.getInstance()
                        .getContext());
                cancelAllNotifications();
            }
        });

        oncreate.mark("AsyncTask execute");
        // The session measures only the main-thread part of startup, since the background work may
        // still be running when it stops.
        oncreate.stop();
    }
}
