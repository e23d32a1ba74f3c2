/*
 * Turns date strings in several German and ASCII notations into timestamps, formats dates back
 * into fixed notations, and builds SQL BETWEEN fragments for a year, half-year, quarter or month.
 * fromString picks a pattern by testing the cleaned input against anchored regular expressions,
 * then parses it strictly. Every conversion method clears the shared lastError on entry and fills
 * it on failure, so it only describes the most recent call.
 */
package framework.helper

class DateConverter {

  /**
   * Empty after a successful call; the giveAs methods report failure only through this message and
   * a null result.
   */
  String lastError=''
  
  /**
   * Konvertiert den im String &quot;datum&quot; enthaltenen Wert zu einem Date-Objekt
   * 
   * <p><table border=1>
   * <tr>
   * <th>Wert </th>
   * <th>&quot;datum&quot; </th>
   * <th>Anmerkung </th></tr> 
   * <tr>
   * <td>Zeitpunkt, status quo <td>now()</td> 
   * <td>fester String</td></tr>
   * 
   * <tr>
   * <td>1106122011 </td>
   * <td>ddMMyyHHmm</td>
   * <td></td></tr>
   * 
   * <tr>
   * <td>1.6.2012 </td>
   * <td>d.M.yyyy</td>
   * <td></td></tr>
   * <tr>
   * <td>01.06.2012 23:11  </td>
   * <td>d.M.yyyy k:m </td>
   * <td></td></tr>
   * <tr>
   * <td>201206012311  </td>
   * <td>yyyyMMddHHmm </td>
   * <td></td></tr>
   * <tr>
   * <td>2012-06-01 </td>
   * <td>yyyy-MM-dd </td>
   * <td></td></tr>
   * </table>
   * @param datum String
   * @return Date
   */
  
  Date fromString(String datum)
  {
    Date theDate
    lastError=''
    // now() zu einem Datum machen
    if (datum=='now()')
      // now() is rewritten to the yyyy-MM-dd kk:mm notation, which the later yyyy-MM-dd k:m check
      // recognises, so the current time is parsed like any other input, to the minute.
      datum=giveAsASCIIDateTime(new Date())
    //Leerraum links entfernen
    datum=(datum=~/^\s*/).replaceAll('')
    //Leerraum rechts entfernen
    datum=(datum=~/\s*$/).replaceAll('')
    //mehrfachleerstellen durch Leerstelenund Komma durch Punkt ersetzen
    datum=(datum=~/\s+/).replaceAll(' ')
    datum=(datum=~/,/).replaceAll('.')
    // The checks below run in order and a later match overwrites dFormat; the pure digit patterns
    // need 6, 8, 10 or 12 digits and so never overlap.
    String dFormat=null
    
     
    //-------------
    // "lesbare" erkennungen
    //-------------
    
    // German Date                010112
    if (datum=~/^(01|02|03|04|05|06|07|08|09|10|11|12|13|14|15|16|17|18|19|20|21|22|23|24|25|26|27|28|29|30|31)(01|02|03|04|05|06|07|08|09|10|11|12)\d{2}$/) {
      dFormat='ddMMyy'
    }
    // DE Date & Time          0411120357
    if (datum=~/^(01|02|03|04|05|06|07|08|09|10|11|12|13|14|15|16|17|18|19|20|21|22|23|24|25|26|27|28|29|30|31)(01|02|03|04|05|06|07|08|09|10|11|12)\d{2}\d{4}$/) {
      // Example: 0411120357 is read as day 04, month 11, year 12, 03:57.
      dFormat='ddMMyyHHmm'
    }
    //German Date                1.1.2012 02.11.2012
    if (datum=~/^\d{1,2}\.\d{1,2}\.\d{4}$/) {
      dFormat='d.M.yyyy'
    }
    //ASCII DATE                20121111    
    if (datum=~/^\d{8}$/) {
      // Eight digits are always read year first, so a German-order 01012012 becomes year 0101,
      // month 20 and is rejected by the strict parse.
      dFormat='yyyyMMdd'
    }
    //ASCII DateTime            201211110357   
    if (datum=~/^\d{12}$/) {
      dFormat='yyyyMMddHHmm'
    }
    //German Date and Time       2.11.2012 16.13
    if (datum=~/^\d{1,2}\.\d{1,2}\.\d{4} \d{1,2}\.\d{2}$/) {
      // k is the 1-24 hour field, so it also accepts the 24 that giveAsASCIIDateTime prints at
      // midnight.
      dFormat='d.M.yyyy k.m'
    }
    if (datum=~/^\d{1,2}\.\d{1,2}\.\d{4} \d{1,2}:\d{2}$/) {
      dFormat='d.M.yyyy k:m'
    }
    // "gute" erkennungen
    // yyyy-MM-dd //2012-11-11
    if (datum=~/^\d{4}-\d{2}-\d{2}$/) {
      dFormat='yyyy-MM-dd'
    }
    // yyyy-MM-dd hh:mm  //2012-11-11 12:34
    if (datum=~/^\d{4}-\d{2}-\d{2} \d{1,2}:\d{2}$/) {
      dFormat='yyyy-MM-dd k:m'
    }
    if (datum=~/^\d{1,2}:\d{2}$/) {
      dFormat='k:m'
    }
     
    try {
      // No recognised notation leaves dFormat null, which the constructor rejects inside the try.
      def dateFormat = new java.text.SimpleDateFormat(dFormat, Locale.GERMAN)
      // Non-lenient parsing rejects impossible values such as 31.2.2012 instead of rolling them
      // into March.
      dateFormat.setLenient(false)
      theDate = dateFormat.parse(datum)
      // java.sql.Timestamp is a Date subclass, so it satisfies the declared return type.
      return new java.sql.Timestamp(theDate.getTime())
    } catch (Exception e) {
      lastError=e.message
      // The message stays in lastError and is repeated in the thrown exception together with the
      // cleaned input.
      throw new Exception("Datenumwandlungsfehler bei ${datum} ${e.message}")
    }    
  }
  
  
  //===================================================
  //                  In Datum wandeln
  //===================================================
  
