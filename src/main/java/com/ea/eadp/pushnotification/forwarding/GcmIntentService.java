package com.ea.eadp.pushnotification.forwarding;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ea.eadp.http.services.impl.HttpService;
import com.ea.eadp.pushnotification.R;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.ea.eadp.pushnotification.services.impl.PushService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Intent service that does the actual work to handle provided intents from
 * Android system. It will invoke onHandleMessage and display a notification.
 *
 */
public class GcmIntentService extends IntentService {

    /**
     * Static extra keys
     */
    public interface PushIntentExtraKeys {

        final String EXTRA = "extra";
        final String PUSH_ID = "pushId";
        final String ALERT = "alert";
        final String COLLAPSE_KEY = "collapseKey";
        final String DEEP_LINK_URL = "deepLinkUrl";
    }

    /**
     * log tag
     */
    private static final String LOG_TAG = "GcmIntentService";

    /**
     * reference to the {@link IPushService}
     * Created lazily when the first message is handled.
     */
    private IPushService pushManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(getApplicationContext());
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.i(LOG_TAG, "Error received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.i(LOG_TAG, "Deleted messages on server: "
                        + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                /**
                 * Post notification of received message.
                 *
                 * Ensure the extras gets passed via a clean Intent object in
                 * order to be passed to the corresponding activity
                 *
                 * If developer does not want to customize, just forward the
                 * notification using the supplied extras
                 *
                 * However, developer might want to customize by supplying other
                 * content to the pending intent Example could be using a
                 * different activity and reference the content sent by the
                 * push.
                 */

                onHandleMessage(intent);
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Invoked when a message is received. Default implementation displays a
     * notification if {@link #displayNotification(Bundle)} allows it, and
     * sends a tracking event when the payload contains a push id.
     * Subclasses can override.
     *
     * @param intent Gcm Intent from GcmBroadcastReceiver
     */
    protected void onHandleMessage(final Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i(LOG_TAG, "Message received: " + extras.toString());
        if (displayNotification(extras)) {
            postNotification(getApplicationContext(),
                    extras);
        }
        if (pushManager == null) {
            pushManager = new PushService(
                    getApplicationContext(),
                    new HttpService());
        }

        if (extras.containsKey(PushIntentExtraKeys.PUSH_ID)) {
            pushManager.sendTrackingEvent(
                    extras.getString(PushIntentExtraKeys.PUSH_ID),
                    extras.getString("pnType"), "NOTIFICATION_RECEIVED");
        }
    }

    /**
     * The core logic of displaying a pushed notification to the user.
     *
     * Notifications are only posted if the application is outside the
     * foreground (based on {@link #isInForeground()}); otherwise the payload
     * is broadcast directly.
     *
     * @param context
     *            The Activity/Application context
     * @param extras
     *            The Push Notification payload
     */
    @SuppressLint("InlinedApi")
    private void postNotification(final Context context,
            final Bundle extras) {
        // Create an intent for the broadcast receiver
        Intent broadcastIntent = new Intent(
                "com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");
        broadcastIntent.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        broadcastIntent.putExtras(extras);

        if (isInForeground()) {
            sendBroadcast(broadcastIntent);
        } else {
            String pushId = extras.getString(PushIntentExtraKeys.PUSH_ID);
            PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                    pushId != null ? pushId.hashCode() : 1001,
                    broadcastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context);
            mBuilder.setContentIntent(contentIntent);
            customizeNotification(mBuilder, extras);
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (pushId != null) {
                mNotificationManager.notify(pushId, -1, mBuilder.build());
            } else {
                mNotificationManager.notify(-1, mBuilder.build());
            }
        }
    }

    /**
     * Default implementation simply returns the active state of
     * {@link PushService#inForeground}. Subclasses can override.
     */
    protected boolean isInForeground() {
        return PushService.inForeground;
    }

    /**
     * Performs customization of the OS notification popup. Default
     * implementation uses text summary from alert provided in push payload for
     * the contents of the popup and the applications launcher icon. Subclasses
     * can override.
     *
     * @param builder The notification builder to customize
     * @param extras All push payload extras
     */
    protected void customizeNotification(
            final NotificationCompat.Builder builder, final Bundle extras) {
        String bodyText = extras.getString(PushIntentExtraKeys.ALERT);
        String applicationName = getApplicationContext().getResources()
                .getString(R.string.app_name);
        try {
            builder.setSmallIcon(R.drawable.ic_launcher);
        } catch (Exception e) {
            Log.e(LOG_TAG,
                    "PN NOT DISPLAYED: Unable to set application icon due to exception: "
                            + e.toString());
        }

        // set default settings
        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        if (getApplicationContext().checkCallingOrSelfPermission(
                android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.setContentTitle(applicationName)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyText))
                .setContentText(bodyText).setAutoCancel(true)
                .setDefaults(defaults);
    }


    /**
     * Whether to display a notification corresponding to the received push
     * payload extras.
     *
     * Default implementation always returns true. Subclasses can override.
     */
    protected boolean displayNotification(final Bundle extras) {
        return true;
    }

}
