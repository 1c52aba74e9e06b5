package au.edu.renvira.cbbc.fop;

import au.edu.renvira.cbbc.util.CBBCException;
import au.edu.renvira.cbbc.util.PropertiesLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.iharder.Base64;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.InputSource;

/**
 * The driver class called by the Servlet engine.
 */
public class ServletService extends HttpServlet {

    private static Logger logger = Logger.getLogger(ServletService.class);
    private static final String CONFIG = "/usr/local/java/tomcat/fopservlet.properties";
    public static final String PROP_PWD_BASE = "pwdBase";
    public static final String PROP_LOG_LEVEL = "logLevel";
    public static final String PROP_LOG_FILENAME = "logFile";
    public static final String PROP_TEMP = "temp";
    private static Properties props = null;
    private static final String SEP = System.getProperty("file.separator");
    private static final String POST_PARAM_XML = "xml";
    private static final String POST_PARAM_XSLT = "xslt";
    private long timer;

    /**
     * Static init.
     */
    static {
        logger.debug(" -- STATIC INIT --");
        PropertyConfigurator.configure(CONFIG);
        try {
            props = PropertiesLoader.load(CONFIG);
        } catch (CBBCException t) {
            logger.error(t.getMessage(), t);
        }
        if (props != null) {
            checkPath(props.getProperty(PROP_TEMP));
        }
        logger.debug(" -- STATIC INIT DONE --");
    }

    /**
     * Common shareable init of private fields.
     */
    private void initFields() {
        timer = 0L;
    }

    /**
     * C'tor.
     */
    public ServletService() {
        initFields();
        setLogFile();
    }

    /**
     * Simple servlet timer mechanism.
     */
    public void setTimer() {
        timer = System.currentTimeMillis();
    }

    /**
     * Simple servlet timer mechanism.
     */
    public void setTimer(long timer) {
        this.timer = timer;
    }
    
    /**
     * Simple servlet timer mechanism.
     * 
     * @return milliseconds elapsed since the timer was set
     */
    public long getTimer() {
        return System.currentTimeMillis() - timer;
    }
    
    /**
     * Simple servlet timer mechanism.
     * 
     * @return the elapsed milliseconds as a string
     */
    public String getTimerString() {
        return String.valueOf(getTimer());
    }
    
    /**
     * Responds to an incoming HttpServletRequest by writing the PDF
     * produced from the xml and xslt parameters to the response.
     */
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws CBBCException {
        OutputStream out = null;
        try {
            String xml = request.getParameter(ServletService.POST_PARAM_XML);
            String xslt = request.getParameter(ServletService.POST_PARAM_XSLT);
            if (xml == null || xml.length() == 0) {
                throw new CBBCException("No XML parameter provided");
            }
            if (xslt == null || xslt.length() == 0) {
                throw new CBBCException("No XSLT parameter provided");
            }
            out = response.getOutputStream();
            convertXML2PDF(xml, xslt, out);
        } catch (Throwable t) {
            // Not flushed, so the container can still answer with the error.
            out = null;
            throw new CBBCException(t);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Throwable t) {
                    // Probably doesn't matter.
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        setTimer();
        try {
            doRequest(request, response);
        } catch (CBBCException t) {
            throw new ServletException(t);
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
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
            throw new Exception(t);
        } finally {
            try {
                xmlReader.close();
            } catch (Throwable t) {
                // Probably doesn't matter.
            }
        }
        return Base64.encodeBytes(baos.toByteArray());
    }
   
    /**
     * Converts XML & XSLT to PDF.
     * 
     * @param xml
     *            The source XML.
     * @param xslt
     *            The XSLT converting the XML to FO.
     * @param os
     *            The stream receiving the PDF document.
     */
    public void convertXML2PDF(String xml, String xslt, OutputStream os) throws Exception {
        StringReader xmlReader = null;
        StringReader xsltReader = null;
        try {
            xmlReader = new StringReader(xml);
            xsltReader = new StringReader(xslt);
            FopUtil.convertXML2PDF(xmlReader, xsltReader, os);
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
       
    }

    /**
     * Sets the log location, log level.
     */
    private void setLogFile() {
        if (props != null) {
            String logFile = props.getProperty(PROP_LOG_FILENAME);
            logger.info("Setting logfile [" + logFile + "]");
            String level = props.getProperty(PROP_LOG_LEVEL);
            if (level != null) {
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
        File file = (path == null) ? null : new File(path);
        if (file == null || !file.exists()) {
            logger.error("Cannot find expected path [" + path + "]");
        }
    }
}
