package com.sun.kvem.midp;

/**
 * Manages the emulator's text editing. Text reaches the KVM as key events, so there is no editor
 * of its own to close.
 */
public class TextManager {

    private static final TextManager instance = new TextManager();

    public static TextManager getInstance() {
        return instance;
    }

    /**
     * Closes any open text editor before the window closes.
     */
    public void forceClosing() {
    }
}
