/*
 * Keeps one AlertType for each of the alert numbers 1 to 5, looked up once when the class loads.
 * playAlertSound picks one of them by number, and cleanBridge closes all five; MIDP calls
 * cleanBridge when the KVM finalizes its window system.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;

/**
 * Static helper class that plays the alert sounds and releases them
 * when the bridge is cleaned up.
 */
public class MediaBridge {

    private static final Debug debug = Debug.create(MediaBridge.class);

    private static final AlertType ALERT_INFO = AlertType.getAlert(1);

    private static final AlertType ALERT_WARNING = AlertType.getAlert(2);

    private static final AlertType ALERT_ERROR = AlertType.getAlert(3);

    private static final AlertType ALERT_ALARM = AlertType.getAlert(4);

    private static final AlertType ALERT_CONFIRMATION = AlertType.getAlert(5);

    /**
     * Returns the chosen alert's playAlert result for types 1 to 5; any other number only logs and
     * returns false.
     */
    public static boolean playAlertSound(int alertType) {
        debug.println(2, "Play alert sound type {0}", alertType);

        switch (alertType) {
        case 1:
            return ALERT_INFO.playAlert();
        case 2:
            return ALERT_WARNING.playAlert();
        case 3:
            return ALERT_ERROR.playAlert();
        case 4:
            return ALERT_ALARM.playAlert();
        case 5:
            return ALERT_CONFIRMATION.playAlert();
        default:
            debug.println(2, "No sound for type {0}", alertType);
            return false;
        }
    }
    
    /**
     * Closes each of the five shared alerts, but the fields are kept.
     */
    public static void cleanBridge() {
        debug.trace(2);
        ALERT_INFO.close();
        ALERT_WARNING.close();
        ALERT_ERROR.close();
        ALERT_ALARM.close();
        ALERT_CONFIRMATION.close();
    }
}
