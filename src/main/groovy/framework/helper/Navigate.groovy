/*
 * Renders HTML navigation from a parsed XML configuration. menu takes a start path (the configured
 * start path when none is given). getBacklinkbar walks from that path up to the top and emits one
 * link per matching entry, unless the request has a backlinkpath parameter, which is used instead.
 * getLinkbar emits the path's direct child entries, then every entry registered through
 * addFunction. Both hand each visible entry to injectLink, which fills a link template. Their
 * results replace the <linkbar/> and <backlinkbar/> placeholders in the default template. xml,
 * Server, approot and request must be set before any call, and otherEntries persists across calls.
 */
package framework.helper

import java.util.regex.Matcher

class Navigate {
	def xml	
	String Server
	/**
	 * addFunction copies only path, text, title, cgiparameter, url, target and display, so tagid
	 * is always absent here and getLinkbar numbers these links 0, 1, 2 in the order they were
	 * added.
	 */
	List otherEntries =[]
	final static String VERSION = '0.30E003'
	/**
	 * Set by readControllerfile before the existence check, so it holds the resolved path even
	 * when that file was missing.
	 */
	String lastControllerFileName = ''
	/* Diese Daten müssen von außen übergeben werden bzw. in der Konfiguration enthalten sein */
	String approot = ''
	String path = ''
	def request	
	/* Eigene Rechteliste des Anwenders */
	List myRights = []
	
	/*
	 *  Merkt einen zusaetzlichen Eintrag fuer die Linkbar vor
	 *	(path, text, title, cgiparameter, url, target, display)
	 */
	def addFunction = {
		entry ->
		if( entry == null ) entry=[:]
		otherEntries.add( path:entry.path, 
					  text:entry.text, 
					  title:entry.title, 
					  cgiparameter:entry.cgiparameter, 
					  url:entry.url, 
					  target: entry.target, 
					  display: (entry.display ?:'yes') )
	}
	
	/**
	* Holt per Referenz (!) das Server-Objekt aus der Config
	*/
	def getServerobject = {
		def serverNode=xml.config.server.find{it.@name == Server}
		assert( serverNode != null ), "In Config-XML ist fuer Server '${Server}' kein Eintrag vorhanden"
		return serverNode
	}
	
	/**
	 * Removes one trailing slash-plus-word-characters segment: '/a/b' becomes '/a', and '/a'
	 * becomes '' and then '/'.
	 */
	def getPrevPath = { path ->
		String prevPath = (path =~ /\/\w+$/).replaceFirst( '' )
		if( prevPath == '' ) prevPath = '/'
		return prevPath
	}
	
	/*
	 * 	baut ein Link, dabei können übergeben werden:
	 *		- path
	 *		- text = linktext
	 *		- title = der Titel über dem Link
	 *		- controller
	 *		- template = Template für einen Link (<text/>,<url/>,<title/>, <target/>, <tagid/>)
	 *		- tagid = <tag><id>
	 *		- display = yes (default), no, disabled
	 */
	def injectLink = {
		entry ->
		String linkPath = entry.path
		String linkText = (entry.text ?: '')
		String linkTitle = (entry.title ?: '')
		String linkTemplate = entry.template
		String tagid = (entry.tagid ?: '')
		String displayOption = (entry.display ?:'yes')
		String approRoot = getServerobject().approot[0].@value
		String entrypoint = getServerobject().entrypoint[0].@value
		String targetAttr = ''
		
		/* url bestimmen */
		String url=''
			if( entry.url != null ) {
				// An explicit url wins; otherwise, with approot 'app', entrypoint 'index' and path
				// '/a', the result is '/app/index?path=/a'.
				url = entry.get('url') 
			} else {
				url = "/${approRoot}/${entrypoint}?path=${linkPath}"
			}
		/* Cgi-Parameter anhaengen, falls welche mitgesendet werden */
		if( entry.cgiparameter != null ) {
			// Each element is appended as given after '&', so ['x=1','y=2'] adds '&x=1&y=2'.
			entry.cgiparameter.each{ cgiparameter -> url += "&${cgiparameter}" }
		}
		
		if( entry.target != null ) targetAttr = "target=\"${entry.target}\" "
		
		switch( displayOption ) {
			case 'yes':
				// Placeholders are replaced through a regex matcher; quoteReplacement keeps '$' and '\'
				// in the inserted text as they are. Only tagid is replaced at every occurrence.
				linkTemplate = ( linkTemplate =~ /<text\/>/ ).replaceFirst( Matcher.quoteReplacement(linkText) )
				linkTemplate = ( linkTemplate =~ /<url\/>/ ).replaceFirst( Matcher.quoteReplacement(url) )
				linkTemplate = ( linkTemplate =~ /<title\/>/ ).replaceFirst( Matcher.quoteReplacement(linkTitle) )
				linkTemplate = ( linkTemplate =~ /<target\/>/ ).replaceFirst( Matcher.quoteReplacement(targetAttr) )
				linkTemplate = ( linkTemplate =~ /<tagid\/>/ ).replaceAll( Matcher.quoteReplacement(tagid) )
			break
			case 'no':
				/* die machen NIX */
				break
			case 'disabled':
				// The template is ignored here; only the link text is shown, inside a span.
				linkTemplate = "<span class=\"disabled-link\" title=\"Diese Funktion ist im Augenblick nicht verf&uuml;gbar\">${linkText}</span>"
				break
			// Any display value other than yes, no or disabled aborts rendering.
			default: throw new Exception( "Eine bislang unbekannte Display Option '${displayOption}' stellt sich vor" )
		}
		return "${linkTemplate}\n"
	}
	
