package com.sun.kvem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the device's events to the running KVM.
 */
public class DeviceEventManager {

    private static final DeviceEventManager instance = new DeviceEventManager();

    public static DeviceEventManager getInstance() {
        return instance;
    }

    /**
     * Writes the event to the KVM's standard input as one line of numbers separated by spaces;
     * with no KVM running the event is dropped.
     */
    public synchronized void queueEvent(int[] eventData) {
        Process process = KVMBridge.getBridge().process;
        if (process == null) {
            return;
        }
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < eventData.length; i++) {
            line.append(i == 0 ? "" : " ").append(eventData[i]);
        }
        try {
            OutputStream out = process.getOutputStream();
            out.write(line.append('\n').toString().getBytes());
            out.flush();
        } catch (IOException e) {
            // The KVM has ended: the event is dropped.
        }
    }
}
