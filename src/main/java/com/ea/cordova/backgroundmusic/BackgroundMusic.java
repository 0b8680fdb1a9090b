/*
 * Cordova plugin that tracks Android audio focus and reports to JavaScript whether music from
 * elsewhere is playing. The setupChangeListener action stores its callback and requests focus only
 * if no other music is active. From then on, the listener sends "backgroundmusicstarted" or
 * "backgroundmusicstopped" through that kept callback as focus is lost or regained. hasAudioFocus
 * is shared by the listener, requestAudioFocus and isBackgroundMusicPlaying.
 */
package com.ea.cordova.backgroundmusic;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class BackgroundMusic extends CordovaPlugin {

    protected static final String LOG_TAG = "BackgroundMusic";

    /**
     * Stays null until setupChangeListener runs, and is then reused for every later focus-change
     * result.
     */
    protected CallbackContext connectionCallbackContext;
    protected AudioManager audioManager;
    /**
     * Set true on a granted request or AUDIOFOCUS_GAIN, and false on either kind of loss.
     */
    private boolean hasAudioFocus = false;


    /**
     * Focus changes other than the three handled here, such as AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
     * are ignored and leave hasAudioFocus unchanged.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d(LOG_TAG, "onAudioFocusChange");

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause playback
                Log.d(LOG_TAG, "Pause playback");
                hasAudioFocus = false;

                PluginResult result = new PluginResult(PluginResult.Status.OK, "backgroundmusicstarted");
                // Keeping the callback lets each later focus change reach the same JavaScript
                // callback.
                result.setKeepCallback(true);
                // connectionCallbackContext is assigned only by the setupChangeListener action, so
                // changes before that action are not reported.
                if (connectionCallbackContext != null) {
                    connectionCallbackContext.sendPluginResult(result);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume playback
                Log.d(LOG_TAG, "Resume playback");
                hasAudioFocus = true;

                PluginResult result = new PluginResult(PluginResult.Status.OK, "backgroundmusicstopped");
                result.setKeepCallback(true);
                if (connectionCallbackContext != null) {
                    connectionCallbackContext.sendPluginResult(result);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Stop playback
                Log.d(LOG_TAG, "Stop playback");
                hasAudioFocus = false;
                // After focus is abandoned, no AUDIOFOCUS_GAIN follows, so getting focus back
                // needs another requestAudioFocus call.
                audioManager.abandonAudioFocus(this);

                PluginResult result = new PluginResult(PluginResult.Status.OK, "backgroundmusicstarted");
                result.setKeepCallback(true);
                if (connectionCallbackContext != null) {
                    connectionCallbackContext.sendPluginResult(result);
                }
            }
        }

    };
    
    /**
     * Returns true only when this app lacks focus and the system reports music active. While focus
     * is held, it returns false without querying the system.
     */
    private boolean isBackgroundMusicPlaying() {
        boolean isPlaying = false;

        if (!hasAudioFocus) {
            // This local variable shadows the field, so the audioManager field is not assigned
            // here.
            AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            isPlaying = audioManager.isMusicActive();
        }

        return isPlaying;
    }

    private boolean requestAudioFocus() {
        audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Asks for lasting focus on the music stream. Any result other than
        // AUDIOFOCUS_REQUEST_GRANTED leaves success false and hasAudioFocus unchanged.
        int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        boolean success = false;
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(LOG_TAG, "Audio focus granted");
            success = true;
            hasAudioFocus = true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            // Something went wrong
            Log.d(LOG_TAG, "Audio focus request failed");
        }
        // Both callers in execute ignore this return value.
        return success;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean isSupportedAction = false;
        if (action.equals("setupChangeListener")) {
            connectionCallbackContext = callbackContext;

            audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            // For example, if another app's music is active, no focus is requested, so the
            // listener reports nothing until the requestAudioFocus action is called.
            if (!isBackgroundMusicPlaying()) {
                requestAudioFocus();
            }
            // "setup" is sent whether or not focus was granted.
            PluginResult result = new PluginResult(PluginResult.Status.OK, "setup");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            isSupportedAction = true;
        } else if (action.equals("requestAudioFocus")) {
            Log.d(LOG_TAG, "requestAudioFocus");
            requestAudioFocus();
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            isSupportedAction = true;
        }
        else if (action.equals("isPlaying")) {
            // The status is sent as the string "true" or "false", not as a boolean.
            String bmStatus = "false";
            if ( isBackgroundMusicPlaying() ) {
                bmStatus = "true";
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, bmStatus);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            isSupportedAction = true;
        }
        // Unknown action names return false, which Cordova treats as an invalid action.
        return isSupportedAction;
    }

}
