/*
 * Wraps android.util.Log and puts TAG or TAG_WIDGET in front of each caller's tag; i and c use
 * TAG_WIDGET and the rest use TAG. c and l log only when isLogOpen is set, and priv_d logs only
 * when two system properties allow it.
 */
package com.vivo.noteshiboard.notesbill.utils;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

/**
 * External interface class for logs
 */
public class LogUtils {
    private static final String TAG = "BBKNotes-";
    private static final String TAG_WIDGET = "BBKNoteWidget-";
    public static final String KEY_VIVO_LOG_CTRL = "persist.sys.log.ctrl";
    public static final String PRIV_LOG_FOR_VIVO = "bbk.note.bill.log.priv";
    public static final boolean IS_ENG = Build.TYPE.equals("eng");
    /**
     * Spaces are stripped before the comparison, so "y e s" also counts; an unset property reads
     * as "unknown", which leaves logging off.
     */
    public static final boolean IS_LOG_CTRL_OPEN = "yes".equals(SystemProperties.get(KEY_VIVO_LOG_CTRL, "unknown").replace(" ", ""));
    /**
     * Computed once when the class loads, so changing the property later has no effect on c or l
     * until the process restarts.
     */
    static final boolean isLogOpen = IS_ENG||IS_LOG_CTRL_OPEN;

    public static void i(String tag, String msg) {
        Log.i(TAG_WIDGET+ tag, msg);
    }

    public static void c(String tag, String msg) {
        if (isLogOpen) {
            Log.w(TAG_WIDGET+ tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(TAG + tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(TAG + tag, msg);
    }

    /**
     * Logs only when the private-log property is true and persist.sys.is_root reads "1" after
     * spaces are removed; unlike isLogOpen, both properties are read again on each call.
     */
    public static void priv_d(String tag, String msg) {
        if (SystemProperties.getBoolean(PRIV_LOG_FOR_VIVO, false)
                && "1".equals(SystemProperties.get("persist.sys.is_root", "unknown").replace(" ", ""))) {
            Log.d(TAG + tag, msg);
        }
    }

    public static void l(String tag, String msg) {
        if (isLogOpen) {
            Log.v(TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(TAG + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + tag, msg);
    }

    public static void w(String tag, Throwable e) {
        Log.w(TAG + tag, e);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(TAG + tag, msg, e);
    }
}
