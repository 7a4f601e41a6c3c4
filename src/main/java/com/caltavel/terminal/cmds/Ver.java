/*
 * Handles the ver command for one document: it takes the document named by the second input part,
 * or else the selected node, and wraps it in DocVersioning. Depending on the first part it lists
 * versions (-lv) or drafts (-ld), creates a version (-v), or rolls back (-rb) or forward (-rf) to
 * a version number taken from the third part. Naming a document changes the terminal selection
 * through a cd command, and the earlier selection is set back at the end of execute.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.terminal.Terminal;
import com.caltavel.versioning.DocVersioning;
import com.caltavel.versioning.UnsupportedDocumentType;

import java.io.File;
import java.util.ArrayList;

public class Ver extends AbstractCmd {

    private static final String[] KEYWORDS = { "ver" };

    /* (non-Javadoc)
     * @see com.caltavel.terminal.cmds.Cmd#getKeywords()
     */
    public String[] getKeywords() {
        return KEYWORDS;
    }

    /* (non-Javadoc)
     * @see com.caltavel.terminal.cmds.Cmd#execute(com.caltavel.terminal.Terminal)
     */
    public void execute(Terminal term) {

        // Parse command string.
        String option = term.getInputPart(1);
        // Either part may be null when the input is shorter; a null docName means the currently
        // selected node is used.
        String docName = term.getInputPart(2);
        String vnum = term.getInputPart(3);

        // Item selected.
        Concept csel = term.getSelectedNode();
        Document doc = null;
        if (docName != null) {
            // The name is resolved by running cd through the terminal, which changes the selected
            // node; csel keeps the earlier node so it can be restored after the option is handled.
            term.processCmd("cd " + docName);
            Concept n = term.getSelectedNode();
            // Only type 1002 counts as a document; anything else leaves doc null and leads to the
            // message below.
            if (n.getType() == 1002) {
                doc = (Document) n;
            }
        }
        else {
            if (csel.getType() == 1002) {
                doc = (Document) csel;
            }
        }

        if (doc == null) {
            term.getConsole().printString("Only documents can have versions.");
            return;
        }

        DocVersioning dv = null;
        try {
            // The constructor throws UnsupportedDocumentType for documents it cannot version, and
            // that exception's message is shown as it is.
            dv = new DocVersioning(doc, term.getDataServices().getDataAccess());
        } catch (UnsupportedDocumentType x) {
            term.getConsole().printString(x.getMessage());
            return;
        }

        // Both arrays are fetched for every option, though only -lv and -ld print them.
        File[] versions = dv.getAllVersions();
        File[] drafts = dv.getAllDrafts();

        // Space out.
        term.getConsole().printString("");

        if ("-lv".equals(option)) {
            term.getConsole().printString("Versions for the document \"" + doc.getTitle() + "\"");
            term.getConsole().printString("");
            int size = versions.length;
            for (int i = 0; i < size; i++) {
                File f = versions[i];
                // The number printed is the array position, starting at 0, followed by the file
                // name.
                term.getConsole().printString(i + ") " + f.getName());
            }
        }
        else if ("-ld".equals(option)) {
            term.getConsole().printString("Drafts for the document \"" + doc.getTitle() + "\"");
            term.getConsole().printString("");
            int size = drafts.length;
            for (int i = 0; i < size; i++) {
                File f = drafts[i];
                term.getConsole().printString(i + ") " + f.getName());
            }
        }
        else if ("-v".equals(option)) {

            dv.version();
            // The name shown is whatever getCurrentVersion returns after version() has run.
            term.getConsole().printString(
                "The current version: \"" + dv.getCurrentVersion().getName() + "\"");

        } else if ("-rb".equals(option)) {
            int v = dv.getCurrentVersionNumber();

            try {
                // With no number given, the target is one below the current version, e.g. current
                // 4 gives 3; otherwise the text is parsed, and a non-numeric value throws
                // NumberFormatException into the catch below.
                if ((vnum == null) || (vnum.length() == 0)) 
                    v--;
                else 
                    v = (new Integer(vnum)).intValue();
                // rollback runs only when getVersion finds the target; a null result prints the
                // missing-version message instead.
                if(dv.getVersion(v)!= null){
                    dv.rollback(v);
                }
                else {
                    term.getConsole().printString("Error. Missing Version.");
                }

            }
            catch (Exception e) {
                // This catch covers any exception from parsing, lookup or rollback, so each of
                // them shows the formatting message and a stack trace.
                term.getConsole().printString("Error. Please enter a correctly formatted version number.");
                e.printStackTrace();
            }
        }
        else if ("-rf".equals(option)) {

            if ((vnum == null) || (vnum.length() == 0)) {
                term.getConsole().printString("Error. Please enter a correct version number.");
            }

            try{
                // Both a parse failure and a rollforward failure land in the catch below, which
                // prints the same message as -rb.
                int v = (new Integer(vnum)).intValue();
                dv.rollforward(v);

            }
            catch (Exception e) {
                term.getConsole().printString("Error. Please enter a correctly formatted version number.");
                e.printStackTrace();
            }
        }

        // Space out.
        term.getConsole().printString("");
        // Reset in case changed.
        term.setSelectedNode(csel);

    }

    private static ManPage manPage;

    /* (non-Javadoc)
     * @see com.caltavel.terminal.cmds.Cmd#getManPage()
     */
    @Override
    public ManPage getManPage() {
        // Built lazily on the first call and shared by all Ver instances through the static field.
        if (manPage == null) {
            String name = KEYWORDS[0] + " - Versioning.";
            String synopsis = KEYWORDS[0] + "";
            String description = "<to do>";
            ArrayList options = new ArrayList();
            options.add("");
            ArrayList examples = new ArrayList();
            examples.add("");
            manPage = new ManPage(name, synopsis, description, options, examples);
        }
        return manPage;
    }
}
