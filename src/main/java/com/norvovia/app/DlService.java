/*
 * Runs the download worker inside a started foreground service. Each start command first puts the
 * service in the foreground with an indeterminate notification, then starts a worker thread
 * running TaskRunnable mode 0 only if none is alive. buildNotification turns a percent and an item
 * name into the notification, creating the download channel first when the platform needs one.
 */
package com.norvovia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.media.MediaFormatHelper;
import app.media.NotificationHelper;
import app.media.TaskRunnable;

/** Runs the download queue in the foreground (notification 41) until nothing is queued. */
public class DlService extends Service {
    public long lastNotifyTime = 0L;
    public Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A percent of -1 gives an indeterminate bar; the notification must exist before the
        // service can go foreground.
        Notification n = buildNotification(-1, "");
        if (Build.VERSION.SDK_INT >= 29) MediaFormatHelper.startForegroundWithType(this, n);
        else startForeground(41, n);
        // A repeated start while the worker is still running reuses it, so there is never a second
        // worker thread.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new TaskRunnable(this, 0));
            worker.start();
        }
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    public Notification buildNotification(int percent, String name) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist from API 26 on, and the channel is created only when it is missing.
            if (NotificationHelper.getDownloadChannel(nm) == null)
                nm.createNotificationChannel(NotificationHelper.createDownloadChannel());
            b = NotificationHelper.createDownloadBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
                .setContentTitle(name == null || name.isEmpty() ? "Downloads" : name);
        // For example, percent 40 gives a bar at 40 of 100 and the text "40%"; any negative value
        // shows a busy bar with no text.
        if (percent >= 0) b.setProgress(100, percent, false).setContentText(percent + "%");
        else b.setProgress(0, 0, true);
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is used only through start commands.
        return null;
    }
}
