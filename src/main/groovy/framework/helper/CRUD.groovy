package framework.helper

class CRUD
{
	// Skriptoptionen
	def domain                      // domain - Objekt
	def addFunction                 // Funktion zum Hinzufuegen einer Schaltflaeche, z.B. [text:'neu', title:'Neuanlage', cgiparameter:['action=new'], tagid:1005]
	def request                     // Request-Objekt
	def response                    // Response-Objekt
	def flash                       // Funktion zur Ausgabe von Meldungen
	def view                        // Template auf Datenbasis erstellen und ausgeben
	def readTemplatefile            // Template einlesen
	Map listBindings = [:]          // BindingMappe für list.tpl
	Map editBindings = [:]          // BindingMappe für edit.tpl
	def render                      // mapping für render
	def reload                      // mapping für reload
	def controller                  // mapping für Controller
	def taglib                      // mapping für taglib
	def USE_STANDARD_FUNCTIONS  = true
	String editFilename         = 'edit.tpl'
	String listFilename         = 'list.tpl'
	String afterSave            = 'list' // 'list' oder 'edit': Ansicht nach dem Speichern

	// interne Variablen
	String command
	List   errorFields  = []
	String error        = ''
	Map    fields       = [:]

	// Name des Id-Feldes der Domain, Standard 'id'
	String getIdFieldName(def domain) {
		String idFieldName = 'id'
		if (domain.meta.idfield['domain'] != null) {
			idFieldName = domain.meta.idfield['domain']
		}
		return idFieldName
	}

	// Standard-Schaltflaechen je nach Aktion hinzufuegen
	void setStandardFunction() {
		if (!USE_STANDARD_FUNCTIONS) return

		switch (taglib.cgiparam(name: 'action', nvl: '')) {
			case 'newadd':
				addFunction(text: 'neu', title: 'Neuanlage', cgiparameter: ['action=new'], tagid: 1005)
				break

			case 'new':
				addFunction(text: 'zur&uuml;ck', title: 'Zur&uuml;ck zur Liste', cgiparameter: ['action=list'], tagid: 1005)
				break

			case 'save':
				addFunction(text: 'neu', title: 'Neuanlage', cgiparameter: ['action=new'], tagid: 1005)
				break

			case 'edit':
				addFunction(text: 'zur&uuml;ck', title: 'Zur&uuml;ck zur Liste', cgiparameter: ['action=list'], tagid: 1005)
				break

			default:
				addFunction(text: 'neu', title: 'Neuanlage', cgiparameter: ['action=new'], tagid: 1005)
		}

	}

	// Felder der Domain, die im Request uebergeben wurden
	List getUsedFields() {
		List list = []
		domain.meta?.fields.each {field ->
			if (request.getParameter(field.key) != null) {
				list.add(field.key)
			}
		}

		return list
	}

	// Im Editiermodus die Felder mit den Werten des Datensatzes fuellen
	void fillFields() {
		if (taglib.cgiparam(name: 'action') in 'edit') {
			def id = getIdFieldValue()
			if (!domain.get(id)) {
				return // leere oder unbekannte id meldet run()
			}

			domain.meta?.fields.each {field ->
				def value = domain.getProperty(field.key)
				if (value == null) value = '' // keine Nullwerte in Templatefeldern!
				fields[field.key] = value
			}
		}
	}

	// Ermoeglicht es die eigenen Felder an den Request anzuhaengen
	String getQueryString() {
		List list = []

		if (request.getQueryString() != null) {
			return request.getQueryString()
		}
		request.getParameterNames().each {p ->
			list.add("${p}=${URLEncoder.encode(request.getParameter(p), 'UTF-8')}")
		}

		return list.join('&')
	}

	/*
 	* Preperiert die param fuer ein forward, durch anfuegung einer get methode.
 	* z.B.:  "action=edit" mit "?action=new&id=1..."
 	* error -- wird als flash angehaengt
 	* errorFields -- Felder, in denen der Fehler auftrat, werden als errorfields angehaengt
 	*/
	void errorHandling(Map param) {
		param = (param != null) ? param : [:]

		assert param.get('action', null) != null : 'CRUD::errorHandling parameter action nicht uebergeben'
		String query_string = getQueryString()
		query_string += '&flash=' + URLEncoder.encode(error, 'UTF-8') + '&errorfields='+ URLEncoder.encode(errorFields.join(','), 'UTF-8')
		query_string  = (query_string=~ 'action=\\w+').replaceFirst("action=${param.action}")
		query_string  = 'start.groovy?'+query_string

		def dispatcher = request.getRequestDispatcher(query_string)
		try {
			dispatcher.forward(request, response)
		} catch (Exception e) {
			throw new Exception('CRUD::errorHandling: \n' + query_string + '\nException Message ' + e.message + "\n")
		}

	}

	// Id aus dem Parameter 'id', sonst aus dem Parameter mit dem Namen des Id-Feldes
	String getIdFieldValue() {
		if (taglib.cgiparam(name: 'id', nvl: '') != '') {
			return taglib.cgiparam(name: 'id', nvl: '')
		}

		return taglib.cgiparam(name: getIdFieldName(domain))
	}

