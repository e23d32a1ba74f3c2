/*
 * Unit tests for the helpers: DateConverter parsing, formatting and SQL period clauses, DbHelper's
 * connection and date parsing, both Logging classes and Zeitmessung. The period and USERS counts
 * depend on the rows seeded in the development database.
 */
package framework.helper

import framework.WorkHarness
import framework.database.DAO.helper.DbHelper
import java.sql.Timestamp
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class HelperTest {
	def converter = new DateConverter()

	@Test
	void dateConverterReadsItsFormats() {
		// Each accepted input is paired with its Timestamp text; surrounding blanks are ignored,
		// and a time alone such as '12:34' falls on 1970-01-01.
		[
			'0411120357'      : '2012-11-04 03:57:00.0',
			'010112'          : '2012-01-01 00:00:00.0',
			' 1,6,2012 '      : '2012-06-01 00:00:00.0',
			'20121111'        : '2012-11-11 00:00:00.0',
			'201211110357'    : '2012-11-11 03:57:00.0',
			'2.11.2012 16.13' : '2012-11-02 16:13:00.0',
			'01.06.2012  23:11': '2012-06-01 23:11:00.0',
			'2012-11-11'      : '2012-11-11 00:00:00.0',
			'2012-11-11 12:34': '2012-11-11 12:34:00.0',
			'12:34'           : '1970-01-01 12:34:00.0'
		].each { text, expected -> assert converter.fromString(text).toString() == expected }
		// 'now()' yields the current Timestamp and leaves lastError empty.
		assert converter.fromString('now()') instanceof Timestamp && converter.lastError == ''

		// Rejected input throws with a message starting 'Datenumwandlungsfehler bei' and the text.
		['31.2.2012', '01012012', 'morgen'].each { text ->
			def e = shouldFail { converter.fromString(text) }
			assert e.message.startsWith("Datenumwandlungsfehler bei ${text}")
		}
	}

	@Test
	void dateConverterWritesItsFormats() {
		// 00:05 shows how hour zero is written: ASCII date-time gives 24:05, German gives 00:05.
		def midnight = Timestamp.valueOf('2012-06-01 00:05:00')
		assert converter.giveAsASCIIDate(midnight) == '2012-06-01'
		assert converter.giveAsASCIIDateTime(midnight) == '2012-06-01 24:05'
		assert converter.giveAsGermanDate(midnight) == '1.6.2012'
		assert converter.giveAsGermanDateTime(midnight) == '1.6.2012 00:05'
		// A string argument yields null and sets lastError instead of throwing.
		assert converter.giveAsGermanDate('1.6.2012') == null && converter.lastError
	}

	@Test
	void sqlJahresanteilSelectsPeriod() {
		// Q2 of 2012 is the range 1.4.2012 to 30.6.2012; the blank before the year is dropped.
		assert converter.SQLJahresanteil('Q2', ' 2012') == "between to_date('1.4.2012','dd.mm.yyyy') and to_date('30.6.2012','dd.mm.yyyy')"
		def sql = WorkHarness.sql()
		Closure hired = { String kennzeichen, String jahr ->
			sql.firstRow('select count(*) N from EMPLOYEES where EMPLOYEE_ID < 1000 and HIRE_DATE ' + converter.SQLJahresanteil(kennzeichen, jahr)).N
		}
		// EMPLOYEE_ID < 1000 leaves out rows other tests insert, so the counts match the seeded
		// hire dates only.
		assert hired('1J', '2002') == 4 && hired('1HJ', '2003') == 1 && hired('M9', '2005') == 1 && hired('Q3', '2005') == 2
		// Kennzeichen are case-sensitive: 'q1' is refused.
		assert shouldFail { converter.SQLJahresanteil('q1', '2012') }.message == 'DateConverter:: Ungueltiges Kennzeichen q1'
		// A year with extra text is refused by SQLJahresanteil itself.
		assert shouldFail { converter.SQLJahresanteil('1J', "2012' or 1=1") }.message.startsWith('DateConverter:: Ungueltiges Jahr')
	}

	@Test
	void dbHelperConnectsAndParses() {
		// USERS holds two rows.
		assert WorkHarness.sql().firstRow('select count(*) N from USERS').N == 2
		// A driver class that cannot be loaded throws a wrapped connection error.
		def e = shouldFail { new DbHelper().connect(url: 'jdbc:h2:mem:x', username: 'sa', password: '', driverClassName: 'fehlt.Driver') }
		assert e.message.startsWith('Grauenvoller Datenbank Verbindungsfehler: ')

		def helper = new DbHelper()
		assert helper.OraDateStringToDate('2012-06-01 23:11') == Timestamp.valueOf('2012-06-01 23:11:00')
		// The Extend variant accepts a date with or without a time; a German-format date throws.
		assert helper.OraDateStringToDateExtend('2012-06-01') == Timestamp.valueOf('2012-06-01 00:00:00')
		assert helper.OraDateStringToDateExtend('2012-06-01 08:15') == Timestamp.valueOf('2012-06-01 08:15:00')
		assert shouldFail { helper.OraDateStringToDateExtend('1.6.2012') }.message == 'Datumsumwandlungsfehler bei 1.6.2012'
	}

	@Test
	void loggingWritesLinesAndZeitmessungMeasures() {
		File file = File.createTempFile('logging', '.log'), other = File.createTempFile('logging', '.log')
		def logging = new Logging(), second = new Logging()
		logging.openLog('logging-test', file.path)
		second.openLog('logging-zwei', other.path)
		logging.info('eine Zeile')
		logging.fine('verworfen')
		logging.closeLog()
		second.closeLog()
		// Only the INFO line is written, with a minute timestamp; fine is dropped, and the second
		// logger's file stays empty.
		assert file.text ==~ /\d{4}-\d{2}-\d{2} \d{2}:\d{2} - INFO:eine Zeile\n/ && other.text == ''
		// closeLog detaches the handlers from the named java.util.logging logger.
		assert !java.util.logging.Logger.getLogger('logging-test').handlers

		def plain = new framework.logging.Logging()
		plain.openLog('logging-drei', other.path)
		plain.closeLog()
		// framework.logging.Logging can be reopened under the same name after closeLog and writes
		// again.
		plain.openLog('logging-drei', other.path)
		plain.info('wieder offen')
		plain.closeLog()
		assert other.text.contains('wieder offen')

		def stoppuhr = new Zeitmessung()
		stoppuhr.start()
		sleep(20)
		// timestamp returns 'Laufzeit: N ms'; the wide upper bound only guards against a stalled
		// clock.
		def millis = (stoppuhr.timestamp('Laufzeit') =~ /^Laufzeit: (\d+) ms$/)[0][1] as long
		assert millis >= 20 && millis < 10000
	}
}
