/*
 * Static helpers that read the current resources' configuration and display metrics; the private
 * constructor keeps the class from being instantiated.
 */
package com.calvidor.worshipsong;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts used to size layouts.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return Whether the screen is large or extra large, as tablets' screens are.
     */
    static boolean isTablet(Context context) {
        // The mask keeps only the size bits. LARGE and XLARGE are the two largest sizes, so >=
        // accepts both.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return The screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        // Taken from the current display metrics, so it changes with orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