	// -----------------------------------
	// MAIN run function
	// -----------------------------------
	boolean run() {
		// Standardtesten
		assert domain != null: 'CRUD Objekt ohne Domain amgelegt!'
		assert request != null    : '** CRUD: die Option requst wurde beim Initalisieren nicht uebergben'

		taglib = new MVC.taglib.Taglib(request: request)

		// Felder in Datebank aufsuchen
		fillFields()
		listBindings['fields'] = this.fields
		editBindings['fields'] = this.fields

		Boolean isOk = true

		setStandardFunction()

		switch (taglib.cgiparam(name: 'action', nvl: '')) {

			case 'newadd':
				// Datensatz erzeugen
				// ---------------------------
				if (!this.domain.setFromCgi(request: request)) {

					this.domain.errors.each {theError ->
						if (error != '') {
							error += '<br/>'
						}
						error += theError['field'] + ' ' + theError['message'] + ' ' + theError['value']
						errorFields.add(theError['field'])

						isOk = false
					} // each

				} else {

					this.domain.setProperty(getIdFieldName(this.domain), this.domain.nextval())

					if (!this.domain.save(mode: 'insert')) {
						error = 'Fehler beim einfuegen in die Datenbank : ' + this.domain.sqlError
						if (!(this.domain.lastSql =~ '^\\s*$')) {
							error += '<br/>sql: ' + this.domain.lastSql
						}
						flash(error)
						isOk = false
					}
				} // if

				// **************** FEHLER IM MODUS -ADD-
				if (!isOk) {
					errorHandling(action: 'new')
					return false
				}

				// **************** OK IM MODUS -ADD-

				editBindings['filename'] = this.editFilename
				editBindings['rec'] = this.domain

				switch (this.afterSave) {
					case 'list':
						view(filename: listFilename, bindings: listBindings)
						break

					case 'edit':
						view(filename: this.editFilename, bindings: editBindings)
						break

					default:
						throw new Exception('CRUD: afterSave hat ungueltigen Wert ' + this.afterSave)

				}
				break


			// --------------------------------------------------------------------------------------------------
			case 'new':
				this.domain.clear()
				editBindings['filename'] = this.editFilename
				editBindings['rec'] = this.domain

				view(filename: this.editFilename, bindings: editBindings)
				break

			// --------------------------------------------------------------------------------------------------
			case 'show':
			case 'edit':
				String idFieldValue = getIdFieldValue()
				if (idFieldValue != '') {
					if (!this.domain.get(idFieldValue)) {
						flash("SCHWERWIEGEND: Kann Datensatz mit Kennung '${taglib.cgiparam(name: 'id', nvl: 0)}' nicht finden ")
						return true
					}
					editBindings['filename'] = this.editFilename
					editBindings['rec']      = this.domain

					view(filename: this.editFilename, bindings: editBindings)

				} else {
					editBindings['filename'] = this.editFilename
					editBindings['rec'] = this.domain

					view(filename: this.editFilename, bindings: editBindings)
				}
				break

			// --------------------------------------------------------------------------------------------------
			case 'save':
				switch(taglib.cgiparam(name:'submitbutton',nvl: '')) {
					case 'delete':
						// Datensatz aus Tabelle anhand der domain id entfernen
						String idFieldValue = getIdFieldValue()

						if (!this.domain.get( idFieldValue ) ) {
							error = 'kann Datensatz über Key: \'' + getIdFieldName(this.domain) + '\' = \'' + idFieldValue + '\' nicht finden'
							isOk = false
						} else if (!this.domain.delete()) {
							error = 'Fehler beim l&ouml;schen: ' + this.domain.sqlError + '<br/>sql: ' + this.domain.lastSql
							isOk = false
						}
						break

					case 'save':
						Boolean saveOk = true

						try{
							saveOk = this.domain.setFromCgi(request: request)
						} catch(Exception ex) {
							throw new Exception('CRUD::rund action: save exceptionmessage: '+ (ex.message ?: 'keine Vorhanden (null)'))
						}

						// Domain aus user eingaben gestalten
						if (!saveOk) {
							this.domain.errors.each { theError ->
								if (error != '') {
									error += '<br/>'
								}
								error += theError['field'] + ' ' + theError['message'] + ' ' + theError['value']
								errorFields.add(theError['field'])
							}
							isOk = false
						} else {

							// Domain in die Tabelle zurückschreiben
							List usedFields = getUsedFields()
							if (!this.domain.save(mode: 'update',include:usedFields)) {
								error = 'Fehler beim speichern (mode:update) in die Datebank: ' + this.domain.sqlError
								if (this.domain.lastSql) {
									error += '<br/>sql: ' + this.domain.lastSql
								}
								errorFields.add(error)
								isOk = false
							} else {
								// Felder von der editlist und listfield auf null setzen, um default Anzeige und DB Inhalt gleich zu halten!
								this.fields.each {key,value ->
									fields[key] = null
								}

								listBindings['fields'] = this.fields
								editBindings['fields'] = this.fields
							}
						}

						break
				}

				if (!isOk) {
					errorHandling(action: 'edit')
					return false
				}

				editBindings['rec']      = this.domain

				switch (this.afterSave) {
					case 'list':
						view(filename: listFilename, bindings: listBindings)
						break

					case 'edit':
						view(filename: this.editFilename, bindings: editBindings)
						break

					default:
						throw new Exception('CRUD: afterSave hat ungueltigen Wert ' + this.afterSave)

				}
				break

			// --------------------------------------------------------------------------------------------------
			case 'list': // Ansicht Liste
			default:
				// Datensätze als Liste anzeigen
				view(filename: listFilename, bindings: listBindings)
				break
		}

		return isOk
	} // Function (run)
}
