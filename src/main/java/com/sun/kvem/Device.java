package com.sun.kvem;

import java.util.Properties;

/**
 * The properties of the device that the session runs.
 */
public class Device {

    private static Properties properties = new Properties();

    public static void setProperties(Properties deviceProperties) {
        properties = deviceProperties;
    }

    /**
     * Returns the property as a boolean, or the default where it is not set.
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }
}
