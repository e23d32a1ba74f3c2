/*
 * Opens a groovy.sql.Sql connection from a settings object and converts date strings into Date
 * values. connect stores the connection in a shared field and returns it. The two parse methods
 * never use that field. The extended one picks a pattern by regex and checks the ParsePosition
 * error index, while the simple one lets SimpleDateFormat throw.
 */
package framework.database.DAO.helper

import groovy.sql.Sql
import java.text.ParsePosition
import java.text.SimpleDateFormat

/**
 * Klasse zur Datenbankverbindungsherstellung.
 * Hierbei wird ein Set von Einstellungen uebergeben.
 */
class DbHelper {

    /**
     * Stays null until connect succeeds; a failed connect leaves the earlier value unchanged.
     */
    def connection = null

    /**
     * Baut hier die Verbindung zur Datenbank auf.
     * Erwartet Einstellungen mit url, username, password und driverClassName.
     */
    def connect = { settings ->
        try {
            connection = Sql.newInstance(settings.url,
                settings.username,
                settings.password,
                settings.driverClassName)
        }
        catch (Exception e){
            // Only the cause's message is kept, not the exception itself.
            throw new Exception('Grauenvoller Datenbank Verbindungsfehler: ' + e.message)
        }

        return connection
    }

    /**
     * Methode zur Umwandlung eines String in ein Datum. Gibt es einen Dateparsefehler,
     * wird eine Exception geworfen.
     * @param datum Datum als String in der Form yyyy-MM-dd k:m oder yyyy-MM-dd
     * @return das geparste Datum
     */
    Date OraDateStringToDateExtend(String datum) {
        def position = new ParsePosition(0)
        // Fallback pattern for strings matching neither regex below.
        String format = 'yyyy-MM-dd k:m'

        // Selektive Switch Regex
        switch (datum) {
            // Groovy's switch tests each Pattern against the whole string, so trailing text
            // matches neither case.
            case ~/^\d{4}\-\d{2}\-\d{2}\s\d{2}:\d{2}$/:
                format = 'yyyy-MM-dd k:m'
                break
            case ~/^\d{4}\-\d{2}\-\d{2}$/:
                format = 'yyyy-MM-dd'
                break
        }

        // This parse overload returns null instead of throwing and records failure in the error
        // index.
        Date theDate = new SimpleDateFormat(format, Locale.GERMAN).parse(datum, position)
        // Fehlerindex -1 bedeutet erfolgreiches Parsen, und der ganze Text muss gelesen sein
        if(position.getErrorIndex() == -1 && position.getIndex() == datum.length()) {
            return theDate
        }
        else {
            throw new Exception("Datumsumwandlungsfehler bei ${datum}")
        }
    }

    /**
     * Wandelt einen nativen Datum String in ein Datum um. In der absolut verbeulten Form, muss eine
     * leerstelle bei yyy-MM-dd k:m sein, sonst schmiert sie ab, also immer eine Leerstelle.
     * Jahr-Monat-Tag
     */
    Date OraDateStringToDate(String datum){
        // Throws ParseException for a date-only string, since the time part is required.
        return new SimpleDateFormat('yyyy-MM-dd k:m', Locale.GERMAN).parse(datum)
    }

}
