/*
 * Runs framework.Work like start.groovy does, on the webapp in src/main/webapp, with a request,
 * response and session built from maps. Keeps the session across calls, like a browser cookie.
 */
package framework

import framework.database.DAO.helper.DbHelper
import framework.helper.Logging
import groovy.sql.Sql
import framework.helper.Zeitmessung
import javax.servlet.RequestDispatcher
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpSession

class WorkHarness {
	static final String APPROOT = new File('src/main/webapp').absolutePath
	static Logging logger

	Map session = [:]
	String redirect
	String forward
	Work work

	// meldet einen Benutzer an und vergisst die Umleitung danach
	WorkHarness(String user = null) {
		if (user) { run(path: '/login', username: user, password: user); redirect = null }
	}

	// verbindet wie Work.dbSetUp mit der Datenbank aus WEB-INF/mframe.xml
	static Sql sql() {
		def env = new XmlParser().parse(new File(APPROOT, 'WEB-INF/mframe.xml')).config.server.database.environments.development[0]
		return new DbHelper().connect(url: env.@url, username: env.@username, password: env.@password, driverClassName: env.@driverClassName)
	}

	static synchronized Logging getLogger() {
		if (logger == null) {
			logger = new Logging()
			logger.openLog('mframe-test', File.createTempFile('mframe', '.log').path)
		}
		return logger
	}

	HttpServletRequest request(Map params) {
		def sess = [getAttribute   : { session[it] }, setAttribute: { k, v -> session[k] = v },
		            removeAttribute: { session.remove(it) }] as HttpSession
		return [getParameter        : { params[it]?.toString() },
		        getParameterNames   : { Collections.enumeration(params.keySet()) },
		        getQueryString      : { null },
		        getSession          : { sess },
		        getRealPath         : { APPROOT },
		        getRequestDispatcher: { q -> forward = q; [forward: { a, b -> }] as RequestDispatcher }] as HttpServletRequest
	}

	// eine Anfrage; script ersetzt, wenn angegeben, die Controllerdatei des Pfades
	String run(Map params, String script = null) {
		def response = [sendRedirect: { redirect = it }, setHeader: { a, b -> }] as HttpServletResponse
		work = new Work(request: request(params), response: response, servername: 'localhost',
				environment: 'development', logger: getLogger(), stoppuhr: new Zeitmessung().with { start(); it }, applicationversion: 'test')
		work.init()
		if (script != null) work.navigate.readControllerfile = { p -> script }
		try {
			return work.run()
		} finally {
			work.db.dbh.close()
		}
	}
}
