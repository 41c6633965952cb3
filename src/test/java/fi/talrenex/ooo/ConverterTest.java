/*
 * Exercises Converter.convertTextWithInsert end to end. Each test writes an HTML page and a zipped
 * Writer template into a per-test temporary folder and converts the page into the template. It
 * then checks the result by its leading bytes, its zip entries or its text. Helpers share only
 * that folder, and every conversion rebuilds the template at the same path.
 */
package fi.talrenex.ooo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converts through the office that office/start runs on localhost:8100; fails when it is not running.
 */
public class ConverterTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        // Files.write truncates an existing file, so calling page twice with one language in a
        // test just rewrites the same page file.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A Writer template: a zipped .odt with one paragraph, which the HTML filter cannot open. */
    private File template() throws Exception {
        File odt = new File(dir.getRoot(), "template.odt");
        String[][] entries = {{"mimetype", "application/vnd.oasis.opendocument.text"},
            {"META-INF/manifest.xml", "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
                + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>"},
            {"content.xml", "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\">"
                + "<office:body><office:text><text:p>Template text</text:p></office:text></office:body></office:document-content>"}};
        // The mimetype entry is written first, which is where ODF readers look for it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(odt))) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return odt;
    }

    private File page(String lang) throws Exception {
        return write("page-" + lang + ".html", "<html><head><title>Page title</title></head><body lang=\""
                + lang + "\"><h1>Page heading</h1><p>Page text</p><ul><li>Page item</li></ul></body></html>");
    }

    private File convert(File html, String target) throws Exception {
        File out = new File(dir.getRoot(), target);
        // Both a fresh template and a fresh Converter are made on each call.
        new Converter().convertTextWithInsert(template(), html, out);
        return out;
    }

    private static String text(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // \A matches only at the start of input, so the first token is the whole stream; an
            // empty stream makes next throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static String entry(File zip, String name) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            return text(file.getInputStream(file.getEntry(name)));
        }
    }

    private static void assertBefore(String text, String first, String second) {
        // Passes only if first occurs before the first occurrence of second; a missing second
        // gives indexOf -1 and fails. The whole text becomes the failure message.
        assertTrue(text, text.indexOf(first) >= 0 && text.indexOf(first) < text.indexOf(second));
    }

    @Test
    public void convertsToRtfPdfAndDoc() throws Exception {
        File html = page("fi");
        // ISO-8859-1 maps each byte to one char, so RTF control words match whatever encoding the
        // content uses.
        String rtf = new String(Files.readAllBytes(convert(html, "out.rtf").toPath()), StandardCharsets.ISO_8859_1);
        assertBefore(rtf, "Template text", "Page text");
        // The HTML title is expected to reach the RTF info group as the document title.
        assertTrue(rtf.contains("{\\title Page title}"));
        byte[] pdf = Files.readAllBytes(convert(html, "out.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
        byte[] doc = Files.readAllBytes(convert(html, "out.doc").toPath());
        // D0 CF 11 E0 is the OLE compound file signature that binary .doc files start with.
        assertArrayEquals(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, Arrays.copyOf(doc, 4));
    }

    @Test
    public void rejectsMissingAndUnsupportedExtensions() throws Exception {
        // Covers no extension, an unknown one and an uppercase one; out.PDF failing shows
        // extension matching is case-sensitive.
        for (String target : new String[] {"out", "out.txt", "out.PDF"}) {
            try {
                convert(page("fi"), target);
                fail(target);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void commandExitsZeroOnSuccessAndOneOnFailure() throws Exception {
        for (String target : new String[] {"out.pdf", "out.txt"}) {
            // Runs Converter's main in a child JVM on the test classpath, with stderr merged into
            // stdout so the error text can be checked.
            Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                    Converter.class.getName(), template().getPath(), page("fi").getPath(),
                    new File(dir.getRoot(), target).getPath()).redirectErrorStream(true).start();
            // Reading output to its end before waitFor keeps the child from blocking on a full
            // pipe.
            String output = text(process.getInputStream());
            boolean success = target.endsWith("pdf");
            assertEquals(output, success ? 0 : 1, process.waitFor());
            assertEquals(output, success, new File(dir.getRoot(), target).exists());
            assertEquals(output, !success, output.contains("Unsupported filename extension: txt"));
        }
    }

    @Test
    public void convertsToSxw() throws Exception {
        File sxw = convert(page("fi"), "out.sxw");
        assertEquals("application/vnd.sun.xml.writer", entry(sxw, "mimetype"));
        assertBefore(entry(sxw, "content.xml"), "Template text", "Page text");
        assertTrue(entry(sxw, "meta.xml").contains("<dc:title>Page title</dc:title>"));
    }

    @Test
    public void prefersCtlThenCjkThenWesternLanguage() throws Exception {
        // Each row gives the page language, the expected dc:language, and the expected western
        // fo:language. For ja, the metadata gets ja-JP while the western paragraph language
        // becomes none.
        String[][] cases = {{"fi", "fi-FI", "fi"}, {"ja", "ja-JP", "none"}, {"ar", "ar-SA", "none"}};
        for (String[] c : cases) {
            File sxw = convert(page(c[0]), c[0] + ".sxw");
            assertTrue(c[0], entry(sxw, "meta.xml").contains("<dc:language>" + c[1] + "</dc:language>"));
            String styles = entry(sxw, "styles.xml");
            // The search is narrowed to the paragraph default style, so a fo:language on any other
            // style cannot pass. If that tag is absent, start is -1 and substring throws.
            int start = styles.indexOf("<style:default-style style:family=\"paragraph\">");
            String paragraphDefaults = styles.substring(start, styles.indexOf("</style:default-style>", start));
            assertTrue(c[0], paragraphDefaults.contains("fo:language=\"" + c[2] + "\""));
        }
    }
}
