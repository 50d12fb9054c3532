package com.sun.kvem.util;

import java.awt.Window;

/**
 * Helpers for windows.
 */
public class WindowUtils {

    /**
     * Centres the window on the screen.
     */
    public static void place(Window window) {
        window.setLocationRelativeTo(null);
    }
}
