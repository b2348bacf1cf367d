package com.calberel.kaplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Started by MainActivity. When the user removes the app's task from the recent apps, it clears
 * the ongoing notification that would otherwise stay in the shade, then stops itself.
 */
public class DestroyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManagerCompat.from(this).cancelAll();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
