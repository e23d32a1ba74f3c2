/*
 * Handles one create, read, update or delete request for a domain object. run() reads action,
 * submitbutton and path from the controller's CGI parameters, builds the view bindings and, for
 * edit, show and grid actions, hands off to doEdit(). doEdit() picks a branch by submit button and
 * moves values between the CGI parameters, the domain and the fields map through
 * fillDomainFromCGI(), doDb(), dbErase() and the getFields helpers. The methods share instance
 * state (saveOk, nextview, submitbutton, fields, error, errorfields), so handleWebFlow() and the
 * final render depend on what doEdit() left there.
 */
package framework.helper

/**
 * Set controller (and normally domain) before calling run(), because run() reads CGI parameters
 * through the controller before anything else.
 */
class Viewhandler {

static final String EDITACTION=  "edit" 
static final String SAVEACTION= "save" 
static final String LISTACTION= "list" 
static final String SHOWACTION= "show" 
static final String GRIDACTION = "grid" 
// Die Namen der Buttons
static final String SUBMITBUTTON_NEW    ="new"
static final String SUBMITBUTTON_SAVE   ="save" 
static final String SUBMITBUTTON_DELETE ="delete" 
static final String SUBMITBUTTON_EDIT   ="edit" 
static final String SUBMITBUTTON_NEWEDIT= "newedit" 
static final String DEFAULT_EDITVIEWER ="edit.tpl"
static final String DEFAULT_LISTVIEWER ="list.tpl"
static final String DEFAULT_GRIDVIEWER = "grid.tpl"
static final String DBOPERATION_UPDATE = "update"
static final String DBOPERATION_INSERT = "insert"
static final String DBOPERATION_DELETE = "delete"
static final Boolean SAVE_OK = true
/**
 * Is false, so saveOk values can be compared against SAVE_OK and SAVE_INVALID.
 */
static final Boolean SAVE_INVALID = !SAVE_OK
static final String GRIDLAYOUT ="grid"
static final String MASKLAYOUT ="mask"
static final String USERLAYOUT ="user"
static final Boolean DEFAULT_REMOVE_KEY_ONINSERT = true
static final Boolean NO_REMOVE_KEY_ONINSERT = false
static final Boolean GRID_COFIRM_ON_DELETE = true
/**
 * Supplies cgiparam, request, flash, render, view, db and getQueryString to every method here.
 */
def controller =null
// Namen der Views
String editview = DEFAULT_EDITVIEWER
String listview = DEFAULT_LISTVIEWER
String gridview = DEFAULT_GRIDVIEWER
// Variablen, die in der Viewdatei bereitstehen
Map viewBindings = [:]

// vom Controller gesetzt 
def domain = null
// Name des View, der nach dem Speichern angezeigt wird
String viewAftersave = DEFAULT_LISTVIEWER
String viewAfterdelete = DEFAULT_LISTVIEWER 
// Soll bei insert der ID-key entfernt werden
Boolean removeKeyOnInsert= DEFAULT_REMOVE_KEY_ONINSERT
String layout = GRIDLAYOUT
/**
 * When true, a delete first shows a confirm dialog and only deletes after the request comes back
 * with confirm=yes.
 */
Boolean  gridConfirmOnDelete=false

// Interne Variablen
private List errorfields=[]
private String error=""
/**
 * Takes the value editview holds when the field initializers run. A later change to editview does
 * not reach nextview until fillDomainFromCGI() fails.
 */
private String nextview = editview
private String path=""
private String action = ""
private String submitbutton=""  
/**
 * getFieldsFromCGI() replaces this map with a new one, so the bindings must be rebuilt afterwards
 * to see the new values.
 */
private Map<String,String> fields =[:]
private Boolean  saveOk = SAVE_OK
/**
 * Read back from the domain after every doDb() call, not only after inserts.
 */
private lastInsertIDValue

// Zuordnung submitbutton -> naechster View
def WebFlow 

/**
 * True once a fill or database step has set saveOk to SAVE_INVALID.
 */
Boolean hasError(){
    return !saveOk
}

private static String escapeHtml(def value){ // Sonderzeichen fuer die HTML Ausgabe maskieren
    // & is replaced first so the entities added by the later replacements are not escaped again.
    // For example, a<"b" becomes a&lt;&quot;b&quot;.
    return String.valueOf(value).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace('"',"&quot;").replace("'","&#39;")
}

String getIdFieldName(def domain){ // liefert den Feldnamen für die ID der Domain
    String idFieldName ="id"
      // Falls back to "id" unless the domain meta holds an idfield entry under the key "domain".
      if(domain.meta.idfield["domain"] != null ){ //evt. existierende Option auswerten
        idFieldName= domain.meta.idfield["domain"] 
      } 
     return idFieldName
}


String getIdFieldValue(){ // ladt die ID-Werte
  // A non-empty CGI parameter named "id" wins. Otherwise, with an idfield of "kundennr", the value
  // is read from the parameter kundennr.
  if(controller.cgiparam(name:"id",nvl:"") !="") {
      return controller.cgiparam(name:"id",nvl:"")   // wenn id explizit uebergeben werden, dann diese verwenden
  }
  return controller.cgiparam(name:getIdFieldName(domain))
}// end of getIdFieldValue()

List<String> getUsedFields(){ // ermittelt die Felder, die durch uebergebene CGI-Parameter gefuellt wurden
    List myList=[]
    // A field counts as used when its parameter was posted, or when it has a cgi option (only type
    // "checkbox" passes; any other type throws). Unchecked checkboxes send no parameter but are
    // still saved.
    domain.meta?.fields.each { field -> 
        // ermittle alle Felder aus den Parametern
        if(controller.request.getParameter(field.key) != null ){ 
            myList.add(field.key)
        } else {  
           // manchmal wird checkbox nicht mit uebertragen
           if(field.value?.cgi != null ){  
              if(!(field.value.cgi["type"] in "checkbox") )
                  throw new Exception("DataAccessObject:: bei Feld '${field.key}' ungueltige cgi option '${field.value.cgi["type"]}'" ) 
              myList.add(field.key)
           } 
        } 
        // wenn in den meta-Einstellungen unter includeFields felder angegeben werden, dann auch diese beruecksichtigen
        if(domain.meta?.includefields != null){
            domain.meta?.includefields.each{fld-> // teste ob spalte in myList bereits enthalten
                if(!myList.grep(fld)){ 
                   myList.add(fld) 
                }
            }
        }
    }
   return myList
}// end of getUsedFields()


void getFieldsFromCGI(){ // ladt alle benutzten Felder aus den cgi Parametern und schreibt diese as fields[]
    List usedFields = getUsedFields() // nur die werte uebernehmen, die anch db operation benutzt werden
    // Clears the domain so that only the posted values remain; the fields map is rebuilt as
    // strings, with "" for missing parameters.
    domain.clear()  // rueckgaengig machen
    fields =[:]        
    usedFields.each {  fieldname ->     fields[fieldname] = controller.cgiparam(name:fieldname,nvl:"").toString()  }  
}

void getFieldsFromDomain(){  // ladt alle benutzten Felder aus der Domain und schreibt diese as fields[] 
   List<String> usedFields = getUsedFields()  // nur die werte uebernehmen, die anch db operation benutzt werden
   // Only null becomes "", so a stored 0 or false is shown as it is.
   usedFields.each {  fieldname ->  def value=domain.getProperty( fieldname); if(value == null) value=""; fields[fieldname]=value  } 
}
 
void clearFields(){ 
  domain.meta?.fields.each {  fieldname, field ->  fields[fieldname] =""  }
}

Boolean fillDomainFromCGI(){ //die Werte sind nur im CGI enthalten, in die Daomain uebertragen
    List usedFields = getUsedFields()
    try {
        // setFromCgi receives only the used fields. When it fails, each domain error becomes one
        // escaped line joined by <br>, and its field name goes into errorfields so the taglib can
        // mark it.
        if( ! domain.setFromCgi(request:controller.request, include: usedFields) ){
            // gather errors and fill errorfields for view 
            domain.errors.each { theError ->
               if(error != "") error += "<br>" // fuer HTML Ausgabe konzipiert
               error += """Bei Feld ${escapeHtml(theError["field"])}: "${escapeHtml(theError["message"])}" (${escapeHtml(theError["value"])})"""
               errorfields.add(theError["field"])
            }
            controller.flash(error)   
            nextview = editview  // wenn sich beim Speichern Probleme ergeben, auf die Edit-Maske gehen
            saveOk = SAVE_INVALID
        }
    }
    catch (Exception ex) {  throw new Exception("Viewhandler::fillDomainFromCGI:${ex.message}") }  
    return saveOk
}//end of fillDomainFromCGI()
 


// delete
Boolean dbErase(){
    // Without confirm=yes the dialog's OK link repeats the query with confirm=yes. Its back link
    // drops the first &submitbutton=word so going back does not delete again. Returning false
    // stops run() from rendering the grid over the dialog.
    if(gridConfirmOnDelete && controller.cgiparam(name:"confirm",nvl:"no") !="yes"){
        def dialog = new Dialog(controller:controller)
        String querystring = controller.getQueryString()
        String okurl = querystring + "&confirm=yes"
        String backurl = querystring
        backurl=(backurl=~/&submitbutton=\w+/).replaceFirst("") 
        dialog.confirm( message:"Soll die Zeile wirklch gel&ouml;scht werden", okurl:okurl, backurl: backurl , buttons:["l&ouml;schen","zur&uuml;ck"] )
        return false
    }
    
    // delete from db
    def id = getIdFieldValue() 
    saveOk=SAVE_OK
    if(!domain.get(id)){ 
        controller.flash("Viewhandler::dbErase: kann domain mit id :${escapeHtml(id)} nicht finden.")
        saveOk=SAVE_INVALID
        return true // kein Dialog offen, die Ansicht zeigt den Fehler
    }
    if( !domain.delete() )  {
        controller.flash("Viewhandler::dbErase: kann domain mit id :${escapeHtml(id)} nicht loeschen")
        saveOk=SAVE_INVALID
        return true
    }
    // After a delete the view is put into new-record mode.
    submitbutton=SUBMITBUTTON_NEW
    return true 
}// end of dbErase()

// Mit den aktuellen CGI-eiträgen in dB eintragen  insert, update 
Boolean  doDb( def dbOperation){ 
    String idField = getIdFieldName(domain)
    saveOk=SAVE_OK 
    // String `in` compares for equality here, so only the exact operation names match.
    if( dbOperation in DBOPERATION_UPDATE)   { // update
        List usedFields = getUsedFields()
        if(!domain.save( mode:dbOperation, include: usedFields ) ){
                controller.flash( "Viewhandler::doDb: bei (${dbOperation}): ${escapeHtml(domain.sqlError)} ${escapeHtml(domain.lastSql)}") 
                saveOk=SAVE_INVALID
        }
    } else if ( dbOperation in DBOPERATION_INSERT) { // insert 
        def includes = getUsedFields()
        // With an idfield of "kundennr", includes loses "kundennr" and the insert is sent without
        // it.
        if ( removeKeyOnInsert ) { includes -= idField }
        try {
            if(!domain.save( mode:dbOperation, include: includes) ) {
                    controller.flash( "Viewhandler::doDb: bei (${dbOperation}): ${escapeHtml(domain.sqlError)} ${escapeHtml(domain.lastSql)}") 
                    saveOk=SAVE_INVALID
            }
        } 
        catch(Exception ex){
            throw new Exception("Viewhandler::doDb: DATENBANKERROR bei (${dbOperation}): ${domain.sqlError} ${domain.lastSql} DB-Message: '"+ex.message+"'")
        }
    } else if ( dbOperation in DBOPERATION_DELETE  ) {  
        if(!domain.save( mode:dbOperation )){
            controller.flash("Viewhandler::doDb: bei Default DB-Operation: ${escapeHtml(domain.sqlError)} ${escapeHtml(domain.lastSql)}")
            saveOk=SAVE_INVALID
        }
    } else {
        throw new Exception("Viewhandler::doDb: bei ${tablename} wurde keine gueltige Operation gefunden" )
    }
    
    // nextview only moves on to viewAftersave after a successful save; on failure it keeps its
    // earlier value.
    if( saveOk )  nextview=viewAftersave
    lastInsertIDValue = domain[idField]
    return saveOk  
}// end of doDb()


// passt die Bindings fuer den View an
void setBindings(){
  // setup bindings for action save,new 
  viewBindings = viewBindings + [
      path: path,
      action: action,
      submitbutton: submitbutton, 
      fields: fields,   // fields that a send back to the view
      domain: domain,  // this allows the view to directly access the domain and its content in its groovy code
      render: controller.render, flash: controller.flash, 
      errorfields: errorfields
  ]
}// end of setbindings()


//"view"-Feld-wechsel durchführen
Boolean doEdit(){
    Boolean retval = Boolean.TRUE 
    String idField=null
    def button = this.submitbutton
    // Each submit button compares for equality. NEW tries an insert; on failure the posted values
    // are put back into fields and the form stays in NEW mode, and on success the domain and
    // fields are cleared for the next entry.
    if ( button in SUBMITBUTTON_NEW ) {
        fillDomainFromCGI()
        if ( saveOk ){ // anschliessend direkt insert ( keine aenderung an der id)
          idField = getIdFieldName(domain)
          // The id field is also taken out of fields before the insert.
          fields.remove(idField)
          saveOk = doDb(DBOPERATION_INSERT)
        }
        
        if( !saveOk ) { // wenn nicht erfolgreich, dann wieder zurueck auf Edit
           getFieldsFromCGI()   // fields[] mit cgi parametern befuellen.
           this.submitbutton=SUBMITBUTTON_NEW
        } else {       
            this.submitbutton = ""
            domain.clear()
            clearFields()
        }
 
        setBindings() // passt die Bindings fuer den View an
    } 
    else if ( button in SUBMITBUTTON_NEWEDIT ){ // loesche alle Felder
        clearFields()
        setBindings() // passt die Bindings fuer den View an
    }
    else if ( button in  SUBMITBUTTON_SAVE  ){ //update domain with cgi params
        // SAVE runs the update only if the posted values were accepted. On failure the form goes
        // back to EDIT mode with the posted values; on success fields are refilled from the
        // domain.
        saveOk=fillDomainFromCGI()    
        if(saveOk)  saveOk=doDb(DBOPERATION_UPDATE)
        
        if( !saveOk ) { // wenn nicht erfolgreich, dann wieder zurueck auf Edit
           getFieldsFromCGI()   // fields[] mit cgi parametern befuellen.
           this.submitbutton=SUBMITBUTTON_EDIT
        } else {       
            domain.clear()  // alle uebergebenen CGI-Parameter in der Domain loeschen
            domain.get(lastInsertIDValue)  // den gespeicherten Datensatz neu lesen
            // Felder mit den benutzten Daten aus der domain befuellen
            getFieldsFromDomain()
        }
        setBindings() // passt die Bindings fuer den View an
    } else if ( button in SUBMITBUTTON_DELETE){
        // Only this branch can change retval, through dbErase(), which returns false while the
        // confirm dialog is pending.
        retval = dbErase()
        // retrurn false, wenn dbErase noch ein confirm shown
        nextview=viewAfterdelete 
        setBindings() // passt die Bindings fuer den View an
    }
    else if ( button in SUBMITBUTTON_EDIT  ) { // edit
        def id = getIdFieldValue()
        if(id !="") {
            // Not finding the record flashes a message and then aborts the request with an
            // exception. An empty id instead switches the form to NEW mode.
            if(!domain.get(id)){controller.flash("Viewhandler::fillFields: Kann domain mit id: '${escapeHtml(id)}' nicht finden"); throw new Exception("Viewhandler::fillFields: Kann domain mit id: '${id}' nicht finden") }
       
            domain.meta?.fields.each {field->
                def myValue = domain.getProperty(field.key)
                if( myValue == null ) myValue =""
                fields[field.key]=myValue
            }
        } else {
             controller.flash("Viewhandler::fileFields: bei Edit muss eine FeldID uebergeben werden ")
             this.submitbutton = SUBMITBUTTON_NEW    // wenn noch kein gespeichter Datensatz zum Aendern ausgwaehlt ist, dann neu anlegen
        }
    }  
    return retval
} //end of doEdit()
    

// analyses the webflow and sets the new View
void handleWebFlow(){
    // WebFlow maps a submit button to either a template name or a list of template name and
    // callback. Example: [save:"detail.tpl"] with submitbutton "save" sets gridview to detail.tpl.
    // The match uses the button as doEdit() left it, so after a delete it is "new".
    if( WebFlow == null ) return
    // ermittle view, der als naechsts angezeigt werden soll.   
    // kann im Controller als Webflow definiert werden.  "submitbutton":"ViewDateiDieNaechsteAngezeigtWird.tpl"
    if ( saveOk && WebFlow != null ){
        WebFlow.each { btn,param -> 
            if(param in String){ 
                if( btn==submitbutton ) gridview = param
            } else if (param in List){
                if( btn==submitbutton ) { 
                    gridview = param[0]
                    viewBindings["callback"] = param[1]
                }
            }
        }
    }    
}


void run(){
    // path, action and submitbutton each come from the CGI parameters, but action and submitbutton
    // only when they are still "", so a caller can set them beforehand.
    path= controller.cgiparam(name:"path" ,nvl:"" ) // lade das Feld auf das der User geklickt hat.
    Boolean retval = Boolean.TRUE
    // die views, die grad gezeichnet werden sollen setzen
    if( layout in MASKLAYOUT ) { 
        gridview = DEFAULT_EDITVIEWER
        editview = DEFAULT_EDITVIEWER 
        listview = DEFAULT_LISTVIEWER
    } else if (layout in MASKLAYOUT) { 
        editview = DEFAULT_EDITVIEWER 
        listview = DEFAULT_LISTVIEWER 
        gridview = DEFAULT_GRIDVIEWER
    } 
    if ( action=="" ) action = controller.cgiparam(name:"action",nvl:LISTACTION )     // pruefen ob eine rowaction uebergeben wurde. wenn nicht, dann ist dies eine Submitaction
    if ( submitbutton=="" ) submitbutton = controller.cgiparam(name:"submitbutton",nvl:"" ) 

    assert  controller != null : "Grauenhafter Fehler: es wurde keine Referenz auf den Controller beim Initialiseren uebergeben" 
    
    // setup bindings for action save,new 
    viewBindings = viewBindings + [
        path: path,
        action: action,
        submitbutton: submitbutton, 
        fields: fields,    
        controller:controller, 
        taglib:new MVC.taglib.Taglib(request:controller.request, db:controller.db, errorfields:errorfields),
        domain: domain,  // this allows the view to directly access the domain and its content in its groovy code
        render: controller.render, flash: controller.flash,  // set functions that can be used in the GSP 
        errorfields: errorfields,
        disabled:false
    ]
    
    if(domain != null) {
          // show runs the same edit path but passes disabled=true so the view renders its inputs
          // read-only. Both actions render nextview, which stays the edit template unless doDb()
          // moved it on.
          if(action==EDITACTION || action==SHOWACTION ){
             if(action==SHOWACTION ) viewBindings["disabled"]=true
             doEdit()
             handleWebFlow()
             controller.view( filename: nextview, bindings:viewBindings )
          } else if(action==GRIDACTION){ 
             retval=doEdit()
             // The grid is rendered only when doEdit() did not return false; a false result means
             // dbErase() has already shown its confirm dialog.
             if(retval) {
                 handleWebFlow()
                 controller.view( filename: gridview, bindings:viewBindings ) 
             }
          } else if(action==LISTACTION ){ // show List
             controller.view( filename: listview, bindings:viewBindings )
          } else if(action == null){
             controller.view( filename: listview, bindings:viewBindings )
          }  else {
             controller.view( filename: listview, bindings:viewBindings )
          }          
    } else { 
       // Without a domain no database work is done and only the grid template is rendered.
       controller.view( filename: gridview, bindings:viewBindings )
    }  
} // end of viewhandler.run()

}
