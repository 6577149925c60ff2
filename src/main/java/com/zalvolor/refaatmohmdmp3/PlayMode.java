/*
 * Stored by name, so renaming a constant changes its preference value.
 */
package com.zalvolor.refaatmohmdmp3;

/**
 * How a remote episode is played: streamed, or downloaded first. The names are the values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
