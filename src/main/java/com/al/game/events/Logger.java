/*
 * A single shared console logger. getInstance returns the one Logger built at class load, which
 * takes its start time then. log writes each message to standard error as "[tag Nms] msg", where N
 * is the milliseconds elapsed since that start.
 */
package com.al.game.events;

/**
 * Console logger that prefixes messages with a tag and the elapsed time.
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();

    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_WARN = LEVEL_ERROR + 1;
    private static final int LEVEL_DEBUG = LEVEL_WARN + 1;

    private static final int MODE_CONSOLE = 1;
    private static final int MODE_FILE = 2;

    private final int major;
    private final int minor;
    private final long startTime;

    public static Logger getInstance() {
        return INSTANCE;
    }

    private Logger() {
        major = 1;
        minor = 1;
        startTime = System.currentTimeMillis();
    }

    public final void log(final String tag, final int level, final String msg) {
        // Levels below 1 are dropped, so log("net", 0, "x") prints nothing. Any level of 1 or more
        // is printed.
        if (level < LEVEL_ERROR) {
            return;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("[").append(tag).append(" ").append(String.valueOf(System.currentTimeMillis() - startTime)).append("ms] ").append(msg);

        System.err.println(sb.toString());
    }

    public final void logEvent(String type, String details) {
    }

    public final void logMessage(String to) {
    }
}
