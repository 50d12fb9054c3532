package com.sun.kvem.extension;

import java.util.Properties;

/**
 * A module that extends the emulator; it gets the session's properties before the session starts.
 */
public interface ExtensionModule {

    void setProperties(Properties properties);
}
