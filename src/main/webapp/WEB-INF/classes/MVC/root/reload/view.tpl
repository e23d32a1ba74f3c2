<h2>Reload</h2>
<p>Pfad: ${path}</p>
<a href="start.groovy?path=${path}&amp;goto=jobs">Jobs</a> |
<a href="start.groovy?path=${path}&amp;goto=employees">Mitarbeiter</a>
