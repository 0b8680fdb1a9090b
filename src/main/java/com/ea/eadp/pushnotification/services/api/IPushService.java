package com.ea.eadp.pushnotification.services.api;

/**
 * Reports push notification events to the push server.
 */
public interface IPushService {

    /**
     * Sends one tracking event.
     *
     * @param pushId    id of the push the event is about
     * @param pnType    type of the push, as given in its payload
     * @param eventType the event, e.g. NOTIFICATION_RECEIVED or NOTIFICATION_OPENED
     */
    void sendTrackingEvent(String pushId, String pnType, String eventType);
}
