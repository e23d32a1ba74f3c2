/*
 * Shows a two-step dialog picked by the action parameter: an information page whose OK link
 * reopens this path with action=confirm, then a two-button confirmation.
 */
import framework.helper.Dialog

def dialog = new Dialog(controller: this)

// A missing action falls back to '', the first step; any other value matches no case and shows
// nothing.
String action = cgiparam(name: 'action', nvl: '')

switch (action) {
  case '':
    dialog.information(message: "Ein Testdialog<br />Wenn Sie OK Dr&uuml;cken wird ein Confirmationsdialog aufgerufen", okurl: "path=${path}&action=confirm")
    break
  case 'confirm':
    dialog.confirm(message: "Was soll geschehen?<br />Sie k&ouml;nnen zum Start (home) oder die Prozedur nochmals aufrufen (zur&uuml;ck).", okurl: "path=/root", backurl: "path=${path}", buttons: ['Home', 'zur&uuml;ck'])
    break
}
