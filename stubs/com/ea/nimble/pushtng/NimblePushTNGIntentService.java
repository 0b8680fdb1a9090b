/*
 * Stand-in for the Nimble push SDK's base intent service, which is not served:
 * hands each push to the subclass and then releases the receiver's wake lock.
 */
package com.ea.nimble.pushtng;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class NimblePushTNGIntentService extends IntentService {

    public NimblePushTNGIntentService() {
        super("NimblePushTNGIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        onHandleMessage(intent);
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected abstract void onHandleMessage(Intent intent);

    protected abstract void customizeNotification(NotificationCompat.Builder notification, Bundle extras);

    protected abstract boolean displayNotification(Bundle extras);

    /**
     * Whether this app's process is the one the user is looking at.
     */
    protected boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
