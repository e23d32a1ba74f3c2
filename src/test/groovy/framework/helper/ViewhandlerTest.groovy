/*
 * Drives /root/employees through Viewhandler as admin: the list, a new record, show, edit, grid
 * editing and a delete that needs confirmation, plus field errors that keep the form open. action
 * picks the view and submitbutton the step within it.
 */
package framework.helper

import framework.WorkHarness
import javax.servlet.http.HttpServletRequest
import org.junit.Test

class ViewhandlerTest {
	static final Map PATH = [path: '/root/employees']

	/**
	 * The column name is joined into the SQL and the value is bound.
	 */
	static int count(String column, value) {
		WorkHarness.sql().firstRow('select count(*) N from EMPLOYEES where ' + column + ' = ?', [value]).N
	}

	@Test
	void maintainsEmployees() {
		def web = new WorkHarness('admin')
		assert web.run(PATH).contains('<tr><td>100</td><td>Steven</td><td>King</td><td>SKING</td><td>17.6.2003</td>')
		// newedit shows an empty form whose save button posts 'new'.
		assert web.run(PATH + [action: 'edit', submitbutton: 'newedit']).contains('value="new">speichern')

		// No employeeID is sent, so the key comes from the domain; the empty email appears as an
		// empty cell.
		String saved = web.run(PATH + [action: 'edit', submitbutton: 'new', firstName: 'Vera', lastName: 'Viewer', hireDate: '1.2.2022'])
		def id = (saved =~ /<tr><td>(\d+)<\/td><td>Vera<\/td><td>Viewer<\/td><td><\/td><td>1.2.2022<\/td>/)[0][1]

		String shown = web.run(PATH + [action: 'show', submitbutton: 'edit', id: id])
		// show renders disabled fields and no save button.
		assert shown.contains('<input name="lastName" value="Viewer" disabled="disabled"/>') && !shown.contains('speichern')
		assert web.run(PATH + [action: 'edit', submitbutton: 'edit', id: id]).contains('value="save">speichern')
		// The ISO date entered is listed as 1.2.2022.
		assert web.run(PATH + [action: 'edit', submitbutton: 'save', employeeID: id, lastName: 'Viewerin', hireDate: '2022-02-01'])
				.contains("<tr><td>${id}</td><td>Vera</td><td>Viewerin</td><td></td><td>1.2.2022</td>")

		String grid = web.run(PATH + [action: 'grid', submitbutton: 'edit', id: id])
		assert grid.contains('<tr><td>100</td>') && grid.contains('<input name="lastName" value="Viewerin"/>')
		grid = web.run(PATH + [action: 'grid', submitbutton: 'save', employeeID: id, lastName: 'Viewer', hireDate: '1.2.2022'])
		assert grid.contains('<input name="lastName" value="Viewer"/>') && grid.contains('value="save">speichern')

		// Without confirm=yes, delete shows a link carrying confirm=yes instead of the table, and
		// the row stays.
		String confirm = web.run(PATH + [action: 'grid', submitbutton: 'delete', id: id])
		assert confirm.contains("submitbutton=delete&amp;id=${id}&amp;confirm=yes\">l&ouml;schen</a>") && !confirm.contains('<table>')
		assert count('EMPLOYEE_ID', id)
		assert !web.run(PATH + [action: 'grid', submitbutton: 'delete', id: id, confirm: 'yes']).contains("<tr><td>${id}</td>")
		assert !count('EMPLOYEE_ID', id)
		// Deleting the same id again finds nothing: a message and the table appear.
		grid = web.run(PATH + [action: 'grid', submitbutton: 'delete', id: id, confirm: 'yes'])
		assert grid.contains("kann domain mit id :${id} nicht finden.") && grid.contains('<table>')
	}

	@Test
	void insertLeavesOutDefaultKey() {
		Map saved = [:]
		// Expando domain with two fields whose save records its argument; the request sends an
		// empty id and name 'N'.
		def domain = new Expando(meta: [idfield: [:], fields: [id: [:], name: [:]]], save: { Map param -> saved.putAll(param); true })
		def request = [getParameter: { [id: '', name: 'N'][it] }] as HttpServletRequest
		assert new Viewhandler(controller: [request: request], domain: domain).doDb('insert')
		// The empty key is left out of include, so the domain picks the key itself.
		assert saved == [mode: 'insert', include: ['name']]
	}

	@Test
	void fieldErrorsAreShownNotSaved() {
		def web = new WorkHarness('admin')
		String page = web.run(PATH + [action: 'edit', submitbutton: 'new', firstName: 'Fehler', lastName: '', hireDate: 'gestern'])
		// Each error names the field, its message and value; the rejected input is redisplayed
		// with class error and nothing is inserted.
		assert page.contains('Bei Feld lastName: "darf nicht leer sein" ()<br>Bei Feld hireDate: "Datenumwandlungsfehler bei gestern')
		assert page.contains('<input name="hireDate" value="gestern" class="error"/>') && page.contains('value="new">speichern')
		assert !page.contains('<table>') && !count('FIRST_NAME', 'Fehler')

		page = web.run(PATH + [action: 'edit', submitbutton: 'save', employeeID: '101', lastName: 'Kochhar', hireDate: '30.2.2005'])
		assert page.contains('Bei Feld hireDate') && page.contains('value="save">speichern')
		// The failed update leaves HIRE_DATE of employee 101 unchanged.
		assert WorkHarness.sql().firstRow('select HIRE_DATE from EMPLOYEES where EMPLOYEE_ID = 101').HIRE_DATE.toString() == '2005-09-21 00:00:00.0'
	}
}
