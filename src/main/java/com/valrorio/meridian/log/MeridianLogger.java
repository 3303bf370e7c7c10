/*
 * Each logger keeps a tag and an optional feature name; every level method goes through log, which
 * splits off a trailing Throwable, formats the rest, prefixes the feature and appends the stack
 * trace before one Log.println call.
 */
package com.valrorio.meridian.log;

import android.util.Log;

/**
 * Logs through android.util.Log. Messages are format strings; a Throwable given as the last
 * argument is logged with its stack trace.
 */
public class MeridianLogger {

    public enum Feature { LOCATION_SHARING }

    private final String tag;
    private String feature;

    protected MeridianLogger(String tag) {
        this.tag = tag;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag);
    }

    /**
     * Changes this logger itself and returns it, so every later message from it carries the
     * feature.
     */
    public MeridianLogger andFeature(Feature feature) {
        this.feature = feature.name();
        return this;
    }

    protected void setFeature(String feature) {
        this.feature = feature;
    }

    public void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    public void wtf(String message, Object... args) {
        log(Log.ASSERT, message, args);
    }

    private void log(int priority, String message, Object... args) {
        Throwable tr = null;
        int count = args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            tr = (Throwable) args[--count];
        }
        String text = message;
        // With no arguments left the message is used as is, so a lone "%" is not read as a format
        // specifier; e("failed %s", id, ex) formats "failed %s" with id and appends ex's stack
        // trace.
        if (count > 0) {
            Object[] formatArgs = new Object[count];
            System.arraycopy(args, 0, formatArgs, 0, count);
            text = String.format(message, formatArgs);
        }
        if (feature != null) {
            text = "[" + feature + "] " + text;
        }
        if (tr != null) {
            text = text + "\n" + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, text);
    }
}
