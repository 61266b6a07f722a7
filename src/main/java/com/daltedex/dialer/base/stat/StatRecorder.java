package com.daltedex.dialer.base.stat;

import com.daltedex.base.tplog.TLog;

import java.util.Collections;
import java.util.Map;

/** Writes each record to the log; the upload to the stats server is not part of this module. */
public class StatRecorder {
    private static final String TAG = "StatRecorder";

    public static void record(String path, Map<String, Object> values) {
        TLog.i(TAG, "%s %s", path, values);
    }

    public static void record(String path, String key, Object value) {
        record(path, Collections.singletonMap(key, value));
    }

    public static void recordEvent(String path, String event) {
        record(path, "event", event);
    }
}