  String giveAsASCIIDate(def datum)  {
    lastError=''
    // format accepts a Date or a Number of milliseconds; other values throw, which turns into a
    // null result here.
    def dateFormat = new java.text.SimpleDateFormat('yyyy-MM-dd', Locale.GERMAN)
    try {
      return(dateFormat.format(datum))
    } catch (Exception e) {
      lastError=e.message
      return null
    }
  }
  
  
  //===================================================
  //                  In Datum+Zeit wandeln
  //===================================================
  
  String giveAsASCIIDateTime(def datum)  {
    lastError=''
    // kk prints hours 1-24, so midnight appears as 24:mm, unlike the HH pattern of
    // giveAsGermanDateTime.
    def dateFormat = new java.text.SimpleDateFormat('yyyy-MM-dd kk:mm', Locale.GERMAN)
    try {
      return(dateFormat.format(datum))
    } catch (Exception e) {
      lastError=e.message
      return null
    }
  } 
   
  //=====================deutsche Datumsausgabe
  String giveAsGermanDate(def datum)  {
    lastError=''
    def dateFormat = new java.text.SimpleDateFormat('d.M.yyyy', Locale.GERMAN)
    try {
      return(dateFormat.format(datum))
    } catch (Exception e) {
      lastError=e.message
      return null
    }
  }
  
  //=====================deutsche Datum+Zeit-Ausgabe
  String giveAsGermanDateTime(def datum)  {
    lastError=''
    def dateFormat = new java.text.SimpleDateFormat('d.M.yyyy HH:mm', Locale.GERMAN)
    try {
      return(dateFormat.format(datum))
    } catch (Exception e) {
      lastError=e.message
      return null
    }
  }
  
  /**
   * Only the BETWEEN part is returned; the caller puts the column in front of it.
   */
  String SQLJahresanteil(String kennzeichen,String jahr) {
    String result=''
    jahr = jahr?.trim()
    // After trimming, jahr must consist of digits only, so just digits and fixed text reach the
    // SQL string.
    if (jahr == null || !(jahr ==~ /\d+/))
      throw new Exception ("DateConverter:: Ungueltiges Jahr ${jahr}")
    switch(kennzeichen) {
      case '1J':
        result="between to_date('1.1.${jahr}','dd.mm.yyyy') and to_date('31.12.${jahr}','dd.mm.yyyy')"
        break
      case '1HJ':
        result="between to_date('1.1.${jahr}','dd.mm.yyyy') and to_date('30.6.${jahr}','dd.mm.yyyy')"
        break
      case '2HJ':
        result="between to_date('1.7.${jahr}','dd.mm.yyyy') and to_date('31.12.${jahr}','dd.mm.yyyy')"
        break
      case 'Q1':
        result="between to_date('1.1.${jahr}','dd.mm.yyyy') and to_date('31.3.${jahr}','dd.mm.yyyy')"
        break
      case 'Q2':
        result="between to_date('1.4.${jahr}','dd.mm.yyyy') and to_date('30.6.${jahr}','dd.mm.yyyy')"
        break
      case 'Q3':
        result="between to_date('1.7.${jahr}','dd.mm.yyyy') and to_date('30.9.${jahr}','dd.mm.yyyy')"
        break
      case 'Q4':
        result="between to_date('1.10.${jahr}','dd.mm.yyyy') and to_date('31.12.${jahr}','dd.mm.yyyy')"
        break  
        
      case 'M1':
      case 'M2':
      case 'M3':
      case 'M4':
      case 'M5':
      case 'M6':
      case 'M7':
      case 'M8':
      case 'M9':
      case 'M10':
      case 'M11':
      case 'M12':
        // Example: M2 with 2012 yields from 1.2.2012 to last_day of that date, so month lengths
        // and leap years are left to the database.
        String monat=(kennzeichen=~/^M/).replaceFirst('')
        result = "between to_date('1.${monat}.${jahr}','dd.mm.yyyy') and last_day(to_date('1.${monat}.${jahr}','dd.mm.yyyy'))"
        break 
      default:
        // String switch cases are case-sensitive, so q1 or m3 end up here.
        throw new Exception ("DateConverter:: Ungueltiges Kennzeichen ${kennzeichen}")
    }
    return result
  }
  
}
