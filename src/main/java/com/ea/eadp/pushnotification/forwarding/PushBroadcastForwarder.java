package com.ea.eadp.pushnotification.forwarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ea.eadp.http.services.impl.HttpService;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.ea.eadp.pushnotification.services.impl.PushService;
import com.google.inject.Key;
import com.google.inject.name.Names;

import roboguice.RoboGuice;

/**
 * Receives forwarded push payloads, sends an opened tracking event and
 * launches the deep link or target activity with the payload in the extras.
 *
 * */
public class PushBroadcastForwarder extends BroadcastReceiver {

    private final String LOG_TAG = "PushBroadcastForwarder";

    /**
     * reference to the {@link com.ea.eadp.pushnotification.services.api.IPushService}
     */
    private IPushService pushManager;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras.containsKey(GcmIntentService.PushIntentExtraKeys.PUSH_ID)) {
            if (pushManager == null) {
                pushManager = new PushService(
                        context.getApplicationContext(),
                        new HttpService());
            }
            pushManager.sendTrackingEvent(
                    extras.getString(GcmIntentService.PushIntentExtraKeys.PUSH_ID),
                    extras.getString("pnType"), "NOTIFICATION_OPENED");
        }
        handleNewPushNotification(context, extras);
    }



    /**
     * Callback for launching the deep-link or targeted {@link android.app.Activity} so that
     * the current push payload is being transferred to the application. This
     * method first attempts to look for a <code>deepLinkUrl</code> in the
     * extras, and if so will launch the {@link Intent#ACTION_VIEW} for that URL. Otherwise
     * the activity returned by {@link #getPushTargetActivity(Context)} is launched in a new task.
     *
     * @param context The Activity/Application context
     * @param extras   Push Notification payload including 'pushId' to be used for tracking events
     */
    protected void handleNewPushNotification(final Context context, final Bundle extras) {
        String deepLinkUrl = extras.getString(GcmIntentService.PushIntentExtraKeys.DEEP_LINK_URL);
        if (deepLinkUrl != null) {
            Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(deepLinkUrl));
            deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Add extras to be shared with deep link
            deepLinkIntent.putExtras(extras);
            try {
                context.startActivity(deepLinkIntent);
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format(
                        "Could not launch target URL: %s, exception: %s",
                        deepLinkUrl, e.toString()));
            }
        } else {
            String pushTargetActivity = getPushTargetActivity(context);
            try {
                Intent launcherIntent = new Intent(context,
                        Class.forName(pushTargetActivity));
                launcherIntent.putExtras(extras);
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launcherIntent);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, String
                        .format("Could not launch target activity: %s, exception: %s",
                                pushTargetActivity, e.toString()));
            }
        }
    }

    /**
     * Determines the target activity to launch when the user selects a Push
     * notification from the OS notification tray.
     *
     * It first looks at a property injected via a named Google guice binding
     * <code>notification.activity.name</code>, and if that fails falls back to
     * the launchable activity of the application.
     *
     * Developers can override this method if they wish to alter the notification activity.
     *
     * @param context
     *            The Activity/Application context
     */
    protected String getPushTargetActivity(final Context context) {
        String activityName;
        try {
            // Check roboguice property first
            activityName = RoboGuice
                    .getInjector(context.getApplicationContext()).getInstance(
                            Key.get(String.class,
                                    Names.named("notification.activity.name")));
        } catch (Exception e1) {
            // Then use the application's launchable activity
            Context appContext = context.getApplicationContext();
            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            activityName = pm.getLaunchIntentForPackage(packageName)
                    .resolveActivity(pm).getClassName();
        }
        return activityName;
    }

}
