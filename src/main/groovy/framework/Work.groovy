/*
 * Handles one web request: init reads the session, the application root and the XML configuration,
 * builds a Navigate helper and opens the database; run then renders the page. When the request has
 * a path parameter, handleController runs that path's controller script in a GroovyShell whose
 * binding exposes this object's closures (render, view, cgiparam, reload, setFlash and the
 * transaction helpers). Those closures collect output in the shared fields body, flash, javascript
 * and data. run then handles the configured login and logout paths, picks the main container or
 * login.gsp and fills it from data. init must come before run or handleController, because they
 * read xmlConfig, navigate, sess and db.
 */
package framework

import groovy.sql.Sql
import groovy.text.SimpleTemplateEngine
import framework.helper.Navigate
import framework.helper.Version
import framework.database.Database
import framework.database.DAO.helper.DbHelper
import MVC.authen.CheckUser

class Work  {

  String body=''
  String flash=''
  def db
  def request
  def response
  String servername
  String environment
  /**
   * Read once from Version when the class loads and passed to the main template as mframeversion.
   */
  static final VERSION = Version.getVERSION() 
  String controllersource
  
  String path
  String APPROOT
  def xmlConfig
  def navigate
  def Server
  /**
   * Model for the main template. run assigns its fixed keys after any addData calls, so an addData
   * entry with the same key, such as body or flash, is replaced.
   */
  def data =[:]
  
  def sess
  def dbProductName
  def dbProductVersion
  def applicationversion
  def stoppuhr
  def maintemplate = 'main.gsp'
  def info = ''
  def helpfilename= "help.hlp"
  
  def logger = null
  /**
   * Starts with an isRunning function; addJavascript appends text with no separator, and run wraps
   * the result in one script element.
   */
  def javascript= "function isRunning() {return true}"

  
  /**
   * When set, getHelp passes the help file text through its getRenderText before embedding it.
   */
  def oRenderhelpfile = null 
  
  // Benutzerfunktionen
  def addJavascript = {String s ->
  	javascript = javascript + s
  }	
 
  /**
   * Accepts a file name or a map with filename; any other type throws. maintemplate is assigned
   * before the file check, so it keeps the new name even when the check throws.
   */
  def setContainer = {param ->
  	switch (param) {
  		case String : maintemplate = param; break
  		case Map    : maintemplate = param.get('filename', '');break
  		default :  
            throw new Exception("Es wurde bei setContainer ein ungueltiger Datentyp uebergeben'")
  	}
  	def file = new File("${APPROOT}/WEB-INF/${maintemplate}")
  	if (!file.exists()) {
  		throw new Exception ("Container ${maintemplate} nicht vorhanden.")
  	}
    return null
  }
  
   def setMyHelpfilename = {String s ->
  	helpfilename = s
  }	
  
