package com.sun.kvem.environment;

import java.io.File;
import java.util.Properties;

/**
 * Finds the files that a device's properties name.
 */
public class DevicePropertyManager {

    /**
     * Returns an absolute path as it is, and a relative one taken from the toolkit's folder.
     */
    public static File getResourceFile(Properties properties, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(ToolkitDirs.HOME, path);
    }
}
