/*
 * Mitarbeiterpflege ueber framework.helper.CRUD (list, new, newadd, edit, save, delete) auf
 * MVC.domain.EmployeesDomain; Fehler leitet CRUD per errorHandling an new oder edit weiter.
 */
import framework.helper.CRUD
import MVC.domain.EmployeesDomain

return new CRUD(domain: new EmployeesDomain(db: db.dbh), addFunction: addFunction, request: request, response: response,
		flash: flash, view: view, readTemplatefile: readTemplatefile, render: render, reload: reload, controller: this).run()