  /**
   * With no raw query string, as in a form POST, the string is rebuilt from the first value of
   * each parameter without URL encoding; for example a=1 and b=2 give a=1&b=2, in the order the
   * container lists the names.
   */
  def getQueryString = {
  	// Query-String der Anfrage, falls keiner vorhanden aus den Parametern aufbauen
  	def list = []
  	if (request.getQueryString()!=null) {
  		return request.getQueryString()
  	}
  	else {
  		request.getParameterNames().each {p ->
  			list.add("${p}=${request.getParameter(p)}")
  		}
  	}
  	return list.join('&')
  }
  

// zuweisen von templates
  def render = {text ->
  	body += text
  }
  /**
   * Map.get(key, default) also stores the default, so a missing filename becomes '' and only an
   * explicit null reaches the exception. Relative names resolve under the current path: path
   * admin/users and list.gsp give admin/users/list.gsp, while /common/x.gsp becomes common/x.gsp.
   * The db check runs only after the template compiles, and the result is the template bound to
   * the map below.
   */
  def readTemplatefile = {param ->
  	if (param == null) { param = [:] }
  	
	String s =param.get('filename','')
  	if (s == null) {
  		throw new Exception("Beim aufruf des Viewer wurde keine Filename uebergeben") }
  	def template
  	String templatePath = null
  
	if (s =~ '^[/]') {
		templatePath = s
	}
	else {
		templatePath ="${path}/${s}"
	}
	
	templatePath = (templatePath =~ '^/').replaceFirst('')  // falls ein slash am Anfang steht entfernen
		
  	String filePath =navigate.buildFilePath(templatePath)
	def engine = new SimpleTemplateEngine()
	File templateFile
	try {
		templateFile = new File(filePath)
	}
	catch (Exception e) {
		throw new Exception ("Kann auf Templatefile ${filePath} nicht zugreffen ${e.message}")
	}
	if (!templateFile.exists()) { throw new Exception ("Templatefile ${filePath} ist nicht vorhanden") }

	try {
		template = engine.createTemplate(templateFile)
	}
	catch (Exception e) {
		throw new Exception ("Fehler bei lesen von '${filePath}' Fehler: ${e.message}")
	}
	if (db == null) {
  		throw new Exception ("Start::readTemplateFile   Datenbankobjekt (db) wurde nicht erzeugt oder ist null") }
  	
	def map = [
				'db'        :  db,
				'request'   :  request,
				'response'  :  response,
				'session'   :  sess, 
				'rec'       :  param.get('rec', null),
				'where'     :  param.get('where', ''),
			    'server'    :  navigate.getServerobject(),
			    'addFunction': addFunction,
			    'reload'   :   reload,
			    'view'     :   view,
			    'sview'    :   sview, 
			    'flash'    :   setFlash,
			    'cgiparam' :   cgiparam
			    ]
		
	if (param.bindings != null) {
		// Applied after the defaults, so a binding named db, flash or any other default key
		// replaces it for this template.
		param.bindings.each {b -> map[b.key] = b.value }
	}
	return template.make(map)
 }

  /**
   * view appends the rendered template to body; sview returns it so the caller can embed it
   * elsewhere.
   */
  def view = {param -> render(readTemplatefile(param))} 
  def sview = {param -> readTemplatefile(param)} // Parameter: filename, rec, where

  /**
   * A null argument reuses the current request's query string, so the same page is requested
   * again. The URL is the first entrypoint value, then ? and the query, for example entry?path=a.
   */
  def reload = {query_string -> 
  	if (query_string == null) {
  		query_string = getQueryString() 
  	}
  	String url = Server.entrypoint[0].@value + '?' + query_string
  	response.sendRedirect(url)
  }
  
  /**
   * A missing parameter yields '' or the fallback. isnull wins over nvl because it is assigned
   * second. A parameter sent empty returns '' and does not use the fallback.
   */
  def cgiparam = { param  ->
	if (param == null ) {param = [:]}
  	String value       =  null
  	String result      = ""
	if (param.nvl)    { value =  param.nvl }
	if (param.isnull) { value =  param.isnull }
	
	result = request.getParameter(param.name)
	if (result == null ) {
		result = ''
		if 	(value) {
			result = value
		}
	}
	return result
  }
  
  // fuege eine Funktion (url) in den menubaum
  def addFunction ={param -> 
  	if (param.path == null) { param.path = path }
  	navigate.addFunction(param)
  }
  

  // start methods
  def setFlash = {message ->
  	flash = message
  }
  
  /**
   * Values stored here reach the main template only under keys that run does not set itself.
   */
  def addData = {key, value ->
  	data[key]=value
  }
  
  
  /**
   * Turning off autocommit on the connection held by db.dbh makes the following statements part of
   * one transaction until commit or rollback; autocommit turns it back on.
   */
  def beginTransaction = {
  	db.dbh.useConnection.autoCommit= false
  }
  def commit = {
  	db.dbh.commit() 
  }
  def rollback = {
  	db.dbh.rollback()
  }
  def autocommit = {
  	db.dbh.useConnection.autoCommit= true
  }
  // ende methodes  

 
  def dbSetUp(param) {
	// Only the presence of the option is checked; the lookup below uses the environment field.
	if (param?.environment == null ) {
		throw new Exception("dbSetup muss Option environment haben")
	}
	// suche environment
		
	def dbParam = Server.database[0].environments[0].get(environment)[0]
	
	// The connection is opened only when no db exists yet, so repeated calls return the same
	// object.
	if (db == null) {
		db   = new Database(environment: environment)
		String dbUrl = dbParam.@url
		// Replaces the ${root} placeholder with APPROOT, then collapses double slashes:
		// ${root}/WEB-INF/db with APPROOT /app/ gives /app//WEB-INF/db and then /app/WEB-INF/db.
		if (dbUrl =~ '\\$\\{root\\}') {
			dbUrl = (dbUrl =~ '\\$\\{root\\}').replaceFirst(APPROOT)
			dbUrl = (dbUrl =~ '[/][/]').replaceAll('/')
		
			logger.info("DB Database URL auf ${dbUrl} gesetzt")
		}
		
		Sql dbh = new DbHelper().connect(
				url            : dbUrl,
			    username       : dbParam.@username, 
			    password       : dbParam.@password, 
			    driverClassName: dbParam.@driverClassName)
		db.dbh = dbh
		if (dbh == null) {
			throw new Exception ("keine Datenbankverbindung herstellbar<br/>"+dbParam)
		}
		
		// Product name and version come from JDBC metadata of the new connection.
		def metadata = dbh.getConnection().getMetaData()
		
		db.productName    = metadata.getDatabaseProductName() 
		db.productVersion = metadata.getDatabaseProductVersion()			
	}
	
	return db
  }		
	   
