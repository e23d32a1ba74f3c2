/*
 * Tests EmployeesDomain against the development database through WorkHarness.sql(), with paging
 * also checked on the /root/maxoffset page as admin. They cover max, offset and orderby, the
 * generated finders, an insert, update and delete round trip, and setFromCgi's field checks.
 */
package MVC.domain

import framework.WorkHarness
import org.junit.Test

import static framework.WorkHarness.sql
import static groovy.test.GroovyAssert.shouldFail

class EmployeesDomainTest {

	@Test
	void maxOffsetPageListsEmployees() {
		String page = new WorkHarness('admin').run(path: '/root/maxoffset')
		// offset 1 moves the three-row window from 100..102 to 101..103.
		assert page.contains("<h1>eachDomain(max:3,orderby:'EMPLOYEE_ID')</h1>100<br />101<br />102<br /><h1>")
		assert page.contains("<h1>eachDomain(max:3,offset:1,orderby:'EMPLOYEE_ID')</h1>101<br />102<br />103<br /><h1>")
		assert page.contains("max:1,offset:3)</h1>204<br /><h1>")
		assert page.contains("orderby:['EmployeeID'])</h1>103<br />104<br />198<br />")
	}

	@Test
	void findersFilterAndPage() {
		def employees = new EmployeesDomain(db: sql())
		List ids = []
		// Ids above 203 come back ordered, 204 to 206.
		employees.eachDomainByEmployeeIDGreaterThan(conditions: [203], orderby: 'employeeID') { ids << it.employeeID }
		assert ids == [204, 205, 206]
		ids = []
		// Ids below 104 are 100 to 103; offset 1 and max 2 leave 101 and 102.
		employees.eachDomainByEmployeeIDLessThan(conditions: [104], offset: 1, max: 2, orderby: ['EmployeeID']) { ids << it.employeeID }
		assert ids == [101, 102]
		shouldFail(MissingMethodException) { employees.eachDomainByEmployeeIDBetween(conditions: [1]) {} }
	}

	@Test
	void saveGetAndDelete() {
		def employee = new EmployeesDomain(db: sql())
		employee.with { firstName = 'Ada'; lastName = 'Lovelace'; hireDate = java.sql.Date.valueOf('2020-01-02') }
		assert employee.save(mode: 'insert')
		def id = employee.employeeID
		// Keys from the sequence start at 1000 or more, clear of the seeded rows.
		assert id >= 1000

		def copy = new EmployeesDomain(db: sql())
		assert copy.get(id) && copy.lastName == 'Lovelace'
		copy.lastName = 'Byron'
		assert copy.save(mode: 'update', include: ['lastName'])
		assert new EmployeesDomain(db: sql()).with { get(id); lastName } == 'Byron'

		copy.lastName = null
		// The database refuses the null last name, so save returns false with sqlError set and
		// lastSql still holding the update.
		assert !copy.save(mode: 'update', include: ['lastName']) && copy.sqlError && copy.lastSql.startsWith('update EMPLOYEES')
		assert copy.save(mode: 'delete') && !copy.get(id)
	}

	@Test
	void setFromCgiChecksFields() {
		def employee = new EmployeesDomain(db: sql())
		// Builds a request whose getParameter answers from the given map.
		def request = { Map p -> [getParameter: { p[it] }] as javax.servlet.http.HttpServletRequest }
		// email null counts as absent, so it is not checked and stays null; '3.4.2021' reads as 3
		// April 2021.
		assert employee.setFromCgi(request: request(lastName: 'Meier', hireDate: '3.4.2021', email: null))
		assert employee.hireDate == java.sql.Timestamp.valueOf('2021-04-03 00:00:00') && employee.email == null

		// include forces firstName in although it is absent; it is not required, so only lastName
		// and hireDate fail, in include order.
		assert !employee.setFromCgi(request: request(lastName: ' ', hireDate: '31.2.2021'), include: ['lastName', 'hireDate', 'firstName'])
		assert employee.errors*.field == ['lastName', 'hireDate']
		assert employee.errors[0].message == 'darf nicht leer sein' && employee.errors[1].value == '31.2.2021'
	}
}
