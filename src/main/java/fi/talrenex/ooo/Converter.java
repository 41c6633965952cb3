/*
 * Turns an HTML file into an office document by connecting to a running office process over a UNO
 * socket bridge, reading the HTML's title and character locales, then appending the HTML to the
 * end of a template and storing the result with an export filter picked from the target's
 * extension. main passes its three arguments as template, HTML and target paths to
 * convertTextWithInsert. The HTML is loaded and disposed before the template is opened. The
 * template is then loaded, filled, stored and disposed within the same call.
 */
package fi.talrenex.ooo;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.document.XDocumentProperties;
import com.sun.star.document.XDocumentPropertiesSupplier;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.Locale;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Template based converter.
 */
public class Converter {

    private static final Logger log4j = Logger.getLogger(Converter.class);

    /**
     * Read only when building the connection string, and nothing in this class changes them, so
     * the office must listen on localhost port 8100.
     */
    private String host = "localhost";
    private String port = "8100";

    /**
     * Fewer than three arguments raise ArrayIndexOutOfBoundsException inside the try, which is
     * logged before exiting with status 1.
     */
    public static void main(String[] args) throws Exception {
        try {
            new Converter().convertTextWithInsert(
                    new File(args[0]),
                    new File(args[1]),
                    new File(args[2]));
        } catch (Exception e) {
            log4j.error("Conversion failed", e);
            System.exit(1);
        } finally {
            // Reached after a success, since a failure has already exited with status 1 above; the
            // UNO bridge's threads would otherwise keep the JVM running.
            System.exit(0);
        }
    }

