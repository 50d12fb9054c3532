package com.sun.kvem;

/**
 * The device's keyboard: names the KVM-side class that handles its input.
 */
public interface KeyboardHandler {

    String getInputMethodHandlerClassName();
}
