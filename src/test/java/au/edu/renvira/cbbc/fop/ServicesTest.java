/*
 * Drives the servlet and SOAP services without a container: the servlet gets Mockito request and
 * response mocks whose output stream captures bytes, and SOAP and servlet results are
 * Base64-decoded before the shared PDF check. A last test initializes both service classes in an
 * isolated class loader against settings files holding only logLevel.
 */
package au.edu.renvira.cbbc.fop;

import static au.edu.renvira.cbbc.fop.FopUtilTest.assertPdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.iharder.Base64;

import org.junit.Assume;
import org.junit.Test;

/**
 * Tests of the servlet and SOAP services.
 */
public class ServicesTest {

    /**
     * Reads a test resource as a string.
     */
    static String text(String name) {
        // Lines are rejoined with \n, so line terminators are normalized and any trailing newline
        // is dropped.
        return new BufferedReader(FopUtilTest.resource(name)).lines().collect(Collectors.joining("\n"));
    }

    @Test
    public void servletPostWritesPdfAndNeedsXslt() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public void flush() {
                // A flush appends a marker byte, so even a flush of nothing shows up in body.
                body.write('!');
            }
        });
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("xml")).thenReturn(text("note.xml"));
        when(request.getParameter("xslt")).thenReturn(text("note.xsl"));
        new ServletService().doPost(request, response);
        assertPdf(body.toByteArray());

        // Clearing the captured bytes lets the next assertion see only what the failing request
        // wrote or flushed.
        body.reset();
        when(request.getParameter("xslt")).thenReturn("<xsl:stylesheet");
        try {
            new ServletService().doPost(request, response);
            fail("malformed xslt");
        } catch (ServletException e) {
            assertEquals("nothing flushed", 0, body.size());
        }

        // The mock now answers null for xslt, as for a request lacking that parameter, and this
        // too must raise ServletException.
        when(request.getParameter("xslt")).thenReturn(null);
        try {
            new ServletService().doPost(request, response);
            fail("missing xslt");
        } catch (ServletException e) {
            // Expected.
        }
    }

    @Test
    public void conversionsAnswerBase64Pdf() throws Exception {
        SoapService soap = new SoapService();
        assertPdf(Base64.decode(soap.convertXML2PDF(text("note.xml"), text("note.xsl"))));
        assertPdf(Base64.decode(soap.convertFO2PDF(text("hello.fo"))));
        assertPdf(Base64.decode(new ServletService().convertFO2PDF(text("hello.fo"))));
    }

    @Test
    public void servicesLoadWithSettingsLackingTemp() throws Exception {
        File servlet = new File("/usr/local/java/tomcat/fopservlet.properties");
        File ws = new File("/usr/local/java/tomcat/fopws.properties");
        // Skips rather than overwrite real settings at these fixed paths, since the finally block
        // deletes both files.
        Assume.assumeFalse(servlet.exists() || ws.exists());
        servlet.getParentFile().mkdirs();
        try {
            Files.write(servlet.toPath(), "logLevel=INFO\n".getBytes());
            Files.write(ws.toPath(), "logLevel=INFO\n".getBytes());
            String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] classpath = new URL[entries.length];
            for (int i = 0; i < entries.length; i++) {
                classpath[i] = new File(entries[i]).toURI().toURL();
            }
            // A null parent leaves only the bootstrap loader above, so the service classes are
            // loaded and initialized afresh here instead of reusing copies already initialized in
            // the test's loader.
            ClassLoader loader = new URLClassLoader(classpath, null);
            // Passing true runs each class's static initialization now; the test passes if neither
            // throws.
            Class.forName(ServletService.class.getName(), true, loader);
            Class.forName(SoapService.class.getName(), true, loader);
        } finally {
            servlet.delete();
            ws.delete();
        }
    }
}
