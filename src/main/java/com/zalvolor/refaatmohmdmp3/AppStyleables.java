package com.zalvolor.refaatmohmdmp3;

/**
 * The app's styleable attribute arrays, as declared in res/values/attrs.xml.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class StyleableAttrs {

        /**
         * Attribute 0 is the scrim drawable.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableAttrs() {
        }
    }
}
