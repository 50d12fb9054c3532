package com.sun.kvem;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialogs that ask the user.
 */
public class Question {

    /**
     * Shows the message in a modal warning dialog and returns when the user closes it.
     */
    public static void alertUser(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }
}
