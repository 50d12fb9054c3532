package com.sun.kvem.extension;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each event to its listeners in the order they were added.
 */
public class EventMulticaster implements EmulatorListener {

    private List listeners = new ArrayList();

    public synchronized void addEmulatorListener(EmulatorListener listener) {
        listeners.add(listener);
    }

    public synchronized void dispatchEvent(EmulatorEvent evt) {
        for (int i = 0; i < listeners.size(); i++) {
            ((EmulatorListener) listeners.get(i)).dispatchEvent(evt);
        }
    }
}
