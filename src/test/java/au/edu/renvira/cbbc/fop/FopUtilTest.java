/*
 * Checks the command-line entry point and both library conversions by the leading %PDF bytes of
 * their output, reading inputs from classpath resources, and requires malformed FO or XSLT to
 * surface as CBBCException.
 */
package au.edu.renvira.cbbc.fop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import au.edu.renvira.cbbc.util.CBBCException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Tests of the command line and library conversions.
 */
public class FopUtilTest {

    /**
     * Reads a test resource.
     */
    static Reader resource(String name) {
        // The leading slash resolves the name from the classpath root, not from this package.
        return new InputStreamReader(FopUtilTest.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8);
    }

    /**
     * Asserts that the bytes start as a PDF document.
     */
    static void assertPdf(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so exactly the first four bytes are compared.
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void mainWritesPdfToOutFolder() throws IOException {
        File pdf = new File("out", "hello.fo.pdf");
        // Removing earlier output makes the read below prove that this run wrote the file; an
        // absent file is fine here.
        pdf.delete();
        FopUtil.main(new String[] {"hello.fo"});
        assertPdf(Files.readAllBytes(pdf.toPath()));
    }

    @Test
    public void convertXML2PDFWritesPdf() throws CBBCException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FopUtil.convertXML2PDF(resource("note.xml"), resource("note.xsl"), out);
        assertPdf(out.toByteArray());
    }

    @Test
    public void malformedInputIsCBBCException() {
        try {
            FopUtil.convertFO2PDF(new InputSource(new StringReader("<fo:root")), new ByteArrayOutputStream());
            // fail throws AssertionError, which this catch does not absorb, so a conversion that
            // succeeds fails the test.
            fail("malformed FO");
        } catch (CBBCException e) {
            // Expected.
        }
        try {
            FopUtil.convertXML2PDF(resource("note.xml"), new StringReader("<xsl:stylesheet"),
                    new ByteArrayOutputStream());
            fail("malformed XSLT");
        } catch (CBBCException e) {
            // Expected.
        }
    }
}
