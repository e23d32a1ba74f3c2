//wir sollten herausfinden, welche Action aufgerufen wurde
String action = cgiparam(name:'goto', nvl:'')
// Routes on the goto parameter: no value renders view.tpl, while jobs or employees reload a fixed
// path.
switch (action) {
	case '' : view(filename:'view.tpl', bindings:[path:path])
		break
	case 'jobs' : reload('path=/root/jobs')
		break
	case 'employees' : reload('path=/root/employees')
		break
	// Any other goto value throws, so each new action needs its own case.
	default : throw new Exception("eine bisland unbekannte Action \'$action\' stellt sich vor.")
}

  
return null
