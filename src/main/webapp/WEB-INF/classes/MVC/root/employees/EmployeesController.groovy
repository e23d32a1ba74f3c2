/*
 * Mitarbeiterpflege ueber framework.helper.Viewhandler (list, show, edit, grid, new, save, delete)
 * auf MVC.domain.EmployeesDomain; geloescht wird erst nach der Rueckfrage.
 */
import framework.helper.Viewhandler
import MVC.domain.EmployeesDomain

new Viewhandler(controller: this, domain: new EmployeesDomain(db: db.dbh), gridConfirmOnDelete: true).run()
