/*
 * Runs CustomNimblePushTNGIntentService on pushes that go through the manifest's receiver, in the
 * same way as the GcmIntentService tests and reusing their helpers. Foreground or background state
 * is set through the importance of the current process in the shadow ActivityManager. The tests
 * then check which notifications were posted, which broadcasts were forwarded, and what was
 * logged.
 */
package com.ea.cordova.nimble;

import static com.ea.eadp.pushnotification.forwarding.GcmIntentServiceTest.FORWARD;
import static com.ea.eadp.pushnotification.forwarding.GcmIntentServiceTest.lastBroadcast;
import static com.ea.eadp.pushnotification.forwarding.GcmIntentServiceTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomNimblePushTNGIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Makes the current process, matched by its pid, the only running process, so anything that
     * asks for this process's importance gets the given value.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Broadcasts a push and runs the service that the manifest's receiver started. */
    private void receive(Intent push) {
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Idling the main looper lets the receiver run, and the receiver queues the start of the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted(app, CustomNimblePushTNGIntentService.class);
        // Creates the service through Robolectric and calls onHandleMessage directly with the
        // intent the receiver built.
        Robolectric.buildService(CustomNimblePushTNGIntentService.class, started).create().get()
                .onHandleMessage(started);
    }

    @Test
    public void pushesWithTheSameAlertShareOneNotification() {
        // Cached importance means background, so the pushes become notifications.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        receive(new Intent().putExtra("alert", "Sale").putExtra("pushId", "p1"));
        receive(new Intent().putExtra("alert", "Sale").putExtra("pushId", "p2"));

        // The notification's tag is the hash code of the alert text and its id is 0, so the second
        // "Sale" push replaces the first and only one notification remains.
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification("" + "Sale".hashCode(), 0);
        assertEquals("Push Notification", shadowOf(notification).getContentTitle());
        assertEquals("Sale", shadowOf(notification).getContentText());
    }

    @Test
    public void pushInForegroundIsForwardedAtOnce() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The ensEvents extra is expected to be logged under the CordovaNimble tag, as the last
        // assertion checks.
        receive(new Intent().putExtra("alert", "Sale").putExtra("ensEvents", "all"));

        Intent forwarded = lastBroadcast(app);
        assertEquals(FORWARD, forwarded.getAction());
        assertEquals("Sale", forwarded.getStringExtra("alert"));
        // In the foreground the push is forwarded as a broadcast and no notification is posted.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(ShadowLog.getLogsForTag("CordovaNimble").stream()
                .anyMatch(log -> log.msg.contains("ensEvents")));
    }
}
