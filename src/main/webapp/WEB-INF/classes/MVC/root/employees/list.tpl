<% def h = { v -> groovy.xml.XmlUtil.escapeXml(v instanceof Date ? new framework.helper.DateConverter().giveAsGermanDate(v) : String.valueOf(v ?: '')) } %>
<h2>Mitarbeiter</h2>
<a href="start.groovy?path=${path}&amp;action=edit&amp;submitbutton=newedit">neu</a> |
<a href="start.groovy?path=${path}&amp;action=grid">Grid</a>
<table>
<tr><th>Nr</th><th>Vorname</th><th>Nachname</th><th>E-Mail</th><th>Eingestellt</th><th></th></tr>
<% new MVC.domain.EmployeesDomain(db: db.dbh).eachDomain(orderby: 'EMPLOYEE_ID') { e -> %>
<tr><td>${e.employeeID}</td><td>${h(e.firstName)}</td><td>${h(e.lastName)}</td><td>${h(e.email)}</td><td>${h(e.hireDate)}</td>
<td><a href="start.groovy?path=${path}&amp;action=show&amp;submitbutton=edit&amp;id=${e.employeeID}">anzeigen</a>
<a href="start.groovy?path=${path}&amp;action=edit&amp;submitbutton=edit&amp;id=${e.employeeID}">bearbeiten</a>
<a href="start.groovy?path=${path}&amp;action=grid&amp;submitbutton=delete&amp;id=${e.employeeID}">l&ouml;schen</a></td></tr>
<% } %>
</table>
