<html>
<head>
<title>mframe</title>
<link rel="stylesheet" type="text/css" href="/${server.approot[0].@value}/${server.defaultstylesheet[0].@href}"/>
${javascript}
<script type="text/javascript">
function showhelp() { var h = document.getElementById('help'); h.style.display = (h.style.display == 'none') ? 'block' : 'none'; }
</script>
</head>
<body>
${menu}
<div class="user">Angemeldet: ${user} <a href="start.groovy?path=${logoutpath}">Abmelden</a></div>
${flash}
${help}
<div class="body">${body}</div>
<div class="footer">mframe ${mframeversion} | Anwendung ${applicationversion} | ${stoppuhr.timestamp('Laufzeit')}</div>
</body>
</html>
