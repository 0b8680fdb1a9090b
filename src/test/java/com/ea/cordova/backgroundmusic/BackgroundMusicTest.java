/*
 * Drives the BackgroundMusic Cordova plugin the way Cordova does: a real PluginManager is loaded
 * from the app's config.xml and uses a proxy web view that records every PluginResult sent to the
 * page. Each test seeds the shadow AudioManager, calls an action through exec, and then checks the
 * recorded results together with the focus requests and abandoned listener that the shadow
 * captured. The listener from the plugin's focus request is called directly to simulate focus
 * changes.
 */
package com.ea.cordova.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** Runs the plugin as Cordova does: registered by res/xml/config.xml, called through PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest {

    /** The host activity, whose system services are the application's. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Routing through the application means the plugin and the test work on one AudioManager,
         * so the shadow's settings and recorded requests are the ones the plugin uses.
         */
        @Override
        public Object getSystemService(String name) {
            return RuntimeEnvironment.getApplication().getSystemService(name);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests set the music-active flag and the next focus response on this shadow, and read
     * back the last request and abandoned listener from it.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    /**
     * Results in the order the plugin sent them; only the proxy's sendPluginResult branch appends
     * to it.
     */
    private final List<PluginResult> page = new ArrayList<>();
    private PluginManager pluginManager;

    @Before
    public void loadPlugins() {
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(app);
        // Besides recording sendPluginResult, the proxy answers getPreferences with empty
        // preferences, and every other call returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        page.add((PluginResult) args[0]);
                    }
                    return method.getName().equals("getPreferences") ? new CordovaPreferences() : null;
                });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(new HostActivity()),
                config.getPluginEntries());
    }

    private PluginResult exec(String action) {
        // Uses the callback id "callback1" with an empty JSON argument array; the answer is read
        // back from page, so the action must send a result before exec returns.
        pluginManager.exec("BackgroundMusic", action, "callback1", "[]");
        return lastResult();
    }

    private PluginResult lastResult() {
        // Throws IndexOutOfBoundsException if nothing has been sent yet.
        return page.get(page.size() - 1);
    }

    /**
     * Every answer checked here must also keep its callback open for later focus reports.
     */
    private void assertKept(String message, PluginResult result) {
        assertEquals(message, result.getStrMessage());
        assertTrue(result.getKeepCallback());
    }

    @Test
    public void setupTakesFocus() {
        // Setup asks for full AUDIOFOCUS_GAIN; music that starts afterwards is reported as not
        // playing, since the plugin now holds focus.
        assertKept("setup", exec("setupChangeListener"));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        audio.setIsMusicActive(true);
        assertKept("false", exec("isPlaying"));
    }

    @Test
    public void setupLeavesFocusToMusicAlreadyPlaying() {
        // Music already active before setup means no focus request is made, and isPlaying answers
        // "true".
        audio.setIsMusicActive(true);
        assertKept("setup", exec("setupChangeListener"));
        assertNull(audio.getLastAudioFocusRequest());
        assertKept("true", exec("isPlaying"));
    }

    @Test
    public void requestAudioFocusAnswersOkEvenWhenRefused() {
        audio.setIsMusicActive(true);
        // Even a refused request is answered with status OK and a kept callback.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        PluginResult result = exec("requestAudioFocus");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getKeepCallback());
        assertKept("true", exec("isPlaying"));
    }

    @Test
    public void focusChangesReachTheKeptCallback() {
        exec("setupChangeListener");
        // The listener the plugin registered with its focus request, used here to deliver focus
        // changes by hand.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        // A transient loss reports "started", a regain reports "stopped", and a full loss reports
        // "started" again and also abandons focus with the same listener.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertKept("backgroundmusicstarted", lastResult());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertKept("backgroundmusicstopped", lastResult());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertKept("backgroundmusicstarted", lastResult());
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void focusChangesBeforeSetupAreNotReported() {
        // requestAudioFocus alone registers a listener but no callback for reports, so the page
        // size measured here must not grow.
        exec("requestAudioFocus");
        int sent = page.size();
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A full loss is still handled by abandoning focus, even though nothing is reported.
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
        assertEquals(sent, page.size());
    }

    @Test
    public void otherActionsAreInvalid() {
        // Any action name the plugin does not know is answered with INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("play").getStatus());
    }
}
