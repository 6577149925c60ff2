/*
 * Gives activities one static call to make when they stop; its body is empty, so calling it
 * changes nothing.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.Activity;

/**
 * Stand-in for the analytics service that the app reports screen lifecycles to. That outside
 * service is not part of this project, so the report goes nowhere.
 */
public final class LifecycleTracker {

    private LifecycleTracker() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
