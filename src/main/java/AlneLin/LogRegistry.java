/*
 * Appends timestamped lines to log files, sharing one logger per file name. getLogger creates or
 * reuses it under the registry lock; log appends, creating the file when absent, and turns a write
 * failure into a SearchException.
 */
package AlneLin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Hashtable;

/**
 * One logger per file name; each message is appended as a timestamped line.
 */
public class LogRegistry {
    /**
     * Keys are the file names as given, so two spellings of one path get separate loggers.
     */
    private static final Hashtable<String, LogRegistry> loggers = new Hashtable<String, LogRegistry>();
    private final String file;

    private LogRegistry(String file) {
        this.file = file;
    }

    public static LogRegistry getLogger(String file) {
        synchronized (loggers) {
            LogRegistry logger = loggers.get(file);
            if (logger == null) {
                logger = new LogRegistry(file);
                loggers.put(file, logger);
            }
            return logger;
        }
    }

    public synchronized void log(int level, String message) throws SearchException {
        String line = LocalDateTime.now() + " [" + level + "] " + message + System.lineSeparator();
        try {
            // Each call opens, appends to and closes the file.
            Files.write(Paths.get(file), StringUtils.getBytes(line), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new SearchException("FileError", "Unable to write the log " + file + ": " + StringUtils.getMessage(e));
        }
    }
}
