/*
 * Stand-in for the spatial library's logger (oracle.spatial.util.Logger): named loggers sharing one global
 * level and a list of global output streams.
 */
package oracle.spatial.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {

    public static final int FINEST = 1;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int FATAL = 7;

    private static final String[] NAMES = {"", "FINEST", "", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
    private static final List<PrintStream> outputs = new ArrayList<PrintStream>();
    private static volatile int globalLevel = INFO;
    private static volatile boolean logThreadName = false;
    private static volatile boolean logTime = true;

    static {
        outputs.add(System.err);
    }

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, Logger::new);
    }

    public static int getGlobalLevel() {
        return globalLevel;
    }

    /** Reads log_level (finest, debug, info, warn, error, fatal), log_thread_name and log_time. */
    public static void readGlobalConfig(Properties props) {
        String level = props.getProperty("log_level", "info").trim().toUpperCase();
        for (int i = 0; i < NAMES.length; i++)
            if (!NAMES[i].isEmpty() && NAMES[i].equals(level))
                globalLevel = i;
        logThreadName = Boolean.parseBoolean(props.getProperty("log_thread_name", "false").trim());
        logTime = Boolean.parseBoolean(props.getProperty("log_time", "true").trim());
    }

    public static void setGlobalOutputStream(PrintStream out) {
        synchronized (outputs) {
            outputs.clear();
            outputs.add(out);
        }
    }

    public static void addGlobalOutputStream(PrintStream out) {
        synchronized (outputs) {
            outputs.add(out);
        }
    }

    public void finest(Object msg) {
        log(FINEST, msg);
    }

    public void debug(Object msg) {
        log(DEBUG, msg);
    }

    public void info(Object msg) {
        log(INFO, msg);
    }

    public void warn(Object msg) {
        log(WARN, msg);
    }

    public void error(Object msg) {
        log(ERROR, msg);
    }

    public void fatal(Object msg) {
        log(FATAL, msg);
    }

    private void log(int level, Object msg) {
        if (level < globalLevel)
            return;
        StringBuilder line = new StringBuilder();
        if (logTime)
            line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
        if (logThreadName)
            line.append('[').append(Thread.currentThread().getName()).append("] ");
        line.append(NAMES[level]).append(' ').append(name).append(": ").append(msg);
        synchronized (outputs) {
            for (PrintStream out : outputs) {
                out.println(line);
                if (msg instanceof Throwable)
                    ((Throwable) msg).printStackTrace(out);
            }
        }
    }
}
