package com.fenmevia.client;

/**
 * SDK-wide settings.
 */
public class ImageProcessingSDK {
    private static boolean enableDebug = false;

    /**
     * When set, the overlay writes each glare quadrant's scores.
     */
    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enable) {
        enableDebug = enable;
    }
}
