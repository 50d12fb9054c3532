package com.sun.kvem.extension;

/**
 * Receives the emulator's state events.
 */
public interface EmulatorListener {

    void dispatchEvent(EmulatorEvent evt);
}
