/*
 * Hilfsfunktionen fuer Views und Helfer: cgiparam liest einen Parameter des Requests, mit nvl
 * als Ersatzwert, sonst ''.
 */
package MVC.taglib

class Taglib {
	def request
	def db
	List errorfields = []

	String cgiparam(Map param) {
		String result = request.getParameter(param.name)
		if (result == null) {
			result = param.nvl == null ? '' : param.nvl.toString()
		}
		return result
	}
}