  def init() {
  	sess       = request?.getSession()
	
	APPROOT = request?.getRealPath('/')
	
	// Backslashes become forward slashes, so C:\app\ becomes C:/app/ and later string joins use
	// one separator style.
	APPROOT = (APPROOT =~ '[\\\\]').replaceAll('/')
	if (!APPROOT.endsWith('/')) { APPROOT += '/' }  // nicht jeder Container liefert den Schraegstrich am Ende

	// A configuration already in the session attribute xmlConfig is reused; otherwise
	// WEB-INF/mframe.xml is parsed. The parsed result is not stored back here.
	if (sess.getAttribute('xmlConfig') == null) {
		xmlConfig = new XmlParser().parse(new File("${APPROOT}/WEB-INF/mframe.xml"))
	}
	else {
	    xmlConfig = sess.getAttribute('xmlConfig')
	}
	navigate = new Navigate(xml:xmlConfig, Server: servername, request: request)
	navigate.approot = APPROOT
	Server= navigate.getServerobject()
	db = dbSetUp(environment: environment)
 	
   	if (db == null) {
   		throw new Exception ("Start::init   Datenkbanverbindung nicht herstellbar")
   	}

  	// May be null when the request has no path parameter; run then handles that case.
  	path   = request.getParameter('path')
  	navigate.path = path
  	
  	// Escaped here because run writes flash into the page HTML without further escaping.
  	if (request.getParameter('flash') != null) {
  		setFlash( escapeHtml(request.getParameter('flash')))
  	}
  	return null
  }
  
  /**
   * The ampersand is replaced first so the entities made by the later replacements are not escaped
   * again; <b> becomes &lt;b&gt;.
   */
  private static String escapeHtml(String s) {
  	if (s == null) { return null }
  	return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')
  	        .replace('"', '&quot;').replace("'", '&#39;')
  }

  /**
   * Line breaks, Unicode line separators and angle brackets become spaces, so the value stays
   * inside a one-line JavaScript comment and cannot end the script element; a\nb becomes a b.
   */
  private static String scriptCommentText(value) {
  	if (value == null) { return '' }
  	return value.toString().replaceAll('[\\r\\n\\u2028\\u2029<>]', ' ')
  }

  /**
   * Rights are the list stored in the session attribute rechte, or an empty list when none is
   * stored.
   */
  List getRightsForUser() {
  	if (sess.getAttribute('rechte') == null) {
  		return []
  		}
  	return sess.getAttribute('rechte')
  }

  /**
   * Returns true when any one user right appears in the entry's list, matched by grep's isCase. An
   * empty user list gives false.
   */
  Boolean checkUserRights(List entryRights, List userRights) {
  	//Benutzer muss nur einen der Rechte haben
  	Boolean found = false
  	
  	userRights.each {recht ->
  		if (entryRights.grep(recht)) {
  			found = true
  		}
  	}

  	return found
  }

  Boolean userHasRight(entry) {
  	
  	// Wenn es keine Rechte Tag gibt, ist die Seite frei	
  	if (entry.rights[0] == []) {
  			return true
  	}
  	
  	// The value attribute is split on commas without trimming, so admin, editor yields admin and '
  	// editor'.
  	List entryRights = entry.rights[0].@value[0].split(',')
  	List userRights = getRightsForUser()
  	Boolean found = checkUserRights(entryRights, userRights)

  	if (!found) {
  		logger.info("Die angeforderte Funktion '${path}' benoetigt das Recht '${entryRights}' dieses wurde der Benutzerkennung ${sess.getAttribute('user')} nicht zugeteilt.")
  		return false
  	}
  	
  	return true
  }	
  
