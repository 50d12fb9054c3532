/*
 * Loads resources.properties on the first call and caches it, so every later call returns the same
 * Properties object without reading the file again.
 */
package com.sun.kvem.environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The toolkit's settings, read once from resources.properties beside this class.
 */
public class Resources {

    private static Properties resources;

    /**
     * Synchronized so two first callers can't both create and load the table.
     */
    public static synchronized Properties getResources() {
        if (resources == null) {
            resources = new Properties();
            try {
                InputStream in = Resources.class.getResourceAsStream("resources.properties");
                resources.load(in);
                in.close();
            } catch (IOException e) {
                // The empty or partly loaded table is still kept, so a failed read is not retried.
                System.err.println("Cannot read the toolkit's resources: " + e);
            }
        }
        return resources;
    }
}
