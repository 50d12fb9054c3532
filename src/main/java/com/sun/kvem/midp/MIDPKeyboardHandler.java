package com.sun.kvem.midp;

import com.sun.kvem.KeyboardHandler;

/**
 * The keyboard of a MIDP device.
 */
public class MIDPKeyboardHandler implements KeyboardHandler {

    /**
     * The KVM-side class, beside the event handler, that handles the input methods.
     */
    public String getInputMethodHandlerClassName() {
        return "com.sun.kvem.midp.lcdui.EmulInputMethodHandler";
    }
}
