package au.edu.renvira.cbbc.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A utility to load a properties file.
 */
public class PropertiesLoader {

    /**
     * Loads the properties from a file.
     * 
     * @param path
     *            The path of the properties file.
     * @return the properties read from the file
     * @throws CBBCException
     *             The file cannot be read.
     */
    public static Properties load(String path) throws CBBCException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            throw new CBBCException(e);
        }
        return props;
    }
}
