/*
 * Renders an HTML page that calls eachDomain and its method-name variants on an EmployeesDomain
 * built from db.dbh, printing each visited employee's employeeID under a heading that repeats the
 * exact call. Each section changes one or two arguments from its neighbour, so the lists can be
 * compared.
 */
import MVC.domain.EmployeesDomain

/**
 *  Demonstriert die Verwendung von max und offset 
 *  mit der Methode eachDomain
 */

def employees = new EmployeesDomain(db:db.dbh)

render '''
Demonstriert die Verwendung von max und offset<br />
mit der Methode eachDomain
'''
 
render '<h1>eachDomain(max:3,orderby:\'EMPLOYEE_ID\')</h1>'
employees.eachDomain(max:3,orderby:'EMPLOYEE_ID') { employee ->
    render "${employee.employeeID}<br />"
}
 
// Identical to the previous call except for offset:1, so any difference in the listed IDs comes
// from offset alone.
render '<h1>eachDomain(max:3,offset:1,orderby:\'EMPLOYEE_ID\')</h1>'
employees.eachDomain(max:3,offset:1,orderby:'EMPLOYEE_ID') { employee ->
    render "${employee.employeeID}<br />"
}

render '<h1>eachDomain(orderby:\'EMPLOYEE_ID\',where:\'EMPLOYEE_ID > 200\',max:32)</h1>'
employees.eachDomain(orderby:'EMPLOYEE_ID',where:'EMPLOYEE_ID > 200',max:32) { employee ->
    render "${employee.employeeID}<br />"
}

render '<h1>eachDomain(orderby:\'EMPLOYEE_ID\',where:\'EMPLOYEE_ID > 200\',max:32,offset:3)</h1>'
employees.eachDomain(orderby:'EMPLOYEE_ID',where:'EMPLOYEE_ID > 200',max:32,offset:3) { employee ->
    render "${employee.employeeID}<br />"
}

// Same filter and offset as the section above, with max lowered from 32 to 1.
render '<h1>eachDomain(orderby:\'EMPLOYEE_ID\',where:\'EMPLOYEE_ID > 200\',max:1,offset:3)</h1>'
employees.eachDomain(orderby:'EMPLOYEE_ID',where:'EMPLOYEE_ID > 200',max:1,offset:3) { employee ->
    render "${employee.employeeID}<br />"
}

render '<h1>eachDomainByEmployeeIDGreaterThan(conditions:[200],max:3)</h1>'
// The threshold is passed as a list in conditions instead of a where string.
employees.eachDomainByEmployeeIDGreaterThan(conditions:[200],max:3) { employee ->
    render "${employee.employeeID}<br />"
}

render '<h1>eachDomainByEmployeeIDLessThan(conditions:[200],max:3,offset:3,orderby:[\'EmployeeID\'])</h1>'
// Here orderby is given as a list and combined with offset and a method-name condition.
employees.eachDomainByEmployeeIDLessThan(conditions:[200],max:3,offset:3,orderby:['EmployeeID']) { employee ->
    render "${employee.employeeID}<br />"
}
