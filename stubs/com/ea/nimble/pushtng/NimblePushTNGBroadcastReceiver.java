/*
 * Stand-in for the Nimble push SDK's base receiver, which is not served: starts
 * the service that the subclass names, as a wakeful service, with the push's extras.
 */
package com.ea.nimble.pushtng;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class NimblePushTNGBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * @return the class name of the IntentService that handles the pushes
     */
    protected abstract String getIntentServiceName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        startWakefulService(context, new Intent().setClassName(context, getIntentServiceName()).putExtras(intent));
    }
}
