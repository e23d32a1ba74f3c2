/*
 * Domain der Tabelle EMPLOYEES: je Spalte ein Property, dazu die Zugriffe, die Viewhandler, CRUD
 * und die Controller nutzen. eachDomain liest Zeilen mit max, offset, orderby und where;
 * eachDomainBy<Property>GreaterThan/LessThan filtern ein Property gegen conditions[0].
 * Werte gehen stets als SQL-Parameter an die Datenbank.
 */
package MVC.domain

import framework.helper.DateConverter
import groovy.sql.Sql
import java.sql.SQLException

/**
 * Each instance is used both to run queries and to hold one row; query builds a fresh instance per
 * row on the same Sql handle. Because of this, errors, sqlError and lastSql describe only the
 * calls made on that instance.
 */
class EmployeesDomain {
	Sql db
	String tablename = 'EMPLOYEES'
	/**
	 * All generated SQL and all checks read this map: idfield names the key property, fields map
	 * each property to its column, and required and type:'date' steer setFromCgi.
	 */
	Map meta = [
		idfield: [domain: 'employeeID'],
		fields : [
			employeeID: [column: 'EMPLOYEE_ID'],
			firstName : [column: 'FIRST_NAME'],
			lastName  : [column: 'LAST_NAME', required: true],
			email     : [column: 'EMAIL'],
			hireDate  : [column: 'HIRE_DATE', type: 'date', required: true]
		]
	]

	def employeeID
	def firstName
	def lastName
	def email
	def hireDate

	/**
	 * Filled by setFromCgi with maps of field, message and value; empty means the last check
	 * passed.
	 */
	List errors = []
	/**
	 * Holds the message of the last SQLException from get, save or delete, which then return false
	 * instead of throwing.
	 */
	String sqlError = ''
	/**
	 * The last statement built, kept even when it fails, so a caller can show what ran.
	 */
	String lastSql = ''

	// Spalte zu einem Property ('employeeID' oder 'EmployeeID'); unbekannte Namen gelten als Spalte
	private String column(String name) {
		return meta.fields[name.uncapitalize()]?.column ?: name
	}

	private String getIdColumn() {
		return column(meta.idfield.domain)
	}

	private void fill(row) {
		meta.fields.each { name, field -> this[name] = row[field.column] }
	}

	private void query(Map param, String where, List values, Closure closure) {
		// With where 'EMPLOYEE_ID > ?' and param [max:3, offset:1, orderby:'employeeID'] this
		// becomes 'select * from EMPLOYEES where EMPLOYEE_ID > ? order by EMPLOYEE_ID offset ?
		// rows fetch next ? rows only' with params [value, 1, 3].
		String sql = 'select * from ' + tablename + (where ? ' where ' + where : '')
		if (param.orderby) {
			// orderby may be one name or a list; flatten accepts both, and column maps
			// 'EmployeeID' or 'employeeID' to EMPLOYEE_ID.
			sql += ' order by ' + [param.orderby].flatten().collect { column(it) }.join(', ')
		}
		// Copied so appending offset and max never changes the caller's list.
		List params = new ArrayList(values)
		// An offset or max of 0 or null is falsy, so its clause is left out; max 0 therefore means
		// no limit.
		if (param.offset) { sql += ' offset ? rows'; params << param.offset }
		if (param.max) { sql += ' fetch next ? rows only'; params << param.max }
		lastSql = sql
		db.eachRow(sql, params) { row ->
			def domain = new EmployeesDomain(db: db)
			domain.fill(row)
			closure(domain)
		}
	}

	void eachDomain(Map param, Closure closure) {
		query(param, param.where, [], closure)
	}

