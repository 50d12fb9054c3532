/*
 * Runs whole MIDP sessions and checks what reaches the captured output, the device window and the
 * recording module. setUp loads the device properties, installs the keyboard handler, clears the
 * recorded events, starts listening for opened device frames and captures System.out, which
 * tearDown restores. Each test writes an application file through session, which calls MIDP.run
 * and then drains the AWT event queue before the asserts. Tests that need a window or dialog drive
 * it from a second thread, polling with showing and waitFor.
 */
package com.sun.kvem.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.kvem.EMDevice;
import com.sun.kvem.KeyboardManager;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Whole sessions through MIDP.run, with the stand-in KVM of lib/devices/Phone.properties and the
 * extension module RecordingModule.
 */
public class MIDPSessionTest {

    /**
     * Receives everything printed to System.out during a session, including the KVM lines that
     * KVMBridge passes through with println.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Saved when JUnit creates the instance, before setUp replaces System.out, so tearDown can put
     * it back.
     */
    private PrintStream stdout = System.out;

    private Properties properties = new Properties();

    /**
     * The last session's application file; the list test reads its path back to rebuild the
     * expected command line.
     */
    private File application;

    /**
     * The device windows that opened during the session.
     */
    private List opened = new Vector();

    /**
     * Records only device frames that open, so a test can count the windows a session opened;
     * other windows' events are ignored.
     */
    private AWTEventListener windowListener = new AWTEventListener() {
        public void eventDispatched(AWTEvent e) {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof MIDP.DeviceFrame) {
                opened.add(e.getSource());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        FileInputStream in = new FileInputStream("lib/devices/Phone.properties");
        properties.load(in);
        in.close();
        KeyboardManager.getInstance().setKeyboardHandler(new MIDPKeyboardHandler());
        // The module's event list is static, so it is cleared to keep one test's events out of the
        // next.
        RecordingModule.events.clear();
        Toolkit.getDefaultToolkit().addAWTEventListener(windowListener, AWTEvent.WINDOW_EVENT_MASK);
        // Autoflush makes each println reach the buffer at once, which the polling in waitFor
        // relies on.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        Toolkit.getDefaultToolkit().removeAWTEventListener(windowListener);
    }

    /**
     * Runs a session with an application of the given lines and returns its exit code.
     */
    private int session(String lines) throws Exception {
        // A fresh file per session; deleteOnExit removes it only when the JVM ends.
        application = File.createTempFile("app", ".txt");
        application.deleteOnExit();
        FileWriter writer = new FileWriter(application);
        writer.write(lines);
        writer.close();
        int rc = new MIDP().run(properties, new String[] { application.getPath() });
        // Waits until the event thread has handled every event queued so far, so window events and
        // dialog disposal are settled before the asserts.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        return rc;
    }

    /**
     * Waits up to ten seconds for the KVM to print the text.
     */
    private boolean waitFor(String text) throws InterruptedException {
        // Polls every 100 ms at most 100 times, then checks once more so text arriving at the last
        // moment still counts.
        for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        return out.toString().contains(text);
    }

    /**
     * Waits up to ten seconds for a showing window of the given class.
     */
    private static Window showing(Class type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                // getWindows also returns hidden and disposed windows, so only showing ones count;
                // null comes back after about ten seconds.
                if (type.isInstance(windows[j]) && windows[j].isShowing()) {
                    return windows[j];
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void listSessionRunsHiddenAndTellsTheModule() throws Exception {
        // With jammode list no device window should open, as opened.isEmpty checks below.
        properties.setProperty("jammode", "list");
        properties.setProperty("kvem.trace.gc", "true");
        assertEquals(3, session("Hello\nexit 3\n"));
        // The expected first output line is KVM, the wrapper arguments, the application path and
        // -tracegarbagecollection from kvem.trace.gc; the application's exit 3 is expected as the
        // session's exit code.
        List argv = new ArrayList(Arrays.asList(new MIDP().prepareWrapperArgv(properties)));
        argv.add(application.getPath());
        argv.add("-tracegarbagecollection");
        assertTrue(out.toString().startsWith("KVM " + String.join(" ", argv) + "\nHello\n"));
        assertTrue(opened.isEmpty());
        assertSame(properties, RecordingModule.properties);
        // The module should see the events 1, 3, 4 and 2 in that order.
        assertEquals(Arrays.asList(new Integer[] { 1, 3, 4, 2 }), RecordingModule.events);
    }

    @Test
    public void missingKVMEndsTheSessionWithOne() throws Exception {
        properties.setProperty("jammode", "list");
        // A path with no executable makes runKVM return 1 when the process can't start; the module
        // then sees only events 1 and 2.
        properties.setProperty("kvm.executable.path", "stubs/missing");
        assertEquals(1, session(""));
        assertEquals(Arrays.asList(new Integer[] { 1, 2 }), RecordingModule.events);
    }

    @Test
    public void profilerWritesToATemporaryFile() throws Exception {
        properties.setProperty("jammode", "");
        properties.setProperty("kvem.profiler.enable", "true");
        assertEquals(0, session("exit 0\n"));
        // RecordingModule holds the session's own properties object, so the outfile the session
        // chose can be read back from it.
        String outfile = RecordingModule.properties.getProperty("kvem.profiler.outfile");
        assertTrue(new File(outfile).getName().matches("profiler.*\\.prof"));
        assertTrue(out.toString().contains(" -jprof " + outfile + " "));
        assertEquals(1, opened.size());
    }

    @Test
    public void alertOpensADialog() throws Exception {
        properties.setProperty("jammode", "list");
        final List titles = new Vector();
        // The alert's modal dialog would block the session until closed, so another thread finds
        // it, records its title and disposes it on the event thread.
        new Thread() {
            public void run() {
                try {
                    final Window dialog = showing(JDialog.class);
                    titles.add(((Dialog) dialog).getTitle());
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            dialog.dispose();
                        }
                    });
                } catch (Exception e) {
                    // The test fails on the missing title.
                }
            }
        }.start();
        // The bridge hands the text after @alert to alertUser; the output should carry an Alert
        // line and exactly one dialog titled KVM should appear.
        assertEquals(0, session("@alert Low battery\nexit 0\n"));
        assertTrue(out.toString().contains("\nAlert: Low battery\n"));
        assertEquals(Arrays.asList(new String[] { "KVM" }), titles);
    }

