package com.alletia.mars.xlog;

import com.alletia.common.log.TLog;

/** xlog's log facade; hands on to TLog. */
public final class Log {
    private Log() {
    }

    public static void i(String tag, String msg) {
        TLog.i(tag, msg);
    }
}
