/*
 * Funnels each level call into log, which drops lines below the set level, writes the rest to
 * Logcat when console is on or no directory is set, and passes them to append once one is. append,
 * appenderFlush and enableFileAppender share the writer under the class lock; append opens it
 * lazily and reopens it when the day changes. Lines stay buffered until a flush, a day change or
 * another enableFileAppender call.
 */
package com.alletia.common.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: android.util.Log plus, once enableFileAppender has run, a buffered file appender
 * writing "<dir>/<prefix>_<yyyyMMdd>.log". Lines below the set level are dropped. Never throws.
 */
public final class TLog {

    /**
     * Read unlocked by log on every call; volatile so a setLevel from another thread is seen.
     */
    private static volatile Level level = Level.VERBOSE;
    private static volatile boolean console = true;

    /**
     * Set by enableFileAppender; while null, log writes only to Logcat.
     */
    private static File appenderDir;
    private static String appenderPrefix;
    /**
     * yyyyMMdd of the open file; when today's string differs, append starts a new file.
     */
    private static String appenderDay;
    private static Writer appender;

    private TLog() {
    }

    public static void setLevel(Level l) {
        level = l == null ? Level.VERBOSE : l;
    }

    public static void v(String tag, String msg) {
        log(Level.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Level.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Level.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Level.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        log(Level.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(Level.ERROR, tag, msg, t);
    }

    public static void printStackTrace(Throwable t) {
        log(Level.ERROR, "TLog", "", t);
    }

    /**
     * Starts writing log lines to files under dir named with prefix. Console output stays on only
     * when debug is set. cacheDays and maxFileSize are accepted for the callers' form; 0 means no
     * limit.
     */
    public static synchronized void enableFileAppender(Context ctx, boolean debug, String dir, String prefix,
                                                       int cacheDays, int maxFileSize) {
        // Closing flushes the old writer; the next line opens a file under the new dir and prefix.
        closeAppender();
        appenderDir = new File(dir);
        appenderPrefix = prefix;
        // With debug false, lines go only to the file from now on.
        console = debug;
    }

    /** Writes the buffered lines to the file; sync and async flushes both complete before returning. */
    public static synchronized void appenderFlush(boolean sync) {
        if (appender == null) {
            return;
        }
        try {
            appender.flush();
        } catch (IOException e) {
            Log.e("TLog", "appenderFlush", e);
        }
    }

    private static void log(Level l, String tag, String msg, Throwable t) {
        // Ordinal compare: at level WARN (3), DEBUG (1) and INFO (2) return here, WARN and ERROR
        // pass.
        if (l.ordinal() < level.ordinal()) {
            return;
        }
        try {
            String text = msg == null ? "" : msg;
            // The appenderDir check keeps Logcat output on until enableFileAppender has run.
            if (console || appenderDir == null) {
                String tg = tag == null ? "" : tag;
                switch (l) {
                    case VERBOSE: Log.v(tg, text, t); break;
                    case DEBUG: Log.d(tg, text, t); break;
                    case INFO: Log.i(tg, text, t); break;
                    case WARN: Log.w(tg, text, t); break;
                    default: Log.e(tg, text, t); break;
                }
            }
            if (appenderDir != null) {
                append(l, tag, text, t);
            }
        } catch (Throwable ignored) {
        }
    }

    private static synchronized void append(Level l, String tag, String msg, Throwable t) throws IOException {
        if (appenderDir == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        if (appender == null || !day.equals(appenderDay)) {
            closeAppender();
            // An uncreatable directory drops the line; appender stays null, so the next line
            // retries.
            if (!appenderDir.exists() && !appenderDir.mkdirs()) {
                return;
            }
            File file = new File(appenderDir, appenderPrefix + "_" + day + ".log");
            // Append mode: a restart on the same day adds to that day's file.
            appender = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
            appenderDay = day;
        }
        appender.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
        appender.write(" " + l.name().charAt(0) + "/" + tag + ": " + msg + "\n");
        if (t != null) {
            appender.write(Log.getStackTraceString(t));
            appender.write("\n");
        }
    }

    /**
     * Only called under the class lock; the writer is dropped even if close fails.
     */
    private static void closeAppender() {
        if (appender != null) {
            try {
                appender.close();
            } catch (IOException ignored) {
            }
            appender = null;
        }
    }
}
