/*
 * Converts FO text, or XML text plus an XSLT stylesheet, into a PDF through FopUtil and returns
 * the PDF Base64 encoded. A static block runs once when the class loads: it configures log4j and
 * loads properties from a fixed path, then checks that the temp directory exists. Failures there
 * are only logged, leaving props null. Each constructor then applies the log level from those
 * shared props. Both conversion methods buffer the whole PDF in memory before encoding it.
 */
package au.edu.renvira.cbbc.fop;

import au.edu.renvira.cbbc.util.CBBCException;
import au.edu.renvira.cbbc.util.PropertiesLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import net.iharder.Base64;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.InputSource;

/**
 * Service converting FO or XML & XSLT to Base64 encoded PDF documents.
 */
public class SoapService {
    
    private static Logger logger = Logger.getLogger(SoapService.class);
    public static final long DEFAULT_PRIORITY = -10L;
    private static final String CONFIG = "/usr/local/java/tomcat/fopws.properties";
    public static final String PROP_PWD_BASE = "pwdBase";
    public static final String PROP_LOG_LEVEL = "logLevel";
    public static final String PROP_LOG_FILENAME = "logFile";
    public static final String PROP_TEMP = "temp";
    /**
     * Shared by every instance and null when loading failed, so the static block and setLogFile
     * both test for null before use.
     */
    private static Properties props = null;
    private static final String SEP = System.getProperty("file.separator");

    /**
     * Static init.
     */
    static {
        logger.debug(" -- STATIC INIT --");
        PropertyConfigurator.configure(CONFIG);
        try {
            // A load failure is logged and swallowed, so class loading still succeeds and props
            // stays null.
            props = PropertiesLoader.load(CONFIG);
        } catch (CBBCException t) {
            logger.error(t.getMessage(), t);
        }
        if (props != null) {
            // Only logs when the temp property is absent or names a missing path; nothing is
            // created.
            checkPath(props.getProperty(PROP_TEMP));
        }
        logger.debug(" -- STATIC INIT DONE --");
    }

    /**
     * C'tor.
     */
    public SoapService() {
        // The level is set on the static logger, so each new instance reapplies the same shared
        // setting.
        setLogFile();
    }

    /**
     * Converts FO to PDF.
     * 
     * @param fo
     *            The FO document.
     * @return the PDF document, Base64 encoded
     */
    public String convertFO2PDF(String fo) throws Exception {
        ByteArrayOutputStream baos = null;
        StringReader xmlReader = null;
        try {
            xmlReader = new StringReader(fo);
            baos = new ByteArrayOutputStream();
            FopUtil.convertFO2PDF(new InputSource(xmlReader), baos);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            // Any failure, including a CBBCException from FopUtil, is logged and rewrapped as a
            // plain Exception, so callers see the original only as the cause.
            throw new Exception(t);
        } finally {
            try {
                // If fo is null the StringReader constructor throws and xmlReader stays null; the
                // NullPointerException from close is swallowed here.
                xmlReader.close();
            } catch (Throwable t) {
                // Probably doesn't matter.
            }
        }
        // Reached only when FopUtil returned normally, since every failure rethrows above, so baos
        // holds the complete PDF.
        return Base64.encodeBytes(baos.toByteArray());
    }
   
    /**
     * Converts XML & XSLT to PDF.
     * 
     * @param xml
     *            The source XML.
     * @param xslt
     *            The XSLT converting the XML to FO.
     * @return the PDF document, Base64 encoded
     */
    public String convertXML2PDF(String xml, String xslt) throws Exception {
        ByteArrayOutputStream baos = null;
        StringReader xmlReader = null;
        StringReader xsltReader = null;
        try {
            xmlReader = new StringReader(xml);
            xsltReader = new StringReader(xslt);
            baos = new ByteArrayOutputStream();
            // FopUtil applies the stylesheet and feeds the resulting FO straight into the PDF
            // renderer, so no FO text is kept.
            FopUtil.convertXML2PDF(xmlReader, xsltReader, baos);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            throw new Exception(t);
        } finally {
            try {
                xmlReader.close();
            } catch (Throwable t) {
                // Probably doesn't matter.
            }
            try {
                xsltReader.close();
            } catch (Throwable t) {
                // Probably doesn't matter.
            }
        }
        return Base64.encodeBytes(baos.toByteArray());
    }

    /**
     * Sets the log location, log level.
     */
    private void setLogFile() {
        if (props != null) {
            // The file name is only written into the log message here; it does not change where
            // log4j writes.
            String logFile = props.getProperty(PROP_LOG_FILENAME);
            logger.info("Setting logfile [" + logFile + "]");
            String level = props.getProperty(PROP_LOG_LEVEL);
            if (level != null) {
                // Matching ignores case; only DEBUG, INFO, WARNING and ERROR are recognised,
                // WARNING maps to WARN, and any other value leaves the level unchanged.
                if (level.equalsIgnoreCase("DEBUG")) {
                    logger.setLevel(Level.DEBUG);
                } else if (level.equalsIgnoreCase("INFO")) {
                    logger.setLevel(Level.INFO);
                } else if (level.equalsIgnoreCase("WARNING")) {
                    logger.setLevel(Level.WARN);
                } else if (level.equalsIgnoreCase("ERROR")) {
                    logger.setLevel(Level.ERROR);
                }
            }
        } else {
            logger.error("No properties file, so no log file");
        }
    }

    /**
     * Checks the existence of the expected file path.
     * 
     * @param path
     *            The path to check.
     */
    private static void checkPath(String path) {
        // A null path is reported the same way as a path that does not exist.
        File file = (path == null) ? null : new File(path);
        if (file == null || !file.exists()) {
            logger.error("Cannot find expected path [" + path + "]");
        }
    }
}