    @Test
    public void keysReachTheKVMAndClosingTheWindowEndsIt() throws Exception {
        // Waits for the device frame, for focus on the EMDevice and for the ready line, presses
        // and releases A, then closes the frame to end the session.
        new Thread() {
            public void run() {
                Window frame = null;
                try {
                    frame = showing(MIDP.DeviceFrame.class);
                    // Each round may itself wait up to ten seconds in waitFor, though once ready
                    // has been printed it returns at once.
                    for (int i = 0; i < 100 && !(KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .getFocusOwner() instanceof EMDevice && waitFor("ready")); i++) {
                        Thread.sleep(100);
                    }
                    Robot robot = new Robot();
                    robot.keyPress(KeyEvent.VK_A);
                    robot.keyRelease(KeyEvent.VK_A);
                    // VK_A is 65, and EMDevice queues a press as type 1 and a release as type 2
                    // followed by two zeros, so the KVM reads 1 65 0 0 and then 2 65 0 0.
                    waitFor("event 2 65 0 0");
                } catch (Exception e) {
                    // The test fails on the missing events.
                } finally {
                    // Sent in finally so that a failed step still ends the session instead of
                    // leaving it running.
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            }
        }.start();
        assertEquals(0, session("ready\n"));
        // The KVM should print each event line it reads after ready, in the order the keys were
        // queued.
        assertTrue(out.toString().endsWith("\nready\nevent 1 65 0 0\nevent 2 65 0 0\n"));
        // The window-closing timer signals done once more.
        MIDP.done.waitFor();
    }
}
