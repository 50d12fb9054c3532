package com.sun.kvem;

/**
 * The KVM's calls into the emulator.
 */
public interface KVMDeviceInterface {

    void alertUser(String message);

    void initializeWindowSystem();

    void finalizeWindowSystem();
}