	def myEntry = {	
		path ->
		def entry = null
		try {
			// Any exception, for example from a missing menu node, yields null, and so does an
			// empty match.
			entry=xml.menu[0].entries[0].findAll{ Nav -> Nav.@path == path }
		} catch( Exception e ) {
			entry=null
		}
		return ( entry?.size() == 0 ) ? null : entry
	}
	
	/**
	 * 	testet Links im Linkbar auf Gut-Fall
	 * 	erzeuge ein String fuer jeweils einen Link in Template
	 */
	def getLinkbar = {
		path, rightslist ->
		String currentPath = path.equals('/') ? '' : path
		String result=''
		Integer tagid=0
		String sLinkbarDelimeter=xml.menu[0].linkbar[0].delimeter[0].@value
		String sLinkbarTemplate=xml.menu[0].linkbar[0].template[0].text()
		xml.menu[0].entries[0].
				findAll{ Entry ->
					Entry.@path =~ /^${currentPath}\/\w+$/
		}.each{
			// Only direct children arrive here. For path '/a' the pattern ^/a/\w+$ accepts '/a/b'
			// but not '/a/b/c', and '/' was turned into '' so top-level entries match.
			Entry ->
		    String displayOption = Entry.display[0]?.@value
			// The rights attribute is a comma-separated list; an entry without one is shown to
			// everybody.
			String rightsText = Entry.rights?.@value == null ? '' : Entry.rights?.@value[0]
			/* werden auch Rechte abgefragt ? */
			if( Entry.rights?.@value ) {
				/* Rechtetext wird aufgesplittet in Elemente */
				List rightList = rightsText.split(/,/)
				// found becomes true when any of the user's rights equals a list element, and the
				// entry is hidden otherwise. The return only ends the current iteration, not the
				// loop.
				Boolean found = false
				/* jedes Element der Liste wird auf Uebereinstimmung geprueft */
				rightslist.each{ recht ->
					if( rightList.grep(recht) ){
						found=true
						return
					}
				}
				if( !found ) displayOption = 'no'
			}
			
			// An entry without a display element counts as 'yes'.
			switch( displayOption ?: "yes" ) {
				case 'yes':
					// injectLink does not read controller, and no tagid is passed, so <tagid/>
					// becomes empty.
					result += injectLink( 
										 path: Entry.@path,
										 text: Entry.text [0] == null ? '' : Entry.text [0].@value,
										 title: Entry.title[0] == null ? '' : Entry.title[0].@value,
										 controller: Entry.controller[0] == null ? '' : Entry.controller[0].@path,
										 template: sLinkbarTemplate
										 ) 
					break
				case 'no': break
				case 'disabled':
					// A disabled child contributes its bare text, placed before everything
					// collected so far.
					result = ( Entry.text[0] == null ? '' : Entry.text[0].@value ) + result
					break
				default: throw new Exception( "Eine bislang unbekante Displayoption '${displayOption}' stellt sich vor." )
			}
		}
		otherEntries.each{ other ->
			result += injectLink( 
								 path: other.path,
								 text: other.text,
								 title: other.title,
								 url: other.url,
								 cgiparameter: other.cgiparameter,
								 target: other.target,
								 template: sLinkbarTemplate,
								 tagid: ( other.tagid ?: "${tagid++}" ),
								 display: other.display
								 )
		}
		return( result )
	}
	
	
	/**
	 * Collects one link per ancestor, deepest first. For '/a/b' it looks up '/a/b', then '/a',
	 * then stops at '', so an entry for '/' is never included.
	 */
	def getBacklinkbar = {
		path, rightslist ->
		String currentPath = path
		String result=''
		if( currentPath == '/' ) {
			// The top path has no backlinks.
			result=''
		} else {
			String sLinkbarDelimeter=xml.menu[0].backlink[0].delimeter[0].@value
			String sLinkbarTemplate=xml.menu[0].backlink[0].template[0].text()
			// Each pass handles one path level; entries sharing that path are all processed.
			while( currentPath.size() > 0 ) {
				xml.menu[0].entries[0].
					findAll{ Entry -> 
						Entry.@path.equals(currentPath) }
					.each{Entry ->
						String displayOption = (Entry.display[0]?.@value)
						String rightsText = Entry.rights?.@value == null ? '' : Entry.rights?.@value[0]
						/* werden auch Rechte abgefragt ? */
						if( Entry.rights?.@value ) {
							/* Rechtetext wird aufgesplittet in Elemente */
							List rightList = rightsText.split(/,/)
							Boolean found = false
							/* jedes Element der Liste wird auf Uebereinstimmung geprueft */
							rightslist.each{ recht ->
								if( rightList.grep(recht) ){
									found=true
									// Only leaves this iteration of the rights loop; found still
									// carries the result.
									return ''
								}
							}
							if( !found ) displayOption = 'no'
						}
						
						switch( displayOption ?: "yes" ) {
							case 'yes':
								// Prepending the new link and a delimiter yields top-level first,
								// for example link('/a') + delimiter + link('/a/b').
								if( result.size() > 0 ) result = sLinkbarDelimeter + result
								result = injectLink( 
										 path: Entry.@path,
										 text: Entry.text [0] == null ? '' : Entry.text [0].@value,
										 title: Entry.title[0] == null ? '' : Entry.title[0].@value,
										 controller: Entry.controller[0] == null ? '' : Entry.controller[0].@path,
										 template: sLinkbarTemplate
										 ) + result
								break
							case 'no':
								/* diese Links fliegen raus */
								break
							case 'disabled':
								// Disabled text is appended at the end without a delimiter.
								result += Entry.text [0] == null ? '' : Entry.text [0].@value
								break
							default: throw new Exception( "Eine bislang unbekante Displayoption '${displayOption}' stellt sich vor." )
						}
						
				} // end of each
				// A path not ending in a slash-word segment, such as '/a-b', stays unchanged, and
				// the break below then ends the loop instead of repeating forever.
				String shorterPath = (currentPath =~ /\/\w+$/).replaceFirst('')
				/* ohne weiteres abtrennbares Pfadsegment endet die Schleife */
				if( shorterPath == currentPath ) break
				currentPath = shorterPath
			} // end of while-loop
		} // end of else
		return( result )
	} // end of getBacklinkbar
	
	
	def defaultTemplate 	= { xml.templates[0].default_menu[0].text() }
	def defaultStylesheet 	= { getServerobject().defaultstylesheet.@href }
	def defaultLogo 		= { getServerobject().logo.@small }
	/*
	 * ermittelt den Pfad der Controllerfiles
	 * Parameter ist der Pfad zum Controllerfile, absolut (beginnend mit /) oder relativ zum mvcentrypoint
	 */
	def buildFilePath = {
		filepath ->
		String filePath  = ""
		String entryPoint = getServerobject().mvcentrypoint[0]?.@value 
		if(filepath =~ /^\//) { 
			// An absolute path goes under WEB-INF/classes: approot '/srv/' and '/c/x.groovy' give
			// '/srv/WEB-INF/classes//c/x.groovy', collapsed below to
			// '/srv/WEB-INF/classes/c/x.groovy'.
			filePath += "${approot}WEB-INF/classes/"
			filePath+=  "${filepath}"
		} else {
			/* aus mvc-Sicht ist Pfad mit dem des Servers
				gleich zu setzen 
			*/
			filePath += "${approot}WEB-INF/classes/${entryPoint}/"
			// A relative path resolves under the server's mvcentrypoint directory inside
			// WEB-INF/classes.
			filePath+=  "${filepath}"
		}
		filePath=( filePath =~ /\/\// ).replaceAll( '/' )
		filePath=( filePath =~ /[\\]/ ).replaceAll( '/' )
		return filePath
		}
	
	def readControllerfile = {
		filepath ->
		String filePath = buildFilePath( filepath )
		lastControllerFileName = filePath
		def f = new File( filePath )
		if(!(f.exists())) {    // muss schon existieren
			// A missing file and an unreadable one both yield an empty string, just like an empty
			// file, so callers cannot tell them apart.
			return "" 
		}
		try { 
			return f.text
		} catch( Exception e ) {
			return ''
		}
	}

	/**
	 * Das Menu ist eine Datenstruktur in der Config.xml-Datei
	 *
	 * View ueberlässt den getLinkbar/getBacklinkbar-Methode die Arbeit */
	def menu = {
		path, rightslist ->
		String thePath = path == null ? xml.menu[0].config[0].start[0].@path : path
		String backlinkbar = getBacklinkbar(thePath, rightslist)
		/* if backlinkpath-parameter is set then take it instead look to the context-path */
		if( request.getParameter( 'backlinkpath' ) != null ) backlinkbar = getBacklinkbar(request.getParameter( 'backlinkpath' ), rightslist)
		String sLinkbar = getLinkbar(thePath, rightslist)
		String sTemplate = defaultTemplate()
		sTemplate = ( sTemplate =~ /\<linkbar\/>/ ).replaceFirst( Matcher.quoteReplacement(sLinkbar) )
		sTemplate = ( sTemplate =~ /\<backlinkbar\/>/ ).replaceFirst( Matcher.quoteReplacement(backlinkbar) )
		return (sTemplate)
	}
} // end of class Navigate
