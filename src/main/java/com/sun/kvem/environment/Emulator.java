package com.sun.kvem.environment;

import java.util.Properties;

/**
 * An emulator that runs one session with the given properties and arguments.
 */
public interface Emulator {

    /**
     * Runs the session to its end and returns its exit code.
     */
    int run(Properties properties, String[] argv);
}
