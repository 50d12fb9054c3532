package com.sun.kvem.midp;

import com.sun.kvem.extension.EmulatorEvent;
import com.sun.kvem.extension.EmulatorListener;
import com.sun.kvem.extension.ExtensionModule;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * An extension module of the tests: records the properties and the state events of the session.
 */
public class RecordingModule implements ExtensionModule, EmulatorListener {

    static Properties properties;

    static List events = new Vector();

    public void setProperties(Properties sessionProperties) {
        properties = sessionProperties;
    }

    public void dispatchEvent(EmulatorEvent evt) {
        events.add(Integer.valueOf(evt.getType()));
    }
}
