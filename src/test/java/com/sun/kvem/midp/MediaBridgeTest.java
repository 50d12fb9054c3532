/*
 * Checks that alert types 1 to 5 play and 6 does not, and that a sound still plays after
 * cleanBridge.
 */
package com.sun.kvem.midp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The alert sounds, played through the sound device of stubs/asound.conf.
 */
public class MediaBridgeTest {

    @Test
    public void playsTheFiveAlertTypesAndAgainAfterCleaning() {
        for (int type = 1; type <= 5; type++) {
            assertTrue(MediaBridge.playAlertSound(type));
        }
        assertFalse(MediaBridge.playAlertSound(6));
        MediaBridge.cleanBridge();
        assertTrue(MediaBridge.playAlertSound(3));
    }
}
