/*
 * Meldet Benutzer an und ab. check liest Benutzername und Passwort aus dem Anmeldeformular,
 * prueft sie gegen die Tabelle USERS und legt bei Erfolg 'user' und 'rechte' (Liste der
 * Rechtenamen) in der Session ab.
 */
package MVC.authen

class CheckUser {

	Boolean check(Map param) {
		def session = param.request.getSession()
		def row = param.db.dbh.firstRow('select USERNAME, RECHTE from USERS where USERNAME = ? and PASSWORD = ?',
				[param.request.getParameter('username'), param.request.getParameter('password')])
		if (row == null) {
			logout(session)
			return false
		}
		session.setAttribute('user', row.USERNAME)
		session.setAttribute('rechte', (row.RECHTE ?: '').tokenize(','))
		return true
	}

	void logout(session) {
		session.removeAttribute('user')
		session.removeAttribute('rechte')
	}
}
