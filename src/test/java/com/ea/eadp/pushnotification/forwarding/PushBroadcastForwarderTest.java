/*
 * Sends the FORWARD broadcast that a notification tap would send and checks which activity the
 * forwarder opens. A deep link opens as an ACTION_VIEW intent, a RoboGuice binding named
 * notification.activity.name picks the activity, and with neither the launcher activity opens.
 * Opening is tracked on the MockWebServer at port 18089. The injector is destroyed after each test
 * so the binding made in boundActivityOpens does not carry over.
 */
package com.ea.eadp.pushnotification.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class PushBroadcastForwarderTest {

    /**
     * Empty activity whose class name serves only as the bound value.
     */
    public static class BoundActivity extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer pushServer = new MockWebServer();

    @Before
    public void startPushServer() throws Exception {
        pushServer.start(18089);
    }

    @After
    public void stop() throws Exception {
        pushServer.shutdown();
        RoboGuice.destroyInjector(app);
    }

    /** Sends the notification's tap broadcast and returns the activity it opened. */
    private Intent tap(Intent payload) {
        app.sendBroadcast(payload.setAction(GcmIntentServiceTest.FORWARD));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the forwarder started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void deepLinkIsOpenedAndOpeningTracked() throws Exception {
        // With a deepLinkUrl the payload's extras travel on a VIEW intent, and a
        // NOTIFICATION_OPENED event carrying pushId and pnType is posted.
        Intent opened = tap(new Intent().putExtra("pushId", "p1").putExtra("pnType", "promo")
                .putExtra("deepLinkUrl", "shop://offers/1"));

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("shop://offers/1"), opened.getData());
        assertEquals("p1", opened.getStringExtra("pushId"));
        String body = pushServer.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("\"pushId\":\"p1\"") && body.contains("\"pnType\":\"promo\"")
                && body.contains("NOTIFICATION_OPENED"));
    }

    @Test
    public void withoutDeepLinkOrBindingTheLauncherActivityOpens() {
        Intent opened = tap(new Intent().putExtra("alert", "Hello"));

        // The launcher activity comes from the test manifest, and the payload's extras are copied
        // onto it.
        assertEquals("org.apache.cordova.CordovaActivity", opened.getComponent().getClassName());
        assertEquals("Hello", opened.getStringExtra("alert"));
    }

    @Test
    public void boundActivityOpens() {
        // Installs an injector with the default module plus a constant naming BoundActivity under
        // notification.activity.name, which overrides the launcher fallback.
        RoboGuice.setBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bindConstant().annotatedWith(Names.named("notification.activity.name"))
                                .to(BoundActivity.class.getName());
                    }
                });

        assertEquals(BoundActivity.class.getName(), tap(new Intent().putExtra("alert", "Hello")).getComponent().getClassName());
    }
}
