/*
 * Checks the arguments that MIDP.prepareWrapperArgv builds from a session's properties and the
 * trace flags that addTracingFlags appends from the device properties. properties turns
 * alternating keys and values into a Properties; options cuts the wrapper arguments down to the
 * part between the two handler definitions at the front and the locale and encoding at the end.
 */
package com.sun.kvem.midp;

import static org.junit.Assert.assertEquals;

import com.sun.kvem.Device;
import com.sun.kvem.KeyboardManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The KVM's command line that MIDP builds from the session's properties.
 */
public class MIDPTest {

    private MIDP midp = new MIDP();

    @Before
    public void installKeyboardHandler() {
        // The second wrapper argument names the input-method class that the keyboard handler
        // gives, so one is installed before each test.
        KeyboardManager.getInstance().setKeyboardHandler(new MIDPKeyboardHandler());
    }

    private static Properties properties(String[] keysAndValues) {
        Properties properties = new Properties();
        // Reads pairs at i and i + 1, so the array must have an even length.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    private List wrapperArgv(String[] keysAndValues) {
        return Arrays.asList(midp.prepareWrapperArgv(properties(keysAndValues)));
    }

    /**
     * The wrapper arguments between the two handlers and the locale and encoding.
     */
    private List options(String[] keysAndValues) {
        List argv = wrapperArgv(keysAndValues);
        // Drops two entries from each end; with no options set this leaves just the two HTTP
        // flags, which is why the size checks below expect 2.
        return argv.subList(2, argv.size() - 2);
    }

    @Test
    public void proxiesForceNonPersistentConnections() {
        // Hosts and ports are expected trimmed, so " proxy " and "8080 " give proxy:8080; https
        // goes to microedition.http_proxy, a missing port becomes 80 or 443, any proxy forces
        // non-persistent connections and an empty host counts as none.
        assertEquals(Arrays.asList(new String[] { "-Dcom.sun.midp.io.http.proxy=proxy:8080",
                "-Dcom.sun.midp.io.http.use_chunks=true", "-Dcom.sun.midp.io.http.force_non_persistent=true" }),
                options(new String[] { "http.proxyHost", " proxy ", "http.proxyPort", "8080 " }));
        assertEquals(Arrays.asList(new String[] { "-Dmicroedition.http_proxy=secure:443",
                "-Dcom.sun.midp.io.http.use_chunks=true", "-Dcom.sun.midp.io.http.force_non_persistent=true" }),
                options(new String[] { "https.proxyHost", "secure", "https.proxyPort", "443" }));
        assertEquals(Arrays.asList(new String[] { "-Dcom.sun.midp.io.http.proxy=proxy:80",
                "-Dmicroedition.http_proxy=secure:443", "-Dcom.sun.midp.io.http.use_chunks=true",
                "-Dcom.sun.midp.io.http.force_non_persistent=true" }),
                options(new String[] { "http.proxyHost", "proxy", "https.proxyHost", "secure" }));
        assertEquals(Arrays.asList(new String[] { "-Dcom.sun.midp.io.http.use_chunks=true",
                "-Dcom.sun.midp.io.http.force_non_persistent=false" }), options(new String[] { "http.proxyHost", "" }));
    }

    @Test
    public void httpVersions() {
        // HTTP/1.0 turns chunks off, while an unknown version such as HTTP/2 leaves out the
        // use_chunks flag.
        assertEquals(Arrays.asList(new String[] { "-Dcom.sun.midp.io.http.use_chunks=false",
                "-Dcom.sun.midp.io.http.force_non_persistent=true" }), options(new String[] { "http.version", "HTTP/1.0" }));
        assertEquals(Arrays.asList(new String[] { "-Dcom.sun.midp.io.http.force_non_persistent=false" }),
                options(new String[] { "http.version", "HTTP/2" }));
    }

    @Test
    public void heapAndStorage() {
        // heap.size gains a kB suffix and storage.size is in kilobytes: 512 gives 512 * 1024 =
        // 524288 bytes.
        assertEquals(Arrays.asList(new String[] { "-Dcom.sun.midp.io.http.use_chunks=true",
                "-Dcom.sun.midp.io.http.force_non_persistent=false", "-heapsize", "256kB",
                "-Dsystem.storage_root=/tmp/store", "-Dsystem.jam_space=524288" }),
                options(new String[] { "heap.size", "256", "storage.root", "/tmp/store", "storage.size", "512" }));
        // 3000000 * 1024 = 3072000000, past Integer.MAX_VALUE, so this expects the byte count not
        // to wrap.
        assertEquals("-Dsystem.jam_space=3072000000", options(new String[] { "storage.size", "3000000" }).get(2));
        // A size that is not a number adds no jam_space flag.
        assertEquals(2, options(new String[] { "storage.size", "lots" }).size());
    }

    @Test
    public void monitorAndProfilerOnlyWithAnEmptyJammode() {
        String[] flags = new String[] { "kvem.memory.monitor.enable", "true", "kvem.excessivegc", "true",
                "kvem.profiler.enable", "true", "kvem.profiler.outfile", "/tmp/session.prof", "jammode", "" };
        // subList(2, 6) skips the two HTTP flags ahead of the monitor and profiler flags.
        assertEquals(Arrays.asList(new String[] { "-monitormemory", "-excessivegc", "-jprof", "/tmp/session.prof" }),
                options(flags).subList(2, 6));
        // Cutting at 8 leaves jammode unset, and then none of these flags appear.
        assertEquals(2, options(Arrays.copyOf(flags, 8)).size());
        // Without the memory monitor excessivegc adds nothing, and without an outfile the profiler
        // adds nothing.
        assertEquals(2, options(new String[] { "kvem.excessivegc", "true", "kvem.profiler.enable", "true",
                "jammode", "" }).size());
    }

    @Test
    public void sessionLocaleAndEncodingOverrideTheDefaults() {
        List argv = wrapperArgv(new String[0]);
        assertEquals("-Dcom.sun.lcdui.eventHandler=com.sun.kvem.midp.lcdui.EmulEventHandler", argv.get(0));
        assertEquals("-Dcom.sun.lcdui.inputMethodHandler=com.sun.kvem.midp.lcdui.EmulInputMethodHandler", argv.get(1));
        // The platform's default charset as InputStreamReader names it, expected when
        // microedition.encoding is unset.
        String encoding = new InputStreamReader(new ByteArrayInputStream(new byte[1])).getEncoding();
        assertEquals(Arrays.asList(new String[] { "-Dmicroedition.locale=" + Locale.getDefault(),
                "-Dmicroedition.encoding=" + encoding }), argv.subList(4, 6));
        argv = wrapperArgv(new String[] { "microedition.locale", "fi-FI", "microedition.encoding", "ISO8859_1" });
        assertEquals(Arrays.asList(new String[] { "-Dmicroedition.locale=fi-FI", "-Dmicroedition.encoding=ISO8859_1" }),
                argv.subList(4, 6));
    }

    @Test
    public void traceFlagsFollowTheCallersArguments() {
        // The trace flags come from Device's static properties and follow the caller's arguments,
        // gc before all, while a false kvem.trace.class adds none.
        Device.setProperties(properties(new String[] { "kvem.trace.all", "true", "kvem.trace.gc", "true",
                "kvem.trace.class", "false" }));
        assertEquals(Arrays.asList(new String[] { "app.txt", "-tracegarbagecollection", "-traceall" }),
                Arrays.asList(midp.addTracingFlags(new String[] { "app.txt" })));
    }
}
