/*
 * Gives screens one static hook to call with their content ad slot layout; the private constructor
 * keeps the class from being instantiated.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills a screen's content ad slot. That outside service is not
 * part of this project, so the slot stays empty.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }
}
