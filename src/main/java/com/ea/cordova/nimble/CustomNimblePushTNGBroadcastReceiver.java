package com.ea.cordova.nimble;

import com.ea.nimble.pushtng.NimblePushTNGBroadcastReceiver;

/**
 * Defines the BroadCastReceiver for handling push notification messages. Extends NimblePushTNGBroadcastReceiver to
 * specify the IntentService that processes incoming push messages.
 */
public class CustomNimblePushTNGBroadcastReceiver extends NimblePushTNGBroadcastReceiver {
	
	@Override
	protected String getIntentServiceName() {
		// Directs the base receiver to hand incoming pushes to CustomNimblePushTNGIntentService.
		return CustomNimblePushTNGIntentService.class.getName();
	}
	
}
