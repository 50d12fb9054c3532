package com.sun.kvem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * The device's view: grey until the KVM opens its window, then white. While active, its key
 * presses and releases are queued to the KVM.
 */
public class EMDevice extends JComponent implements KeyListener {

    private boolean active;

    public EMDevice() {
        setPreferredSize(new Dimension(240, 320));
        setFocusable(true);
        addKeyListener(this);
    }

    public void setActive(boolean active) {
        this.active = active;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        g.setColor(active ? Color.white : Color.gray);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void keyPressed(KeyEvent e) {
        queueKey(1, e);
    }

    public void keyReleased(KeyEvent e) {
        queueKey(2, e);
    }

    public void keyTyped(KeyEvent e) {
    }

    private void queueKey(int type, KeyEvent e) {
        if (active) {
            DeviceEventManager.getInstance().queueEvent(new int[] { type, e.getKeyCode(), 0, 0 });
        }
    }
}
