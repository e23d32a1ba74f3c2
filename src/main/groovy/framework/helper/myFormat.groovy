/*
 * Formats java.util.logging records as one line: the current minute, then level, colon and
 * message, ending in a newline.
 */
package framework.helper

import java.text.SimpleDateFormat
import java.util.logging.Formatter
import java.util.logging.LogRecord

class myFormat extends Formatter {

    public String format(LogRecord rec) {
        // Uses the time of formatting, not the record's own time; kk counts hours 1-24, so
        // midnight prints as 24.
        String message = (new SimpleDateFormat("yyyy-MM-dd kk:mm", Locale.GERMAN).format(new Date()) + " - ") // include timestamp
        return message + rec.getLevel() + ":" + rec.getMessage() + "\n"
    }
}
