package com.sun.kvem.extension;

/**
 * Holds the multicaster that hands the session's events to the extension modules.
 */
public class DefaultExtensionManager {

    private EventMulticaster eventMulticaster = new EventMulticaster();

    public EventMulticaster getEventMulticaster() {
        return eventMulticaster;
    }
}
