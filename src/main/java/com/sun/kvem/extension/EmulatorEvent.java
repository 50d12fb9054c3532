package com.sun.kvem.extension;

import java.util.EventObject;

/**
 * A change of the emulator's state; the type is the number that the emulator gives it.
 */
public class EmulatorEvent extends EventObject {

    private int type;

    public EmulatorEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
