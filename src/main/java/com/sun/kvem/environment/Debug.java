package com.sun.kvem.environment;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Debugging output of one class, printed to System.err when its level is at most the debug level
 * that the system property kvem.debug gives (default 0: silent).
 */
public class Debug {

    private static final int LEVEL = Integer.getInteger("kvem.debug", 0).intValue();

    private String name;

    private Debug(String name) {
        this.name = name;
    }

    /**
     * Returns the output of the given class, whose lines start with its short name.
     */
    public static Debug create(Class c) {
        return new Debug(c.getSimpleName());
    }

    public void println(int level, String message) {
        if (level <= LEVEL) {
            System.err.println(name + ": " + message);
        }
    }

    /**
     * The pattern is a MessageFormat with one argument; an array prints as its elements.
     */
    public void println(int level, String pattern, Object arg) {
        if (level <= LEVEL) {
            if (arg instanceof Object[]) {
                arg = Arrays.toString((Object[]) arg);
            }
            println(level, MessageFormat.format(pattern, new Object[] { arg }));
        }
    }

    /**
     * Prints the name of the method that called it.
     */
    public void trace(int level) {
        println(level, new Throwable().getStackTrace()[1].getMethodName());
    }
}
