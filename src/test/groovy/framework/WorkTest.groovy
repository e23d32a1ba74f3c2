/*
 * Runs whole requests through framework.Work by way of WorkHarness: the login page, login against
 * USERS, logout, rights per menu entry, an unknown path, the dialog, reload, the help box and the
 * bindings a controller script gets. A harness keeps its session between runs, so one built with a
 * user name is already logged in.
 */
package framework

import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class WorkTest {

	@Test
	void startShowsLoginThenMainWithMenu() {
		def web = new WorkHarness()
		// With no path the login form is shown.
		String login = web.run([:])
		assert login.contains('<input type="hidden" name="path" value="/login"/>')

		web = new WorkHarness('admin')
		String main = web.run(path: '/root')
		assert main.contains('<a href="/mframe/start.groovy?path=/root" title="Startseite">Start</a>')
		assert main.contains('<a href="/mframe/start.groovy?path=/root/dialog" title="Testdialog" >Dialog</a>')
		assert !main.contains('Anmelden')
		// The footer carries the application version 'test' that the harness passes to Work.
		assert main.contains('Angemeldet: admin') && main.contains('mframe 2.02.4-B154 | Anwendung test | Laufzeit: ')
		assert main.contains('id="flash"') && main.contains('function isRunning()')
	}

	@Test
	void loginChecksUserAgainstDatabase() {
		def web = new WorkHarness()
		web.run(path: '/login', username: 'gast', password: 'gast')
		// rechte is the RECHTE column split on commas; gast has only 'user'.
		assert web.session.user == 'gast' && web.session.rechte == ['user']
		assert web.redirect == 'start.groovy?path=/root'

		// redirectto chooses where the redirect after login points.
		web.run(path: '/login', username: 'admin', password: 'admin', redirectto: '/root/dialog')
		assert web.session.rechte == ['admin', 'user'] && web.redirect == 'start.groovy?path=/root/dialog'

		// A fresh harness per password makes sure no earlier login is left in the session.
		['falsch', ''].each { password ->
			web = new WorkHarness()
			assert web.run(path: '/login', username: 'admin', password: password).contains('Fehlerhafte Anmeldung')
			assert web.session.user == null
		}
	}

	@Test
	void logoutEndsSession() {
		def web = new WorkHarness('admin')
		web.run(path: '/logout')
		assert web.session.user == null && web.redirect == 'start.groovy?path=/root'
		// After logout, /root shows the login form again.
		assert web.run(path: '/root').contains('<h1>Anmeldung</h1>')
	}

	@Test
	void rightsHideAndRefuseEntries() {
		def gast = new WorkHarness('gast')
		// gast lacks the right for /root/crud: the menu hides it, and calling it directly shows
		// the refusal and the login form and removes the user from the session.
		assert !gast.run(path: '/root').contains('path=/root/crud')
		String refused = gast.run(path: '/root/crud')
		assert refused.contains('Sie haben nicht das Recht diese Funktion (/root/crud) auszuf&uuml;hren')
		assert refused.contains('<h1>Anmeldung</h1>') && gast.session.user == null

		def admin = new WorkHarness('admin')
		assert admin.run(path: '/root').contains('path=/root/crud')
		assert admin.run(path: '/root/crud').contains('<h2>Mitarbeiter (CRUD)</h2>')
	}

	@Test
	void unknownPathFails() {
		// An unknown path throws instead of rendering a page.
		def e = shouldFail { new WorkHarness('admin').run(path: '/nosuch') }
		assert e.message == 'Der Pfad /nosuch existiert nicht'
	}

	@Test
	void dialogShowsInformationThenConfirm() {
		def web = new WorkHarness('admin')
		String first = web.run(path: '/root/dialog')
		assert first.contains('Ein Testdialog<br />Wenn Sie OK Dr&uuml;cken')
		assert first.contains('href="start.groovy?path=/root/dialog&amp;action=confirm">Ok</a>')
		// action=confirm moves the dialog to its second step.
		String second = web.run(path: '/root/dialog', action: 'confirm')
		assert second.contains('href="start.groovy?path=/root">Home</a>')
		assert second.contains('href="start.groovy?path=/root/dialog">zur&uuml;ck</a>')
	}

	@Test
	void reloadRendersOrRedirects() {
		def web = new WorkHarness('admin')
		assert web.run(path: '/root/reload').contains('<p>Pfad: /root/reload</p>')
		// goto picks the redirect target; an unknown value throws with the action named.
		web.run(path: '/root/reload', goto: 'jobs')
		assert web.redirect == 'start.groovy?path=/root/jobs'
		web.run(path: '/root/reload', goto: 'employees')
		assert web.redirect == 'start.groovy?path=/root/employees'
		def e = shouldFail { web.run(path: '/root/reload', goto: 'x') }
		assert e.message.contains("eine bisland unbekannte Action 'x' stellt sich vor.")
	}

	@Test
	void helpBoxFromHelpfileOrBinding() {
		def web = new WorkHarness('admin')
		assert web.run(path: '/root/dialog').contains('Hinweise</a><div class="helpbox" id="help" style="display:none">Der Dialog zeigt')
		assert !web.run(path: '/root/reload').contains('helpbox')
		// The second argument replaces the controller script, here only to point helpfilename at
		// the dialog's help file.
		assert web.run([path: '/root/reload'], "helpfilename('../dialog/help.hlp')").contains('>Der Dialog zeigt')
	}

	@Test
	void controllerBindings() {
		def web = new WorkHarness('admin')
		// The script calls each binding once, so one page shows all their effects.
		String page = web.run([path: '/root/jobs', x: '1'], '''
			render "<p>${cgiparam(name: 'x')}|${cgiparam(name: 'y', nvl: 'leer')}|${getQueryString()}</p>"
			view(filename: '/root/reload/view.tpl', bindings: [path: 'eins'])
			render readTemplatefile(filename: '/root/reload/view.tpl', bindings: [path: 'zwei'])
			flash 'Hallo'
			javascript 'var a = 1;'
			addFunction(text: 'extra', title: 'Extra', cgiparameter: ['a=1'])
			addFunction(path: '/root/reload')
			setContainer('main.gsp')
			beginTransaction()
			db.dbh.execute("update USERS set RECHTE = 'x' where USERNAME = 'gast'")
			rollback()
			autocommit()
			''')
		// The harness request answers null to getQueryString, so the shown 'path=/root/jobs&x=1'
		// is assembled from the parameters.
		assert page.contains('<p>1|leer|path=/root/jobs&x=1</p>')
		assert page.contains('Pfad: eins') && page.contains('Pfad: zwei')
		assert page.contains('style="display:block">Hallo</div>') && page.contains('var a = 1;')
		assert page.contains('<a href="/mframe/start.groovy?path=/root/jobs&a=1" title="Extra" >extra</a>')
		assert page.contains('<a href="/mframe/start.groovy?path=/root/reload" title="" ></a>')
		// rollback undid the update, so gast still has only 'user'.
		assert new WorkHarness('gast').session.rechte == ['user']

		// A container file that does not exist throws.
		def e = shouldFail { web.run([path: '/root/jobs'], "setContainer('fehlt.gsp')") }
		assert e.message.contains('Container fehlt.gsp nicht vorhanden.')
	}
}
