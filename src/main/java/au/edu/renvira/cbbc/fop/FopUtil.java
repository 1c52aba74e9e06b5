package au.edu.renvira.cbbc.fop;

import au.edu.renvira.cbbc.util.CBBCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.configuration.ConfigurationReader;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A utility to provide methods to perform FOP processing.
 */
public class FopUtil {

    private static Logger logger = Logger.getLogger(FopUtil.class);
   
    /**
     * Convert FO -> PDF format.
     * All parameters must not be null.
     * 
     * @param inputSource
     *            The source FO input.
     * @param outputStream
     *            The destination output stream to receive the PDF document.
     * @throws CBBCException
     *             All exceptions are wrapped by CBBCException.
     */
    public static void convertFO2PDF(InputSource inputSource, OutputStream outputStream) throws CBBCException {
        try {
            Driver driver = new Driver();
            driver.setLogger(new Log4JLogger(logger));
            driver.setRenderer(Driver.RENDER_PDF);
            driver.setOutputStream(outputStream);
            driver.setInputSource(inputSource);
            XMLReader reader = ConfigurationReader.createParser();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            driver.setXMLReader(reader);
            driver.run();
        } catch (FOPException e) {
            throw new CBBCException(e);
        } catch (IOException e) {
            throw new CBBCException(e);
        } catch (SAXException e) {
            throw new CBBCException(e);
        }
    }

    /**
     * Convert XML & XSLT -> PDF format.
     * All parameters must not be null.
     * 
     * @param xmlReader
     *            The source XML.
     * @param xsltReader
     *            The source XSLT to convert XML -> FO. The XSLT must be FOP compatible.
     * @param outputStream
     *            The destination output stream to receive the PDF document.
     * @throws CBBCException
     *             All exceptions are wrapped by CBBCException.
     */
    public static void convertXML2PDF(Reader xmlReader, Reader xsltReader, OutputStream outputStream)
    throws CBBCException {
        try {
            Driver driver = new Driver();
            driver.setLogger(new Log4JLogger(logger));
            driver.setRenderer(Driver.RENDER_PDF);
            driver.setOutputStream(outputStream);
            Source src = new StreamSource(xmlReader);
            Result res = new SAXResult(driver.getContentHandler());
            TransformerFactory tFactory = TransformerFactory.newInstance();
            tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = tFactory.newTransformer(new StreamSource(xsltReader));
            transformer.transform(src, res);
        } catch (TransformerException e) {
            throw new CBBCException(e);
        }
    }
   
    /**
     * Convert FO -> PDF format and output to a file.
     * The first arg must be the name of an xml/fo file.
     * 
     * @param args
     *            Command line arguments.
     */
    public static void main(String[] args) {
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        try {
            BasicConfigurator.configure();
            File inFile;
            File outFile;           
            File currentDir = new File(".");
            File outDir = new File(currentDir, "out");
            outDir.mkdirs();
            inFile = new File(currentDir, args[0]);
            outFile = new File(outDir, args[0] + ".pdf");
            outputStream = new FileOutputStream(outFile);
            inputStream = new FileInputStream(inFile);           
            convertFO2PDF(new InputSource(inputStream), outputStream);
        } catch (Throwable t) {
            System.out.println(t.getMessage());
            System.out.println(t.toString());
            System.exit(-1);
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                // Doesn't matter.
            }
        }
    }
}
