<% def h = { v -> groovy.xml.XmlUtil.escapeXml(v instanceof Date ? new framework.helper.DateConverter().giveAsGermanDate(v) : String.valueOf(v ?: '')) } %>
<form method="post" action="start.groovy">
<input type="hidden" name="path" value="${path}"/>
<input type="hidden" name="action" value="${action}"/>
<% if (fields.employeeID) { %><input type="hidden" name="employeeID" value="${h(fields.employeeID)}"/>Nr ${h(fields.employeeID)}<br/><% } %>
<% [firstName: 'Vorname', lastName: 'Nachname', email: 'E-Mail', hireDate: 'Eingestellt'].each { name, label -> %>
${label} <input name="${name}" value="${h(fields[name])}"${disabled ? ' disabled="disabled"' : ''}${name in errorfields ? ' class="error"' : ''}/><br/>
<% } %>
<% if (!disabled) { %><button type="submit" name="submitbutton" value="${fields.employeeID ? 'save' : 'new'}">speichern</button><% } %>
</form>
