/*
 * Runs the KVM as the emulator for one MIDP session and hosts the device window it draws into. run
 * attaches the extension modules, installs KVMInterface as the bridge's device interface and
 * builds a DeviceFrame, which also creates the shared static EMDevice view. It then starts a
 * thread that assembles the KVM argument list and calls runKVM, while the calling thread shows the
 * window and blocks on the semaphore done. That thread, or the close-window timeout, releases it.
 * Program state moves one level at a time between the STATE_ constants, and each step is
 * dispatched as an EmulatorEvent to the extensions.
 */
package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.EMDevice;
import com.sun.kvem.KVMBridge;
import com.sun.kvem.KVMDeviceInterface;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.Question;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.Emulator;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.DefaultExtensionManager;
import com.sun.kvem.extension.EmulatorEvent;
import com.sun.kvem.extension.EventMulticaster;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ModuleFinder;
import com.sun.kvem.util.StringArrayUtils;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class MIDP implements Emulator {

    /**
     * Starts at zero, so run's waitFor blocks until the KVM thread or the close timeout calls
     * signal.
     */
    static Semaphore done = new Semaphore(0);

    /**
     * Written by the KVM thread before it signals done, and read by run only after waitFor
     * returns, which gives run the KVM's exit code.
     */
    static int rc = 0;

    static Debug debug = Debug.create(MIDP.class);

    private String programName;

    /**
     * Static so that DeviceFrame's close handler and KVMInterface's callbacks can reach the window
     * that run creates.
     */
    private static JFrame frame;

    /**
     * Milliseconds the close handler gives the KVM to exit before it releases run itself.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Assigned by the DeviceFrame constructor; run focuses it and initializeWindowSystem activates
     * it.
     */
    private static EMDevice deviceView;

    /**
     * Linked in createExtensions to the extension manager's multicaster, so every state event
     * reaches the extension modules.
     */
    private EventMulticaster multicaster = new EventMulticaster();

    /**
     * The levels are numbered consecutively from 0, which setProgramState relies on when it steps
     * one level at a time.
     */
    private final static int STATE_INIT = 0;

    private final static int STATE_IN_SESSION = 1;

    private final static int STATE_IN_EXECUTION = 2;

    private final static int STATE_IN_MIDLET = 3;

    private int programState = STATE_INIT;

    public MIDP() {
        this("midp");
    }

    public MIDP(String name) {
        this.programName = name;
    }

    /**
     * When profiling is on, this makes a temporary file that is deleted on JVM exit and stores its
     * path in kvem.profiler.outfile, which prepareWrapperArgv later turns into -jprof. It must run
     * before run's first setProgramState so that the IN_SESSION event already has a listener.
     */
    private void createExtensions(Properties properties) {
        if (Boolean.valueOf(properties.getProperty("kvem.profiler.enable")).booleanValue()) {
            try {
                File tempFile = File.createTempFile(ToolkitResources.getString("PROFILER_EXT.TEMP_FILE_PREFIX"),
                        "." + ToolkitResources.getString("PROFILER_EXT.SESSION_FILE_EXT"));
                tempFile.deleteOnExit();
                properties.setProperty("kvem.profiler.outfile", tempFile.getAbsolutePath());
            } catch (IOException e) {
                // Only a message is printed: kvem.profiler.outfile stays unset, so
                // prepareWrapperArgv adds no -jprof option.
                System.err.println("Profiler error: Temporary file could not be created");
            }
        }

        ModuleFinder moduleFinder = new ModuleFinder(getClass().getClassLoader());
        DefaultExtensionManager defaultExtensionManager = new DefaultExtensionManager();
        // Attached before the modules are created, so events dispatched by this object reach the
        // manager they register with.
        multicaster.addEmulatorListener(defaultExtensionManager.getEventMulticaster());
        ExtensionModule[] modules = moduleFinder.createModules(defaultExtensionManager);
        for (int i = 0; i < modules.length; i++) {
            modules[i].setProperties(properties);
        }
    }

    /**
     * Starts a session: the first argument names the device properties file, whose properties take
     * the JVM's system properties as defaults; the other arguments are handed on to the KVM.
     */
    public static void main(String[] args) throws IOException {
        Properties properties = new Properties(System.getProperties());
        FileInputStream in = new FileInputStream(args[0]);
        properties.load(in);
        in.close();
        // Must be installed before run, because prepareWrapperArgv casts the current keyboard
        // handler to MIDPKeyboardHandler.
        KeyboardManager.getInstance().setKeyboardHandler(new MIDPKeyboardHandler());
        // The process exits with the KVM's return code; with only the properties file given, the
        // KVM gets no extra arguments.
        System.exit(new MIDP().run(properties, Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * Blocks until the KVM ends or the window-close timeout fires, then tears down the window and
     * returns the KVM's exit code.
     */
    public int run(Properties properties, String[] argv) {
        Runtime.getRuntime().gc();
        debug.println(2, "{0} KBytes free memory", (int) (Runtime.getRuntime().freeMemory() / 1024));
        debug.println(1, "Running the emulator");
        debug.println(3, "Properties = {0}", properties);

        createExtensions(properties);

        setProgramState(STATE_IN_SESSION);

        // Set before the KVM starts, because the bridge calls these methods back while the KVM
        // runs.
        KVMBridge.getBridge().setKVMDeviceInterface(new KVMInterface());

        Device.setProperties(properties);

        // The DeviceFrame constructor also assigns deviceView, which is focused below.
        frame = new DeviceFrame(properties.getProperty("kvem.device.name"));

        File programPath = DevicePropertyManager.getResourceFile(properties, properties
                .getProperty("kvm.executable.path"));
        final String executable = programPath.toString();

        // The KVM runs on its own thread, so this thread can show the window and then wait; runKVM
        // returns only once the KVM exits.
        new Thread() {
            public void run() {
                final String[] tracingArgv = addTracingFlags(argv);
                String[] wrapperArgv = prepareWrapperArgv(properties);
                // The order is wrapper options first, then the caller's arguments, then the trace
                // flags that addTracingFlags appends to them.
                final String[] totalArgv = StringArrayUtils.concatenate(wrapperArgv, tracingArgv);
                debug.println(1, "Running the KVM, argv = {0}", totalArgv);
                MIDP.rc = KVMBridge.getBridge().runKVM(executable, totalArgv);
                debug.println(1, "KVM returned {0}", MIDP.rc);
                done.signal();
            }
        }.start();

        debug.println(1, "Waiting for the application to end");

        // The JAM modes list, install, storageNames and remove run without showing the window; any
        // other value, including a missing one, shows it.
        String jammode = properties.getProperty("jammode", "");
        debug.println(4, "JAM mode = {0}", jammode);
        if (!jammode.equals("list") && !jammode.equals("install") && !jammode.equals("storageNames")
                && !jammode.equals("remove")) {
            frame.setVisible(true);
            deviceView.requestFocus();
        }

        done.waitFor();

        debug.println(1, "Closing down");
        // Also covers the timeout path, where run stops waiting although the KVM may still be
        // running.
        KVMBridge.getBridge().stopKVM();
        frame.setVisible(false);
        // Stepping down from the current level to INIT sends one leaving event for each level
        // passed.
        setProgramState(STATE_INIT);

        frame.dispose();
        Runtime.getRuntime().gc();

        return rc;
    }

    /**
     * Appends one KVM flag for each mapping row whose property Device reports true, in table order
     * after argv. The properties come from Device, set in run, not from a parameter. For example,
     * with argv {"a"} and only kvem.trace.gc and kvem.trace.all true, the result is {"a",
     * "-tracegarbagecollection", "-traceall"}.
     */
    final String[] addTracingFlags(String[] argv) {
        String[][] mapping = { { "kvem.trace.allocation", "-tracememoryallocation" },
                { "kvem.trace.gc", "-tracegarbagecollection" },
                { "kvem.trace.gc.verbose", "-tracegarbagecollectionverbose" },
                { "kvem.trace.class", "-traceclassloading" },
                { "kvem.trace.class.verbose", "-traceclassloadingverbose" },
                { "kvem.trace.verifier", "-traceverifier" }, { "kvem.trace.stackmaps", "-tracestackmaps" },
                { "kvem.trace.bytecodes", "-tracebytecodes" }, { "kvem.trace.calls", "-tracemethodcalls" },
                { "kvem.trace.calls.verbose", "-tracemethodcallsverbose" },
                { "kvem.trace.frames", "-traceframes" }, { "kvem.trace.stackchunks", "-tracestackchunks" },
                { "kvem.trace.exceptions", "-traceexceptions" }, { "kvem.trace.events", "-traceevents" },
                { "kvem.trace.threading", "-tracethreading" }, { "kvem.trace.monitors", "-tracemonitors" },
                { "kvem.trace.networking", "-tracenetworking" }, { "kvem.trace.all", "-traceall" } };

        List args = new ArrayList(Arrays.asList(argv));
        for (int i = 0; i < mapping.length; ++i) {
            if (Device.getBooleanProperty(mapping[i][0], false)) {
                args.add(mapping[i][1]);
            }
        }
        return (String[]) args.toArray(new String[args.size()]);
    }

    /**
     * Builds the KVM's leading options from the session properties: event and input handlers,
     * proxies, HTTP behaviour, heap, memory and profiler flags, storage, locale and encoding.
     */
    final String[] prepareWrapperArgv(Properties properties) {
        MIDPKeyboardHandler keyboardHandler = (MIDPKeyboardHandler) KeyboardManager.getInstance().getKeyboardHandler();
        String[] argv = new String[] { "-Dcom.sun.lcdui.eventHandler=com.sun.kvem.midp.lcdui.EmulEventHandler",
                "-Dcom.sun.lcdui.inputMethodHandler=" + keyboardHandler.getInputMethodHandlerClassName() };

        List v = new LinkedList(Arrays.asList(argv));

        // Values in properties take precedence over JVM system properties. The result is passed as
        // "host:port"; a port that is set nowhere is 80, or 443 for HTTPS, as in the JVM.
        String proxyHost = properties.getProperty("http.proxyHost", System.getProperty("http.proxyHost"));
        String proxyPort = properties.getProperty("http.proxyPort", System.getProperty("http.proxyPort", "80"));
        if (proxyHost != null && !proxyHost.equals("")) {
            v.add("-Dcom.sun.midp.io.http.proxy=" + proxyHost.trim() + ":" + proxyPort.trim());
        }

        String httpsProxyHost = properties.getProperty("https.proxyHost", System.getProperty("https.proxyHost"));
        String httpsProxyPort = properties.getProperty("https.proxyPort", System.getProperty("https.proxyPort", "443"));

        if (httpsProxyHost != null && !httpsProxyHost.equals("")) {
            v.add("-Dmicroedition.http_proxy=" + httpsProxyHost.trim() + ":" + httpsProxyPort.trim());
        }

        String httpversion = properties.getProperty("http.version", "HTTP/1.1");
        httpversion = httpversion.trim();

        // HTTP/1.0 turns chunking off and HTTP/1.1 turns it on; other values only print a warning.
        // An empty version skips this whole block, so the persistence flag is omitted too.
        if (httpversion != null && !httpversion.equals("")) {
            if (httpversion.equals("HTTP/1.0")) {
                v.add("-Dcom.sun.midp.io.http.use_chunks=false");
            } else if (httpversion.equals("HTTP/1.1")) {
                v.add("-Dcom.sun.midp.io.http.use_chunks=true");
            } else {
                System.out.println("Unsupported HTTP version - " + httpversion + ". Using default.");
            }

            //If a proxy is used, or if the HTTP version is explicitly 
            //set to 1.0, we force non-persistent connections (1 request 
            //per connection). 
            if ((proxyHost != null && !proxyHost.equals("")) || (httpsProxyHost != null && !httpsProxyHost.equals(""))
                    || httpversion.equals("HTTP/1.0")) {
                v.add("-Dcom.sun.midp.io.http.force_non_persistent=true");
            } else {
                v.add("-Dcom.sun.midp.io.http.force_non_persistent=false");
            }
        }

        String heapSize = properties.getProperty("heap.size");
        if (heapSize != null && !heapSize.equals("")) {
            // The value gets a kB suffix as a separate argument: heap.size 1024 adds "-heapsize"
            // and then "1024kB".
            v.add("-heapsize");
            v.add(heapSize + "kB");
        }

        // These flags are added only when jammode is present and empty; a missing jammode is null
        // and skips them as well.
        if ("".equals(properties.getProperty("jammode"))) {
            if (Boolean.valueOf(properties.getProperty("kvem.memory.monitor.enable")).booleanValue()) {
                v.add("-monitormemory");
                // -excessivegc is only added alongside -monitormemory.
                if (Boolean.valueOf(properties.getProperty("kvem.excessivegc")).booleanValue()) {
                    v.add("-excessivegc");
                }
            }

            if (Boolean.valueOf(properties.getProperty("kvem.profiler.enable")).booleanValue()) {
                String outFilename = properties.getProperty("kvem.profiler.outfile");
                if (outFilename != null && !outFilename.equals("")) {
                    v.add("-jprof");
                    v.add(outFilename);
                }
            }
        }

        String storageRoot = properties.getProperty("storage.root");
        if (storageRoot != null && !storageRoot.equals("")) {
            v.add("-Dsystem.storage_root=" + storageRoot);
        }

        // Given in kilobytes and passed in bytes. For example, 512 becomes 524288. A non-numeric
        // value adds nothing.
        String jamSize = properties.getProperty("storage.size");
        if (jamSize != null && !jamSize.equals("")) {
            try {
                int jamSizeInt = Integer.parseInt(jamSize);
                // need to pass size in bytes
                long jamSizeInBytes = jamSizeInt * 1024L;
                v.add("-Dsystem.jam_space=" + jamSizeInBytes);
            } catch (NumberFormatException nfe) {
                // Ignore.
            }
        }

        Locale locale = Locale.getDefault();
        debug.println(3, "Default locale is {0}", locale);

        String defaultLocaleString = Resources.getResources().getProperty("microedition.locale", locale.toString());
        debug.println(3, "KTools locale is {0}", defaultLocaleString);

        // Precedence is the session property, then the toolkit resources, then the JVM default
        // locale's toString form, such as en_US.
        String microLocale = properties.getProperty("microedition.locale", defaultLocaleString);
        v.add("-Dmicroedition.locale=" + microLocale);

        // Get the java.io default encoding
        byte[] auxArray = new byte[1];
        // The reader is never read; it only reports the platform's default charset name.
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(auxArray));

        String encoding = reader.getEncoding(); // It is not the canonical name
        debug.println(3, "Default encoding is {0}", encoding);

        String defaultEncoding = Resources.getResources().getProperty("microedition.encoding", encoding);
        debug.println(3, "KTools encoding is {0}", defaultEncoding);

        // Same precedence as the locale: session property, then toolkit resources, then the JVM
        // default.
        String microEncoding = properties.getProperty("microedition.encoding", defaultEncoding);
        if (microEncoding != null) {
            v.add("-Dmicroedition.encoding=" + microEncoding);
        }

        // The list always holds the two handler entries plus the locale one, so toArray allocates
        // a new array rather than filling argv.
        return (String[]) v.toArray(argv);
    }

    /**
     * Moves exactly one level per event; larger jumps recurse through each level between. Going
     * from INIT to IN_EXECUTION first sends 1 (to IN_SESSION), then 3. Going down sends 6, 4 and 2
     * for reaching IN_EXECUTION, IN_SESSION and INIT. An equal target sends nothing.
     */
    private void setProgramState(int targetState) {
        if (targetState > programState) {
            if ((targetState - programState) > 1) {
                setProgramState(programState + 1);
                setProgramState(targetState);
                return;
            }

            switch (targetState) {
            case STATE_IN_SESSION:
                sendStateEvent(1);
                break;
            case STATE_IN_EXECUTION:
                sendStateEvent(3);
                break;
            case STATE_IN_MIDLET:
                sendStateEvent(5);
                break;
            }
        } else if (programState > targetState) {
            if ((programState - targetState) > 1) {
                setProgramState(programState - 1);
                setProgramState(targetState);
                return;
            }

            switch (targetState) {
            case STATE_INIT:
                sendStateEvent(2);
                break;
            case STATE_IN_SESSION:
                sendStateEvent(4);
                break;
            case STATE_IN_EXECUTION:
                sendStateEvent(6);
                break;
            }
        }
        // The recursive branches return early because the inner calls have already stored each
        // level they reached.
        programState = targetState;
    }

    private void sendStateEvent(int type) {
        EmulatorEvent evt = new EmulatorEvent(this, type);
        multicaster.dispatchEvent(evt);
    }

    /**
     * A counting semaphore: waitFor consumes one unit and blocks while the count is zero, and
     * signal adds one and wakes the waiters.
     */
    static class Semaphore {
        int state;

        Semaphore(int state) {
            this.state = state;
        }

        synchronized void waitFor() {
            // The count is rechecked after every wake, since notifyAll wakes every waiter and
            // interrupts are swallowed rather than ending the wait.
            while (state == 0) {
                try {
                    wait();
                } catch (InterruptedException _e) { }
            }
            state--;
        }

        synchronized void signal() {
            state++;
            notifyAll();
        }
    }

    /**
     * Callbacks the KVM bridge invokes on the emulator; they use the outer instance for state
     * changes and the static frame and deviceView.
     */
    class KVMInterface implements KVMDeviceInterface {

        public void alertUser(String msg) {
            System.out.println("Alert: " + msg);
            Question.alertUser(frame, msg, "KVM");
        }

        public void initializeWindowSystem() {
            debug.println(1, "Open window");
            deviceView.setActive(true);
            // Coming from IN_SESSION, this sends event 3.
            setProgramState(STATE_IN_EXECUTION);
        }

        /**
         * Releases the alert sounds after hiding and disposing the frame; run hides and disposes
         * the same frame again after the KVM returns.
         */
        public void finalizeWindowSystem() {
            debug.println(1, "Close window");
            frame.setVisible(false);
            frame.dispose();
            cleanBridges();
        }

        private void cleanBridges() {
            debug.println(1, "Cleaning up bridge classes");
            MediaBridge.cleanBridge();
        }
    }

    /**
     * The window holding the device view. Closing it asks the running program to stop and starts a
     * timeout that releases run.
     */
    static class DeviceFrame extends JFrame {

        DeviceFrame(String name) {
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    debug.println(1, "Window closing");
                    // Queues the event array {-1, 0, 0, 0} with the device event manager after
                    // forcing TextManager to close.
                    TextManager.getInstance().forceClosing();
                    int[] eventData = new int[] { -1, 0, 0, 0 };
                    DeviceEventManager.getInstance().queueEvent(eventData);

                    // If the KVM hasn't finished within TIMEOUT (3000 ms), this thread signals
                    // done itself, and run then calls stopKVM.
                    Thread timeout = new Thread() {
                        public void run() {
                            try {
                                sleep(TIMEOUT);
                                debug.println(1, "Forcing the KVM to shut down");
                                done.signal();
                            } catch (InterruptedException _e) { }
                        }
                    };
                    timeout.start();
                }
            });

            setTitle(name);
            String imagedir = ToolkitDirs.LIB + "images" + File.separator;
            ImageIcon icon = new ImageIcon(imagedir + "phone.gif");
            if (icon != null) {
                setIconImage(icon.getImage());
            }

            // Each new frame replaces the static deviceView that run and KVMInterface use.
            deviceView = new EMDevice();
            // The same listener is added to the inner panel in addDeviceToFrame, so key events
            // reach the device from both components.
            addKeyListener(deviceView);
            addDeviceToFrame(this, deviceView);

            pack();

            WindowUtils.place(this);
        }

        /**
         * Sizes the panel to the device's preferred size, read once, and uses a null layout with
         * the device fixed at the origin. Because the frame is made non-resizable, pack fits the
         * window to the device.
         */
        static void addDeviceToFrame(JFrame frame, final EMDevice device) {
            final Dimension ps = device.getPreferredSize();
            final JPanel panel = new JPanel() {
                public Dimension getPreferredSize() {
                    return ps;
                }
            };

            panel.setLayout(null);
            panel.addKeyListener(device);

            frame.getContentPane().setLayout(new BorderLayout());

            panel.add(device);

            device.setSize(ps);
            device.setLocation(0, 0);

            frame.getContentPane().add(panel, BorderLayout.CENTER);
            frame.setResizable(false);
        }

        /**
         * Detected by os.name containing "Linux"; a missing property counts as not Linux.
         */
        private final static boolean IS_LINUX = (System.getProperty("os.name", "").indexOf("Linux") != -1);

        /**
         * On Linux, a non-resizable frame is packed while it is briefly made resizable. The
         * constructor's pack takes this path, because addDeviceToFrame has already made the frame
         * non-resizable.
         */
        public void pack() {
            if (IS_LINUX && !isResizable()) {
                packFix();
            } else {
                super.pack();
            }
        }

        private void packFix() {
            setResizable(true);
            super.pack();
            setResizable(false);
        }
    }
}
