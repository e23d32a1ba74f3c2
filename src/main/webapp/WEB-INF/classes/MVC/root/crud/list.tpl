<% def h = { v -> groovy.xml.XmlUtil.escapeXml(v instanceof Date ? new framework.helper.DateConverter().giveAsGermanDate(v) : String.valueOf(v ?: '')) } %>
<h2>Mitarbeiter (CRUD)</h2>
<table>
<tr><th>Nr</th><th>Vorname</th><th>Nachname</th><th>E-Mail</th><th>Eingestellt</th></tr>
<% new MVC.domain.EmployeesDomain(db: db.dbh).eachDomain(orderby: 'EMPLOYEE_ID') { e -> %>
<tr><td><a href="start.groovy?path=${request.getParameter('path')}&amp;action=edit&amp;id=${e.employeeID}">${e.employeeID}</a></td>
<td>${h(e.firstName)}</td><td>${h(e.lastName)}</td><td>${h(e.email)}</td><td>${h(e.hireDate)}</td></tr>
<% } %>
</table>