	def methodMissing(String name, args) {
		// The lazy \w+? splits 'eachDomainByEmployeeIDLessThan' into 'EmployeeID' and 'LessThan';
		// any other name raises MissingMethodException as Groovy would.
		def finder = name =~ /^eachDomainBy(\w+?)(GreaterThan|LessThan)$/
		if (!finder.matches()) {
			throw new MissingMethodException(name, EmployeesDomain, args)
		}
		// args[0] must be the param map and args[1] the row closure; only conditions[0] is bound.
		Map param = args[0]
		String operator = finder.group(2) == 'GreaterThan' ? ' > ?' : ' < ?'
		query(param, column(finder.group(1)) + operator, [param.conditions[0]], args[1])
	}

	Boolean get(id) {
		// Cleared first so a missing row or an SQL error leaves every field null.
		clear()
		lastSql = 'select * from ' + tablename + ' where ' + idColumn + ' = ?'
		try {
			def row = db.firstRow(lastSql, [id])
			if (row == null) return false
			fill(row)
			return true
		} catch (SQLException e) {
			sqlError = e.message
			return false
		}
	}

	Boolean save(Map param) {
		String idName = meta.idfield.domain
		List names = param.include ?: meta.fields.keySet().toList()
		sqlError = ''
		try {
			switch (param.mode) {
				case 'insert':
					// insert takes a key from nextval only when none is set and puts it first;
					// unique drops a second copy, so include ['lastName'] yields columns
					// EMPLOYEE_ID, LAST_NAME.
					if (this[idName] == null) this[idName] = nextval()
					names = ([idName] + names).unique()
					lastSql = 'insert into ' + tablename + ' (' + names.collect { column(it) }.join(', ') +
							') values (' + names.collect { '?' }.join(', ') + ')'
					db.execute(lastSql, names.collect { this[it] })
					return true
				case 'update':
					// The key is removed from the set list and bound last for the where clause;
					// only exactly one changed row counts as success, so an unknown key returns
					// false.
					names = names - idName
					lastSql = 'update ' + tablename + ' set ' + names.collect { column(it) + ' = ?' }.join(', ') +
							' where ' + idColumn + ' = ?'
					return db.executeUpdate(lastSql, names.collect { this[it] } + [this[idName]]) == 1
				case 'delete':
					return delete()
			}
		} catch (SQLException e) {
			sqlError = e.message
			return false
		}
		// Reached only when mode matches no case, including a null mode.
		throw new Exception("EmployeesDomain::save: ungueltiger mode '${param.mode}'")
	}

	Boolean delete() {
		lastSql = 'delete from ' + tablename + ' where ' + idColumn + ' = ?'
		try {
			// Deletes by the current key property, whatever get or the caller set.
			return db.executeUpdate(lastSql, [this[meta.idfield.domain]]) == 1
		} catch (SQLException e) {
			sqlError = e.message
			return false
		}
	}

	void clear() {
		// lastSql is kept.
		meta.fields.keySet().each { this[it] = null }
		errors = []
		sqlError = ''
	}

	// uebernimmt die Felder aus dem Request (include oder alle uebergebenen) und prueft sie
	Boolean setFromCgi(Map param) {
		errors = []
		// Without include only fields present in the request are taken; with include an absent
		// parameter counts as empty, so a required field gets an error.
		List names = param.include ?: meta.fields.keySet().findAll { param.request.getParameter(it) != null }.toList()
		names.each { name ->
			Map field = meta.fields[name]
			String value = (param.request.getParameter(name) ?: '').trim()
			// Reset first so a rejected date leaves null rather than the old value.
			this[name] = null
			if (value == '') {
				// A blank value such as ' ' trims to '' and fails only when the field is required.
				if (field.required) errors << [field: name, message: 'darf nicht leer sein', value: value]
			} else if (field.type == 'date') {
				try {
					// The DateConverter exception message becomes the error message.
					this[name] = new DateConverter().fromString(value)
				} catch (Exception e) {
					errors << [field: name, message: e.message, value: value]
				}
			} else {
				this[name] = value
			}
		}
		return errors.isEmpty()
	}

	def nextval() {
		// New keys come from the EMPLOYEES_SEQ sequence, read through DUAL.
		return db.firstRow('select EMPLOYEES_SEQ.NEXTVAL as ID from DUAL').ID
	}
}
