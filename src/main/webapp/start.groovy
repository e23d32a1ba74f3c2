/*
 * Einstieg jeder Anfrage: startet die Zeitmessung, oeffnet beim ersten Mal das Log unter
 * WEB-INF/log, laesst framework.Work die Anfrage bearbeiten und gibt die Seite aus.
 */
import framework.Work
import framework.helper.Logging
import framework.helper.Zeitmessung

def stoppuhr = new Zeitmessung()
stoppuhr.start()

// das Log wird einmal je Anwendung geoeffnet, auch weitergeleitete Anfragen schreiben hinein
def logger = application.getAttribute('mframe.logger')
if (logger == null) {
	new File(application.getRealPath('/WEB-INF/log')).mkdirs()
	logger = new Logging()
	logger.openLog('mframe', application.getRealPath('/WEB-INF/log/mframe.log'))
	application.setAttribute('mframe.logger', logger)
}

def work = new Work(request: request, response: response, servername: request.serverName,
		environment: 'development', logger: logger, stoppuhr: stoppuhr, applicationversion: '1.0')
try {
	work.init()
	out.print(work.run())
} finally {
	work.db?.dbh?.close()
}
