package com.sun.kvem;

import com.sun.kvem.midp.MediaBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the KVM as a process and turns the lines it prints into calls of the emulator: @open,
 * @alert TEXT, @sound N and @close; every other line is printed as it is.
 */
public class KVMBridge {

    private static final KVMBridge bridge = new KVMBridge();

    private KVMDeviceInterface deviceInterface;

    /**
     * The running KVM, or null; DeviceEventManager writes the events to its standard input.
     */
    volatile Process process;

    public static KVMBridge getBridge() {
        return bridge;
    }

    public void setKVMDeviceInterface(KVMDeviceInterface deviceInterface) {
        this.deviceInterface = deviceInterface;
    }

    /**
     * Runs the executable with argv until it ends and returns its exit code, or 1 when it can't be
     * run.
     */
    public int runKVM(String executable, String[] argv) {
        List command = new ArrayList();
        command.add(executable);
        command.addAll(Arrays.asList(argv));
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("@open")) {
                    deviceInterface.initializeWindowSystem();
                } else if (line.startsWith("@alert ")) {
                    deviceInterface.alertUser(line.substring(7));
                } else if (line.startsWith("@sound ")) {
                    MediaBridge.playAlertSound(Integer.parseInt(line.substring(7).trim()));
                } else if (line.equals("@close")) {
                    deviceInterface.finalizeWindowSystem();
                } else {
                    System.out.println(line);
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            System.err.println("Cannot run the KVM: " + e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            return 1;
        } finally {
            process = null;
        }
    }

    /**
     * Ends the KVM if it still runs.
     */
    public void stopKVM() {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }
}
