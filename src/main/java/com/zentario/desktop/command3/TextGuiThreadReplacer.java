package com.zentario.desktop.command3;

import com.googlecode.lanterna.gui2.AbstractTextGUI;
import com.googlecode.lanterna.gui2.SeparateTextGUIThread;
import com.googlecode.lanterna.gui2.TextGUIThreadFactory;

import java.lang.reflect.Field;

/**
 * Replaces the text GUI thread of an {@link AbstractTextGUI} with a
 * {@link SeparateTextGUIThread} via reflection.
 */

public class TextGuiThreadReplacer {
    public static void replaceTextGuiThread(AbstractTextGUI abstractTextGUI) {
        try {
            // Get reference to guiThread parent field
            Field field = AbstractTextGUI.class.getDeclaredField("textGUIThread");

            field.setAccessible(true);

            // Factory for a new SeparateTextGUIThread
            TextGUIThreadFactory separateTextGUIThreadfactory = new SeparateTextGUIThread.Factory();

            // Set the new thread on the given GUI
            field.set(abstractTextGUI, separateTextGUIThreadfactory.createTextGUIThread(abstractTextGUI));

        } catch (Exception exception) {
            // Exception thrown, skipping
        }
    }
}
