package com.ea.cordova.nimble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ea.nimble.pushtng.NimblePushTNGIntentService;

/**
 * Defines the IntentService that will extend NimblePushTNGIntentService and handle logic for building a
 * push notification to be displayed in the notification bar.
 */
public class CustomNimblePushTNGIntentService extends NimblePushTNGIntentService {
	
    protected static final String LOG_TAG = "CordovaNimble";
	/**
	 * Fixed notification id used with the collapse-key tag, so tagged notifications differ only by
	 * tag.
	 */
	private static final int COLLAPSE_KEY_INT = 0;
	
	/**
	 * Bundle keys that define specific values from the Intent bundle to put into the notification.
	 */
	public interface PushIntentExtraKeys {
		
		/**
		 * "alert": the message text shown in the notification
		 */
		String ALERT = "alert";
		
		/**
		 * "ensEvents": Enables or disables the automatic ENS event calls for push notifications
		 */
		String ENS_EVENTS = "ensEvents";
		
		String PUSH_ID = "pushId";
		
		String PN_TYPE = "pnType";
		
		String DEEP_LINK_URL = "deepLinkUrl";
		
		/**
		 * "collapse_key": tag used to replace an existing notification in the Android notification bar.
		 */
		String COLLAPSE_KEY = "collapse_key";
	}
	
	/**
	 * Flags to enable or disable of the auto creation for ENS event report to the server.
	 */
	public interface EnsEventFlags {
		
		/**
		 * Do not report any events
		 */
		int ALL_DISABLED = 0;
		
		/**
		 * Only report click event when users click on PN from notification bar or banner
		 */
		int CLICK_ENABLED = 1;
		
		/**
		 * Only report received event when device receive PN
		 */
		int RECEIVED_ENABLED = 2;
		
		/**
		 * Report both click and received event
		 */
		int ALL_ENABLED = CLICK_ENABLED | RECEIVED_ENABLED;
	}
	
	@Override
	protected void onHandleMessage(Intent intent) {
		/**
		 * Build out the Bundle that this function will handle. Most primary operations are handled within the overridden
		 * methods rather than this one.
		 */
		
		Bundle extras = intent.getExtras();
		// The intent must carry extras, and they must include "alert". A missing alert leaves msg
		// null and the hashCode call below throws.
		Log.i(LOG_TAG,"Message received: " + extras.toString());
		
		// create and set the 'collapse_key' from the hash of the alert text
		String msg = extras.getString(PushIntentExtraKeys.ALERT);
		// Identical alert texts give the same key. For example, two pushes with the same alert map
		// to one tag, so the second replaces the first.
		String collapse_key = "" + msg.hashCode();
		extras.putString(PushIntentExtraKeys.COLLAPSE_KEY, collapse_key);
		
		if (displayNotification(extras)) {
			
			// call this method to create a custom push notification, based on what is in the extras bundle
			postNotificationOverride(getApplicationContext(), extras);
		}
		// check that the ENS events flag, if present, is an integer
		String ensEventsFlagStr = extras.getString(PushIntentExtraKeys.ENS_EVENTS);
		if (ensEventsFlagStr != null) {
			try {
				// The value is only checked here. The parsed number is not used.
				Integer.parseInt(ensEventsFlagStr);
			} catch (NumberFormatException e) {
				Log.w(LOG_TAG,"ensEvents flag found but not parseable as integer");
			}
		}
	}
	
	/**
	 * Creates the forwarding Intent for the incoming message and either broadcasts it directly or wraps it in a
	 * PendingIntent used by the Notification shown in the bar.
	 *
	 * @param context The Context that will create this service's PendingIntent.
	 * @param extras  The bundle of extras from the incoming push message.
	 */
	@SuppressLint("InlinedApi")
	private void postNotificationOverride(Context context, Bundle extras) {
		/**
		 * Create the intent to handle this message and inject the Bundle extras that contain the payload in them
		 */
		Intent notificationIntent = new Intent("com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");
		// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 on. It lets the broadcast reach
		// receivers in packages that are in the stopped state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		notificationIntent.putExtras(extras);
		
		// In the foreground the message is broadcast directly; otherwise a notification is posted for it
		if (this.isInForeground()) {
			sendBroadcast(notificationIntent);
		} else {
			
			/**
			 * Background. Set up the Notification with these parameters and show it on the device
			 */
			
			// create a pending intent that we will send our new Intent to
			int pushIdInt = 0;
			String pushId = extras.getString(PushIntentExtraKeys.PUSH_ID);
			if (pushId != null) {
				// The pushId hash is the PendingIntent request code, so different ids get separate
				// PendingIntents. Without a pushId the code is 0, and FLAG_UPDATE_CURRENT
				// overwrites the extras of any earlier one with code 0.
				pushIdInt = pushId.hashCode();
			}
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, pushIdInt, notificationIntent,
										  PendingIntent.FLAG_UPDATE_CURRENT);
			// start building a notification
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
			notification.setContentIntent(contentIntent);
			// call this method that will allow customization for the notification
			customizeNotification(notification, extras);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);
			// Posting with the key as tag replaces an existing notification that has the same key.
			// "do_not_collapse", in any letter case, opts out.
			if (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse")) {
				// notify to replace any existing notification (by passing this value as the tag) or post a new one
				notificationManager.notify(collapseKey, COLLAPSE_KEY_INT, notification.build());
			} else {
				// otherwise post under the push id hash
				notificationManager.notify(pushIdInt, notification.build());
			}
		}
	}
	
	/**
	 * Sets the notification's title, icon, text, grouping and defaults from the extras.
	 */
	@Override
	protected void customizeNotification(NotificationCompat.Builder notification, Bundle extras) {
		// The title is the app_name string resource; the text is the alert message
		
		String msg = extras.getString(PushIntentExtraKeys.ALERT);
		Resources appR = getApplicationContext().getResources();
		String pkgName = getApplicationContext().getPackageName();
		// The app must define a string resource named "app_name". If it is missing, getIdentifier
		// returns 0 and getString throws.
		String title = getApplicationContext().getResources().getString(
						   appR.getIdentifier("app_name", "string", pkgName));
		
		try {
			// Exceptions from the icon lookup are logged and not rethrown, so building continues.
			notification.setSmallIcon(appR.getIdentifier("ic_launcher", "drawable", pkgName));
		} catch (Exception e) {
            Log.e(LOG_TAG, "PN NOT DISPLAYED: Unable to set application icon due to exception: " + e.toString());
		}
		
		int notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		
		// Vibration is added to the defaults only when the VIBRATE permission is held.
		if (getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			notificationDefaults |= Notification.DEFAULT_VIBRATE;
		}
		
		// This is the same hash onHandleMessage stores, so the group name matches the collapse
		// tag.
		String collapse_key = "" + msg.hashCode();
		extras.putString(PushIntentExtraKeys.COLLAPSE_KEY, collapse_key);

		// Each notification is its own group summary. setOnlyAlertOnce keeps a replacement under
		// the same tag from sounding again.
		notification.setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg)
		.setAutoCancel(true).setGroup(collapse_key).setGroupSummary(true).setOnlyAlertOnce(true).setDefaults(notificationDefaults);
	}
	
	/**
	 * Returns whether or not a notification for this push should be shown.
	 */
	@Override
	protected boolean displayNotification(Bundle extras) {
		// This always returns true, so every push reaches postNotificationOverride.
		return true;
	}
	
}
