package com.sun.kvem.midp;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;

/**
 * The sound of one alert type: a short tone of its own pitch, played through a Clip that is opened
 * on first use.
 */
public class AlertType {

    private static final int RATE = 8000;

    private int pitch;

    private Clip clip;

    private AlertType(int pitch) {
        this.pitch = pitch;
    }

    public static AlertType getAlert(int type) {
        return new AlertType(400 + 200 * type);
    }

    /**
     * Plays the tone from the start; returns false where the machine has no audio line.
     */
    public synchronized boolean playAlert() {
        try {
            if (clip == null) {
                byte[] tone = new byte[RATE / 5];
                for (int i = 0; i < tone.length; i++) {
                    tone[i] = (byte) (100 * Math.sin(2 * Math.PI * pitch * i / RATE));
                }
                clip = AudioSystem.getClip();
                clip.open(new AudioFormat(RATE, 8, 1, true, false), tone, 0, tone.length);
            }
        } catch (LineUnavailableException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
        clip.stop();
        clip.setFramePosition(0);
        clip.start();
        return true;
    }

    /**
     * Releases the clip; a later playAlert opens a new one.
     */
    public synchronized void close() {
        if (clip != null) {
            clip.close();
            clip = null;
        }
    }
}
