/*
 * Wraps java.util.logging so text lines are appended to a file: openLog binds the shared logger
 * and attaches a file handler, info writes through it, and closeLog flushes and closes that
 * handler, so openLog must run first.
 */
package framework.logging

import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

class Logging {

    def request
    static final String base = '/WEB-INF/log'
    /**
     * Belongs to one instance, so instances with different names write to their own loggers.
     */
    Logger logger
    // the actual physical log file
    Handler fLog = null
    Formatter FText

  // opens the log file for the given logger name, creating the file if it does not exist
    void openLog(String name, String filename) {
        logger = Logger.getLogger(name)
        try {
            // The handler is only created once per instance, so later calls keep writing to the
            // first filename.
            if (this.fLog == null) {
                // The true flag appends to an existing file instead of truncating it.
                fLog = new FileHandler(filename, true)
            }
        } catch (Exception e) {
            throw new Exception("Fehler beim erstellen des logfiles OS Message: " + e.message + "\n")
        }
        this.FText = new SimpleFormatter()
        this.fLog.setFormatter(this.FText)
        logger.setLevel(Level.ALL)
        logger.removeHandler(this.fLog) // nur einmal anhaengen
        logger.addHandler(this.fLog)
    }

// write an info line to the log
    void info(String text) {
        logger.info(text)
    }

    void closeLog() {
        fLog.flush()
        logger.removeHandler(fLog)
        fLog.close()
        fLog = null
    }
}
