<% def h = { v -> groovy.xml.XmlUtil.escapeXml(v instanceof Date ? new framework.helper.DateConverter().giveAsGermanDate(v) : String.valueOf(v ?: '')) } %>
<form method="post" action="start.groovy">
<input type="hidden" name="path" value="${request.getParameter('path')}"/>
<input type="hidden" name="action" value="${rec.employeeID ? 'save' : 'newadd'}"/>
<input type="hidden" name="employeeID" value="${h(rec.employeeID)}"/>
<% [firstName: 'Vorname', lastName: 'Nachname', email: 'E-Mail', hireDate: 'Eingestellt'].each { name, label -> %>
${label} <input name="${name}" value="${h(request.getParameter(name) != null ? request.getParameter(name) : rec[name])}"/><br/>
<% } %>
<button type="submit" name="submitbutton" value="save">speichern</button>
<% if (rec.employeeID) { %><button type="submit" name="submitbutton" value="delete">l&ouml;schen</button><% } %>
</form>
