/*
 * Writes small HTML dialog boxes as a string of controller.render calls, so the fragments appear
 * in call order. confirm shows a message with two links, information with one; each link points at
 * start.groovy with the escaped okurl or backurl as its query string.
 */
package framework.helper

class Dialog{

    def controller

    void confirm(Map param){
        if (param == null) param = [:]
        // button labels come from the optional 'buttons' list, falling back to defaults
        String btnOk = param.get('buttons',[])[0] ?: 'Ok'
        // Groovy yields null past the list's end, so a one-item list keeps 'Cancel'; get with a
        // default also stores the empty list in the map.
        String btnCancel = param.get('buttons',[])[1] ?: 'Cancel'

    	controller.render('<center>')
        controller.render('<div class="dialog">')
        controller.render( ' <br />')
        controller.render("   ${param.message} <br/><br/>" )
        controller.render("<a class=\"msk-hdr2\" href=\"start.groovy?${esc(param.okurl)}\">${btnOk}</a> ")
        controller.render("<a class=\"msk-hdr2\" href=\"start.groovy?${esc(param.backurl)}\">${btnCancel}</a> ")
        controller.render( '<br>&nbsp;')
        controller.render('</div>')
        controller.render('</center>')
    }

    void information(Map param){
        if (param == null) param = [:]
        String btnOk = param.get('buttons',[])[0] ?: 'Ok'

        controller.render('<center>')
        controller.render('<div class="dialog">')
        controller.render( ' <br />')
        controller.render("   ${param.message} <br/><br/>" )
        controller.render("<a class=\"msk-hdr2\" href=\"start.groovy?${esc(param.okurl)}\">${btnOk}</a> ")
        controller.render( '<br>&nbsp;')
        controller.render('</div>')
        controller.render('</center>')

    }

    private static String esc(Object v){
        // '&' is replaced first so entities added by later replacements aren't escaped twice.
        String.valueOf(v)
            .replace('&', '&amp;')
            .replace('<', '&lt;')
            .replace('>', '&gt;')
            .replace('"', '&quot;')
            .replace("'", '&#39;')
    }

}
