/*
 * Runs GcmIntentService on GCM messages that are broadcast through the manifest's receiver,
 * covering three paths: a background message posts a notification and sends a tracking event, a
 * foreground message is forwarded at once, and a send error is only logged. Tracking events are
 * expected at a MockWebServer on the fixed port 18089. FORWARD, nextStarted and lastBroadcast are
 * public so that the Nimble service test can reuse them.
 */
package com.ea.eadp.pushnotification.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ea.eadp.pushnotification.services.impl.PushService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /**
     * Action used both by the immediate forward and by the tap intent of a notification.
     */
    public static final String FORWARD = "com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer pushServer = new MockWebServer();

    @Before
    public void startPushServer() throws Exception {
        // The port is fixed because PushService reads its URL from manifest meta-data rather than
        // taking it from the test.
        pushServer.start(18089);
    }

    @After
    public void stop() throws Exception {
        pushServer.shutdown();
        // The flag is static, so it is reset here to keep a foreground test from leaking into the
        // next test.
        PushService.inForeground = false;
    }

    /** Takes the started services in turn up to the next one of the given class. */
    public static Intent nextStarted(Application app, Class<?> service) {
        Intent started;
        // Skips services of other classes that were started along the way; once the queue is
        // empty, started is null and the loop ends in a NullPointerException.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        return started;
    }

    /** Broadcasts a GCM message and runs the service that the manifest's receiver started. */
    private void receive(Intent message) {
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted(app, GcmIntentService.class);
        // Creates the service and calls onHandleIntent on the calling thread, so the notification
        // and forward are in place when this returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    public static Intent lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Both the test's own RECEIVE broadcast and anything the service sends are recorded, so
        // the last one shows whether the service broadcast at all.
        return sent.get(sent.size() - 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageInBackgroundPostsNotificationAndTracksReceipt() throws Exception {
        receive(new Intent().putExtra("alert", "Hello").putExtra("pushId", "p1").putExtra("pnType", "promo"));

        // A background message is posted with its pushId as tag and -1 as id.
        Notification notification = shadowOf(notifications()).getNotification("p1", -1);
        assertEquals("Push Notification", shadowOf(notification).getContentTitle());
        assertEquals("Hello", shadowOf(notification).getContentText());
        Intent onTap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FORWARD, onTap.getAction());
        assertEquals("p1", onTap.getStringExtra("pushId"));
        // PushService posts from its own thread, so this waits up to 5 seconds; if nothing
        // arrives, event is null and the next line throws.
        RecordedRequest event = pushServer.takeRequest(5, TimeUnit.SECONDS);
        String body = event.getBody().readUtf8();
        assertTrue(body, body.contains("\"pushId\":\"p1\"") && body.contains("\"pnType\":\"promo\"")
                && body.contains("NOTIFICATION_RECEIVED"));

        receive(new Intent().putExtra("alert", "Bye").putExtra("pushId", "p2"));
        // A second message must not change the extras of the first notification's pending intent,
        // so each tap still reports its own pushId.
        assertEquals("p1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushId"));
    }

    @Test
    public void messageInForegroundIsForwardedAtOnce() {
        PushService.inForeground = true;
        receive(new Intent().putExtra("alert", "Hello"));

        Intent forwarded = lastBroadcast(app);
        assertEquals(FORWARD, forwarded.getAction());
        assertEquals("Hello", forwarded.getStringExtra("alert"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void sendErrorIsOnlyLogged() {
        // A send_error message is neither shown nor forwarded, so the last broadcast is still the
        // test's RECEIVE.
        receive(new Intent().putExtra("alert", "Hello").putExtra("message_type", "send_error"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", lastBroadcast(app).getAction());
    }
}