  /**
   * Builds the shell binding, looks up the menu entry for the path parameter and checks rights.
   * When access is denied, it sets a message, drops the session user and uses an empty controller
   * name. A name starting with a slash is used as given; otherwise it is joined to the path, so
   * admin and list.groovy give admin/list.groovy. The script's last value is returned; run stops
   * only when it is false.
   */
  Boolean handleController(controllerFilePath) {
  	Boolean result = true
	def binding= new Binding(
				render:render ,
				sess:sess,
				request: request,
				response: response,
				db: db,
				addFunction: addFunction,
				readTemplatefile: readTemplatefile,
				view: view,
				flash: setFlash,
				cgiparam: cgiparam,
				body: body,
				mframe: navigate,
				APPROOT: APPROOT ,
				path: path,
				reload: reload,
				xmlconfig: xmlConfig,
				javascript: addJavascript,
				helpfilename: setMyHelpfilename,
				logger: logger,
				work: this,
				server: navigate.getServerobject(),
				setContainer: setContainer,
				beginTransaction: beginTransaction,
				commit: commit, rollback: rollback, autocommit:autocommit,
				getQueryString: getQueryString)
				
	def shell = new GroovyShell(binding)
        
  	if (shell == null) {
  		throw new Exception ("Start::run   Kann shell nicht erzeugen")
  	}
  	//Recht testen
  	def entry = navigate.myEntry(request.getParameter('path'))

    if (entry == null) {
    	throw new Exception("Der Pfad ${request.getParameter('path')} existiert nicht")
    }
    
  	// The controller name is the path attribute of the entry's first controller child.
  	String controllerFileName = entry?.controller[0].@path[0]
  	
  	if (!userHasRight(entry)) {
  		this.setFlash("Sie haben nicht das Recht diese Funktion (${path}) auszuf&uuml;hren" )
        def session = request?.getSession()
  		session.removeAttribute('user')
  		controllerFileName = ''
  	}  
  		 
  	if (controllerFileName =~ '^/') { controllerFilePath =controllerFileName}
  	else {
  		controllerFilePath =request.getParameter('path')+'/' + controllerFileName
  		controllerFilePath = (controllerFilePath =~ '^/').replaceFirst('')  // falls ein slash am Anfang steht entfernen
  	}
	
	controllersource = navigate.readControllerfile( controllerFilePath )

	// fuehre das controller file aus -- falls eines existiert
	if (controllersource != '') {
		try {
			// Script exceptions are rethrown with the controller path added to the message.
			result = shell.evaluate(controllersource)
		}
		catch (Exception e) {
			throw new Exception("\nAusnahmebeandlung im Controller ${controllerFilePath} \n ${e.message}\n")
		}
	}
	
	return result
  } 
  
   
  /**
   * An empty or null helpfilename is reset to help.hlp on the object. The file is looked up under
   * the current path, so path admin gives admin/help.hlp. When it exists, its text goes into a
   * hidden helpbox div behind a toggle link; otherwise the result is ''.
   */
  String getHelp() {
  	def helpfilename = this.helpfilename
  	
  	if  (!helpfilename) {
  		helpfilename = ''
  	}  	
  	
  	if (helpfilename == '') {
  		this.helpfilename = "help.hlp"
  	}
  		
  	String helpFilepath ="${path}/${this.helpfilename}"
  	helpFilepath = helpFilepath.replaceFirst('^/', '')  // falls ein slash am Anfang steht entfernen
  	
  	String filePath =navigate.buildFilePath(helpFilepath)
  	
  	if (new File(filePath).exists()) {
  		
  		String helpText = new File(filePath).text
  		if (oRenderhelpfile!= null) {
  			helpText = oRenderhelpfile.getRenderText(helpText) 
  		} 
  		return    " <a href=\"javascript:showhelp()\">" +
  			      "<img src=\"/${Server.approot[0].@value}/images/skin/help.png\" border=\"0\" title=\"Schaltes Hilfe ein und aus\">"+
				  "Hinweise</a>" +
  		          "<div class=\"helpbox\" id=\"help\" style=\"display:none\">${helpText}</div> "
  	}
  	return ''
  
   }  
  
