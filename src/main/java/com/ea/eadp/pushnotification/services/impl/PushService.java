package com.ea.eadp.pushnotification.services.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ea.eadp.http.services.impl.HttpService;
import com.ea.eadp.pushnotification.services.api.IPushService;

import org.json.JSONObject;

/**
 * Sends tracking events to the push server named by the application's
 * meta-data {@link #SERVER_URL_KEY}.
 */
public class PushService implements IPushService {

    /**
     * Manifest meta-data naming the URL that tracking events are posted to
     */
    public static final String SERVER_URL_KEY = "com.ea.eadp.pushnotification.PUSH_SERVER_URL";

    /**
     * Set by the app while it is in the foreground, where pushes are
     * forwarded at once instead of being posted as notifications.
     */
    public static boolean inForeground = false;

    private static final String LOG_TAG = "PushService";

    private final Context context;
    private final HttpService httpService;

    public PushService(final Context context, final HttpService httpService) {
        this.context = context;
        this.httpService = httpService;
    }

    /**
     * Posts the event as JSON on a thread of its own, as callers run on the
     * main thread.
     */
    @Override
    public void sendTrackingEvent(final String pushId, final String pnType, final String eventType) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString(SERVER_URL_KEY);
                    JSONObject event = new JSONObject().put("pushId", pushId).put("pnType", pnType)
                            .put("eventType", eventType);
                    httpService.post(url, event.toString());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Tracking event " + eventType + " not sent: " + e.toString());
                }
            }
        }).start();
    }
}
