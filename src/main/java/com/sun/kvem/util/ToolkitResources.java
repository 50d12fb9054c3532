package com.sun.kvem.util;

import com.sun.kvem.environment.Resources;

/**
 * Reads the toolkit's strings from its settings.
 */
public class ToolkitResources {

    public static String getString(String key) {
        return Resources.getResources().getProperty(key);
    }
}
