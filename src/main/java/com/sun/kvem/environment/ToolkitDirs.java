package com.sun.kvem.environment;

import java.io.File;

/**
 * The toolkit's folders.
 */
public class ToolkitDirs {

    /**
     * The toolkit's folder: the system property kvem.home, by default the current folder.
     */
    public static final String HOME = System.getProperty("kvem.home", ".");

    /**
     * HOME's lib folder, ending with a separator.
     */
    public static final String LIB = HOME + File.separator + "lib" + File.separator;
}