    /**
     * Each call bootstraps a local context and resolves the remote service manager anew, so
     * nothing is cached between calls; synchronized keeps calls on one instance from overlapping.
     */
    public synchronized void convertTextWithInsert(
            File templateFile,
            File htmlFile,
            File targetFile) throws Exception {

        // toURL gives file: URLs, the form that loadComponentFromURL, insertDocumentFromURL and
        // storeToURL take as locations.
        String inputFile = templateFile.toURL().toString();
        String insertFile = htmlFile.toURL().toString();
        String outputFile = targetFile.toURL().toString();
        String targetName = targetFile.getName();

        // The extension is the text after the last dot, compared case-sensitively:
        // "report.final.pdf" gives "pdf" and the PDF export filter, while "report.PDF" is
        // rejected, as is a name without a dot.
        int typeIndex = targetName.lastIndexOf('.');
        if (typeIndex < 0) throw new IllegalArgumentException("No filename extension");
        String targetType = targetName.substring(typeIndex + 1);
        String filter = null;
        if ("sxw".equals(targetType)) {
            filter = "StarOffice XML (Writer)";
        } else if ("doc".equals(targetType)) {
            filter = "MS Word 97";
        } else if ("rtf".equals(targetType)) {
            filter = "Rich Text Format";
        } else if ("pdf".equals(targetType)) {
            filter = "writer_pdf_Export";
        } else {
            throw new IllegalArgumentException("Unsupported filename extension: "+targetType);
        }

        // The local context is used only to create the resolver. Once connected, the remote office's
        // context is used instead.
        XComponentContext xcc = Bootstrap.createInitialComponentContext(null);
        XMultiComponentFactory xmcf = xcc.getServiceManager();

        Object url_resolver = xmcf.createInstanceWithContext(
                "com.sun.star.bridge.UnoUrlResolver",
                xcc);
        XUnoUrlResolver xurl = (XUnoUrlResolver) UnoRuntime.queryInterface(
                XUnoUrlResolver.class,
                url_resolver);
        // Connects by socket to host:port with the urp protocol and asks for the object named
        // StarOffice.ServiceManager; the returned proxy replaces the local factory in xmcf.
        Object initialObject = xurl.resolve("uno:socket,host="+host+",port="+port+";urp;StarOffice.ServiceManager");
        xmcf = (XMultiComponentFactory) UnoRuntime.queryInterface(
                XMultiComponentFactory.class,
                initialObject);
        XPropertySet xPropertySet = (XPropertySet)UnoRuntime.queryInterface(
                        XPropertySet.class, xmcf);
        // The remote service manager's DefaultContext is the context the Desktop must be created
        // in, so the local xcc is swapped for it.
        Object ovalue = xPropertySet.getPropertyValue("DefaultContext");
        xcc = (XComponentContext)UnoRuntime.queryInterface(XComponentContext.class, ovalue);
        Object desktop = xmcf.createInstanceWithContext(
                "com.sun.star.frame.Desktop",
                xcc);
        XComponentLoader xComponentLoader = (XComponentLoader)
                UnoRuntime.queryInterface(XComponentLoader.class, desktop);
        // The HTML is opened hidden through the HTML (StarWriter) filter only to read its title
        // and locales.
        PropertyValue[] loadProps = new PropertyValue[2];
        loadProps[0] = new PropertyValue();
        loadProps[0].Name = "Hidden";
        loadProps[0].Value = new Boolean(true);
        loadProps[1] = new PropertyValue();
        loadProps[1].Name = "FilterName";
        loadProps[1].Value = "HTML (StarWriter)";
        Object htmlDocument = xComponentLoader.loadComponentFromURL(
                insertFile,
                "_blank",
                0,
                loadProps);
        XDocumentPropertiesSupplier xDocumentPropertiesSupplier = (XDocumentPropertiesSupplier)
                UnoRuntime.queryInterface(XDocumentPropertiesSupplier.class, htmlDocument);
        XDocumentProperties xDocumentProperties = xDocumentPropertiesSupplier.getDocumentProperties();
        // Kept in a local because the HTML document is disposed before the template receives this
        // title.
        String title = xDocumentProperties.getTitle();

        XMultiServiceFactory xMSFactoryDoc = (XMultiServiceFactory)
            UnoRuntime.queryInterface(XMultiServiceFactory.class , htmlDocument);
        // The three locales are read from a new CharacterStyle made by the HTML document's own
        // factory, one each for Western, Asian (CJK) and Complex (CTL) script.
        Object charStyle = xMSFactoryDoc.createInstance("com.sun.star.style.CharacterStyle");
        xPropertySet = (XPropertySet) UnoRuntime.queryInterface(
                XPropertySet.class, charStyle);
        Locale langWestern = (Locale) xPropertySet.getPropertyValue("CharLocale");
        Locale langCjk = (Locale) xPropertySet.getPropertyValue("CharLocaleAsian");
        Locale langCtl = (Locale) xPropertySet.getPropertyValue("CharLocaleComplex");
        if (log4j.isDebugEnabled()) {
            log4j.debug("langWestern: " + langWestern.Language + "-" + langWestern.Country + "-" + langWestern.Variant);
            log4j.debug("langCjk: " + langCjk.Language + "-" + langCjk.Country + "-" + langCjk.Variant);
            log4j.debug("langCtl: " + langCtl.Language + "-" + langCtl.Country + "-" + langCtl.Variant);
        }
        XComponent xComponent = (XComponent)UnoRuntime.queryInterface(XComponent.class, htmlDocument);
        // Closes the HTML document once title and locales are read; the same file is read again
        // later by URL for insertion.
        xComponent.dispose();

        loadProps = new PropertyValue[1];
        loadProps[0] = new PropertyValue();
        loadProps[0].Name = "Hidden";
        loadProps[0].Value = new Boolean(true);
        // No FilterName is given here, so the office chooses how to open the template itself.
        Object templateDocument = xComponentLoader.loadComponentFromURL(
                inputFile,
                "_blank",
                0,
                loadProps);
        try {
            xPropertySet = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, templateDocument);
            Locale langToSet = null;
            // All three fields are empty; the CTL and CJK branches below write this into the
            // template's CharLocale.
            Locale langEmpty = new Locale("", "", "");

            // Prefer the CTL language, then CJK, then Western; for CTL and CJK
            // the western character locale of the template is cleared.

            if (!"".equals(langCtl.Language) && !"zxx".equals(langCtl.Language)) {
                // A language of "" or "zxx" counts as unset, so with CTL "" and CJK "ja" the CJK
                // branch runs and "ja" becomes the document language.
                log4j.debug("Using CTL lang.");
                xPropertySet.setPropertyValue("CharLocale", langEmpty);
                langToSet = langCtl;
            }
            else if (!"".equals(langCjk.Language) && !"zxx".equals(langCjk.Language)) {
                log4j.debug("Using CJK lang.");
                xPropertySet.setPropertyValue("CharLocale", langEmpty);
                langToSet = langCjk;
            }
            else {
                log4j.debug("Using Western lang.");
                // Also reached when the Western language is itself "" or "zxx"; the Western locale
                // is then copied as it stands.
                xPropertySet.setPropertyValue("CharLocale", langWestern);
                langToSet = langWestern;
            }

            xDocumentPropertiesSupplier = (XDocumentPropertiesSupplier)
                    UnoRuntime.queryInterface(XDocumentPropertiesSupplier.class, templateDocument);
            xDocumentProperties = xDocumentPropertiesSupplier.getDocumentProperties();
            // The output carries the HTML's title and the locale picked above as its document
            // language.
            xDocumentProperties.setTitle(title);
            xDocumentProperties.setLanguage(langToSet);
            XTextDocument xtextdoc = (XTextDocument)
                    UnoRuntime.queryInterface(XTextDocument.class, templateDocument);
            XText xtext = xtextdoc.getText();
            XTextCursor xtextcursor = xtext.createTextCursor();
            // Moves to the end of the body text without selecting, so the insertion appends after
            // the template content instead of replacing any of it.
            xtextcursor.gotoEnd(false);
            XDocumentInsertable xdocinsert = (XDocumentInsertable)
                UnoRuntime.queryInterface(
                        XDocumentInsertable.class,
                        xtextcursor);
            PropertyValue[] dummy = new PropertyValue[0];
            // Inserts from the HTML file by URL with an empty property list, so no import filter
            // is named for this step.
            xdocinsert.insertDocumentFromURL(insertFile, dummy);
            XStorable xstorable = (XStorable) UnoRuntime.queryInterface(
                    XStorable.class,
                    templateDocument);
            // Overwrite replaces an existing target file; FilterName is the export filter matched
            // from the extension earlier.
            PropertyValue[] storeProps = new PropertyValue[2];
            storeProps[0] = new PropertyValue();
            storeProps[0].Name = "Overwrite";
            storeProps[0].Value = new Boolean(true);
            storeProps[1] = new PropertyValue();
            storeProps[1].Name = "FilterName";
            storeProps[1].Value = filter;
            // storeToURL writes a copy to the target URL and leaves the loaded template tied to
            // its own file.
            xstorable.storeToURL(outputFile, storeProps);
            xComponent = (XComponent)UnoRuntime.queryInterface(
                    XComponent.class,
                    xstorable);
            // Closes the template on success; a failure in any step above goes to the catch
            // instead.
            xComponent.dispose();
        } catch (Exception e) {
            // A failed step closes the template all the same, so it is not left open in the office.
            xComponent = (XComponent)UnoRuntime.queryInterface(XComponent.class, templateDocument);
            xComponent.dispose();
            // Rethrown after cleanup so main logs it and exits with status 1.
            throw e;
        }
    }
}
