package com.ea.eadp.pushnotification;

/**
 * Resources file for the library.
 */
public final class R {
    
    /**
     * Drawable resources
     */
    public static final class drawable {
        /**
         * resource ID for the launcher icon
         */
        public static final int ic_launcher = 0x7f020000;
    }

    /**
     * Style resources
     */
    public static final class style {
        
        public static final int AppBaseTheme = 0x7f0b0000;
        public static final int AppTheme = 0x7f0b0001;
    }
    
    /**
     * Resources for strings
     */
    public static final class string {
        /**
         * resource ID for application name
         */
        public static final int app_name = 0x7f0a000d;
    }
}