  /**
   * Without a path parameter no controller runs. Otherwise a false controller result ends the
   * request with an empty string. After that, login and logout are handled, and the container or
   * login page is rendered with the data map.
   */
  String run() {	  
	def template = null
	String controllerFilePath = null
	
  	if ( this.request.getParameter('path') == null)  {
  		// hole aus der Konfiguration die Auskunft wo der Startpunkt des Programms ist 
  		controllerFilePath =this.path == null ? xmlConfig.menu[0].config[0].start[0].@path : this.path
  	}
  	else {
  		Boolean result = handleController(controllerFilePath)
  		if (result == false) { return ''}
  	} 
  	
  	// render main.gsp
  	def engine = new SimpleTemplateEngine()

  	// Umleitung auf login oder direkt auf main
	String redirectto=''
	
	// Compares the path with the configured login and logout paths. sendRedirect does not stop
	// execution, so the page is still built after a redirect.
	switch  ( this.path ) {
		case    xmlConfig.menu[0].config[0].login[0].@path :
		        // After CheckUser checks the request, a user in the session means success. The
		        // redirect goes to the start path, or to the redirectto parameter when it is not
		        // empty.
		        def checkUser =new CheckUser()
		        checkUser.check( request: this.request, db: db)
		        if (! this.sess.getAttribute('user'))  {
		        	flash = 'Fehlerhafte Anmeldung'
		        }
		        else {
		        	String redirect = xmlConfig.menu[0].config[0].start[0].@path
		        	if (cgiparam( name: 'redirectto', nvl: '' ) != '') {
		        		redirect = cgiparam( name: 'redirectto', nvl: '' )
		        	}
		        	
		            this.response.sendRedirect( Server.entrypoint[0].@value + '?path=' + redirect  )
		        }
		    break
		          
	  
		case xmlConfig.menu[0].config[0].logout[0].@path :
		        def checkUser =new CheckUser()    // meldet den Benutzer ab
		        checkUser.logout(this.sess)
		        this.response.sendRedirect( Server.entrypoint[0].@value + '?path=' + xmlConfig.menu[0].config[0].start[0].@path )
		      break
		
	}          
		      
	// Signed-in users get the current container; everyone else gets login.gsp.
	if (this.sess.getAttribute('user')) {
		redirectto=maintemplate
	}
	else {
		redirectto='login.gsp'
	}  	
    try {
  		template = engine.createTemplate (new File(APPROOT+'WEB-INF/' + redirectto))
	}
	catch (Exception e) {
		throw new Exception ("Fehler bei redirect: ${redirectto}<br/>" + e.message)
	}
    data['realpath'] = APPROOT
    data['path']     = this.path  
    data['session']  = this.sess
    data['user']     = this.sess.getAttribute('user')
    data['menu']     = navigate.menu(this.path, this.sess.getAttribute('rechte'))
    data['mframeversion'] = VERSION
    data['startpath']     = xmlConfig.menu[0].config[0].start[0].@path
    data['loginpath']     = xmlConfig.menu[0].config[0].login[0].@path
    data['logoutpath']    = xmlConfig.menu[0].config[0].logout[0].@path
    data['redirectto']    = cgiparam( name: 'redirectto', nvl: '' ) 
    data['body']          = this.body
    // The flash div is hidden when the message is empty or only whitespace; a message of two
    // spaces gives display:none.
    data['flash']         = '<div id="flash" class="msk-flash" style="' + (this.flash =~  '^\\s*$'?'display:none':'display:block')  + '">'  + this.flash  + '</div>'
    data['server']        = navigate.getServerobject()
    data['request']       = this.request
    data['response']      = this.response
    data['stoppuhr']      = this.stoppuhr
    data['applicationversion'] = this.applicationversion 
    data['info']          = this.info
    data['help']          = getHelp()
    
                   
	data['javascript']    = 
                 " <script type=\"text/javascript\">\n" +
                 "// Javascript des Controller aus ${scriptCommentText(this.path)} \n" + 			
			     this.javascript 				 +
                 '</script> '       
    
    // Exposes the current path to the client as a response header before the page text is
    // returned.
    this.response.setHeader('path', this.path)
    return template.make(data)
  }
  
}
