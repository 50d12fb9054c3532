/*
 * Keeps one shared keyboard handler for the program; it stays null until setKeyboardHandler is
 * called, as the tests do before each session.
 */
package com.sun.kvem;

/**
 * Holds the keyboard handler that the program installed.
 */
public class KeyboardManager {

    private static final KeyboardManager instance = new KeyboardManager();

    private KeyboardHandler keyboardHandler;

    public static KeyboardManager getInstance() {
        return instance;
    }

    public KeyboardHandler getKeyboardHandler() {
        return keyboardHandler;
    }

    public void setKeyboardHandler(KeyboardHandler keyboardHandler) {
        this.keyboardHandler = keyboardHandler;
    }
}
