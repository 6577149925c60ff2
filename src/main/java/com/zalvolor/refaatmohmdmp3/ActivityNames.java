/*
 * Looks up a parent screen's title by its position in the activity_000_names string array, which
 * is reread from resources on every call.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;

/**
 * The titles of the app's parent screens, in the order of the activity_000_classes array.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * Empty for an index outside the array.
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
