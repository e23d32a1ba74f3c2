/*
 * Drives /root/crud as admin through list, new form, insert, edit, update and delete, and through
 * the error cases where CRUD forwards back to the form. The harness only records the forward
 * target, so forwarded() rebuilds the parameters the next request would see.
 */
package framework.helper

import framework.WorkHarness
import org.junit.Test

class CRUDTest {
	static final Map PATH = [path: '/root/crud']

	// wie der Container: die Parameter der Weiterleitung gehen denen der Anfrage vor
	static Map forwarded(WorkHarness web, Map params) {
		// 'start.groovy?path=%2Froot%2Fcrud&action=new&flash=a+b' loses its prefix, splits on '&'
		// and on the first '=', and decodes to [path:'/root/crud', action:'new', flash:'a b']; Map
		// + lets these entries win.
		params + web.forward.replaceFirst(/^start.groovy\?/, '').split('&').collectEntries { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
	}

	@Test
	void maintainsEmployees() {
		def web = new WorkHarness('admin')
		String list = web.run(PATH)
		assert list.contains('<a href="start.groovy?path=/root/crud&amp;action=edit&amp;id=100">100</a>')
		assert list.contains('<a href="/mframe/start.groovy?path=/root/crud&action=new" title="Neuanlage" >neu</a>')
		assert web.run(PATH + [action: 'new']).contains('<input type="hidden" name="action" value="newadd"/>')

		Map employee = PATH + [employeeID: '', firstName: 'Carl', lastName: 'Crud', email: 'CC', hireDate: '2023-05-06']
		String added = web.run(employee + [action: 'newadd', submitbutton: 'save'])
		// The new key is read from the list row; the ISO date 2023-05-06 is shown as 6.5.2023.
		def id = (added =~ /id=(\d+)">\d+<\/a><\/td>\n<td>Carl<\/td><td>Crud<\/td><td>CC<\/td><td>6.5.2023<\/td>/)[0][1]

		String edit = web.run(PATH + [action: 'edit', id: id])
		assert edit.contains('<input type="hidden" name="action" value="save"/>') && edit.contains('<input name="lastName" value="Crud"/>')
		assert web.run(employee + [action: 'save', submitbutton: 'save', employeeID: id, lastName: 'Cruder'])
				.contains('<td>Carl</td><td>Cruder</td>')
		assert !web.run(PATH + [action: 'save', submitbutton: 'delete', employeeID: id]).contains('<td>Cruder</td>')
		assert WorkHarness.sql().firstRow('select count(*) N from EMPLOYEES where EMPLOYEE_ID = ?', [id]).N == 0
	}

	@Test
	void errorsForwardToForm() {
		def web = new WorkHarness('admin')
		Map employee = PATH + [action: 'newadd', employeeID: '', lastName: '', hireDate: '1.1.2023']
		// A forward produces no page output.
		assert web.run(employee) == ''
		// The failed field's message goes into flash and its name into errorfields, while the
		// other inputs are passed on unchanged.
		assert web.forward == 'start.groovy?path=%2Froot%2Fcrud&action=new&employeeID=&lastName=&hireDate=1.1.2023&flash=lastName+darf+nicht+leer+sein+&errorfields=lastName'
		String form = web.run(forwarded(web, employee))
		assert form.contains('style="display:block">lastName darf nicht leer sein </div>')
		assert form.contains('value="newadd"/>') && form.contains('<input name="hireDate" value="1.1.2023"/>')

		Map update = PATH + [action: 'save', submitbutton: 'save', employeeID: '102', hireDate: 'morgen']
		assert web.run(update) == '' && web.forward.contains('&action=edit&')
		form = web.run(forwarded(web, update))
		// The form shows the rejected input 'morgen' with the remaining values of record 102.
		assert form.contains('hireDate Datenumwandlungsfehler bei morgen') && form.contains('<input name="hireDate" value="morgen"/>')
		assert form.contains('<input name="lastName" value="De Haan"/>')

		// 'A & B' checks that a value holding '&' and spaces survives the encode and decode round
		// trip.
		Map delete = PATH + [action: 'save', submitbutton: 'delete', employeeID: '99999', email: 'A & B']
		assert web.run(delete) == ''
		assert forwarded(web, delete).subMap('email', 'flash') == [email: 'A & B', flash: "kann Datensatz über Key: 'employeeID' = '99999' nicht finden"]
		assert web.run(forwarded(web, delete)).contains("SCHWERWIEGEND: Kann Datensatz mit Kennung '0' nicht finden")
		// edit without an id falls back to the new-record form.
		assert web.run(PATH + [action: 'edit']).contains('<input type="hidden" name="action" value="newadd"/>')
	}
}
