package com.ea.eadp.pushnotification;

/**
 * Drawable resources, as GcmIntentService imports them.
 */
public final class R$drawable {

    /**
     * resource ID for the launcher icon
     */
    public static final int ic_launcher = 0x7f020000;
}
