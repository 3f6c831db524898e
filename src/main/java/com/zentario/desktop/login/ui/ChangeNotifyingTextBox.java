/*
 * Text box that reports each keystroke-driven change of its text to one listener, clears itself on
 * Escape and moves focus down on Enter.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.util.StringUtils2;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

public class ChangeNotifyingTextBox extends TextBox {
    // Qualified: TextBox's own nested TextChangeListener would otherwise shadow the import.
    private com.zentario.desktop.twofactor.callback.TextChangeListener changeListener;

    public ChangeNotifyingTextBox(TerminalSize preferredSize, com.zentario.desktop.twofactor.callback.TextChangeListener changeListener) {
        super(preferredSize);
        this.changeListener = changeListener;
    }

    @Override
    public synchronized Result handleKeyStroke(KeyStroke keyStroke) {
        // The text is captured before the base class edits it, so a change can be detected
        // afterwards. For example, typing 'a' into "" calls onChange("a"), while an arrow key
        // leaves the text equal and notifies nothing.
        String prevText = getText();
        Result tmp = super.handleKeyStroke(keyStroke);
        if (keyStroke.getKeyType() == KeyType.Escape) {
            setText("");
            tmp = Result.HANDLED;
        } else if (keyStroke.getKeyType() == KeyType.Enter) {
            // Enter never stays inside the box, whatever the base class returned.
            tmp = Result.MOVE_FOCUS_DOWN;
        }
        // Only handled keys are checked, so Escape on an already empty box notifies nothing.
        if (tmp == Result.HANDLED) {
            String afterText = getText();
            if (!StringUtils2.equals(prevText, afterText)) {
                changeListener.onChange(afterText);
            }
        }
        return tmp;
    }
}
