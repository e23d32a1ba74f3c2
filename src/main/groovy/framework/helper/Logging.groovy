/*
 * Wraps java.util.logging so callers open a log file once and then write messages at standard
 * levels. openLog or createLog must run first: it picks the named Logger, creates a FileHandler
 * with the myFormat formatter, and attaches it. The level methods then forward text to that
 * Logger, and closeLog closes the file handler.
 */
package framework.helper

import java.util.logging.FileHandler
import java.util.logging.Handler
import java.util.logging.Logger

/**
 * This is a logging class for groovy framework
 * It uses java.util.logging
 */

class Logging {

    Object request
    static final String base = "WEB-INF/log"
    /**
     * Belongs to one instance, so instances with different names write to their own loggers.
     */
    Logger logger

    /**
     * Belongs to one instance and is created only once, so a later call with a different filename
     * keeps writing to the first file.
     */
    Handler fLog

    // create a new logfile - same as 'openLog' !
    // parameter 1: name for logfile
    // parameter 2: path and name of logfile
    // parameter 3: append true or false - ignored - only optional -- just to be compatible with normal calls

    void createLog(String name, String filename, boolean append) {

        logger = Logger.getLogger(name)

        try{
            // The second argument true always appends to an existing file, whatever the append
            // parameter says.
            if (fLog == null) fLog = new FileHandler(filename, true)}
        catch (Exception e){
            throw new Exception("Fehler beim erstellen des logfiles OS Message: $e.message\n")
        }
        // myFormat formats the log records
        fLog.setFormatter(new myFormat())

        // addHandler to the logger, only once
        logger.removeHandler(fLog)
        logger.addHandler(fLog)
    }

    /**
     * Groovy dispatches calls with two String arguments to the more specific openLog(String,
     * String), so this version handles only other argument types.
     */
    void openLog(def name, def filename){
        createLog(name, filename, true)
    }

    void openLog(def name, def filename, def append){
        createLog(name, filename, append)
    }


    void openLog(String name, String filename) {

        logger = Logger.getLogger(name)

        try{
            if (fLog == null) fLog = new FileHandler(filename, true)}
        catch (Exception e){
            throw new Exception("Fehler beim erstellen des logfiles OS Message: $e.message\n")
        }
        // myFormat formats the log records
        fLog.setFormatter(new myFormat())

        // addHandler to the logger, only once
        logger.removeHandler(fLog)
        logger.addHandler(fLog)
    }

    /**
     * Calling any level method before a log is opened leaves logger null and fails.
     */
    void severe(String txt) {
        logger.severe(txt)
    }

    void warning(String txt) {
        logger.warning(txt)
    }

    void info(String txt) {
        logger.info(txt)
    }

    void config(String txt) {
        logger.config(txt)
    }

    /**
     * Under the default java.util.logging configuration the level is INFO, so fine, finer and
     * finest records are dropped unless the level is lowered.
     */
    void fine(String txt) {
        logger.fine(txt)
    }

    void finer(String txt) {
        logger.finer(txt)
    }

    void finest(String txt) {
        logger.finest(txt)
    }

    /**
     * Closes the file and detaches the handler, so a later openLog creates a new one.
     */
    void closeLog() {
        logger.removeHandler(fLog)
        fLog.close()
        fLog = null
    }


}
