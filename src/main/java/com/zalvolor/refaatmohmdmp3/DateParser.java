/*
 * Tries a fixed list of date patterns in order and returns the date from the first one that parses
 * the trimmed text, or null when none does.
 */
package com.zalvolor.refaatmohmdmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that podcast feeds give: RFC 822 and a few ISO 8601 forms.
 */
public final class DateParser {

    /**
     * Order matters: parse(String) does not need to consume the whole text, so fuller patterns
     * must come before shorter ones that would match only its start.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Null when the text matches none of the patterns.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format is made on each pass because SimpleDateFormat holds parse state; the US
            // locale lets English day and month names match on any device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }
}
