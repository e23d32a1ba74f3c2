<html>
<head><title>mframe - Anmeldung</title></head>
<body>
<h1>Anmeldung</h1>
${flash}
<form method="post" action="start.groovy">
<input type="hidden" name="path" value="${loginpath}"/>
<input type="hidden" name="redirectto" value="${groovy.xml.XmlUtil.escapeXml(redirectto)}"/>
Benutzer <input name="username"/>
Passwort <input type="password" name="password"/>
<input type="submit" value="Anmelden"/>
</form>
<div class="footer">mframe ${mframeversion}</div>
</body>
</html>
