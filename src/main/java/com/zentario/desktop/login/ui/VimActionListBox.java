/*
 * Adds vi-style keys to a Lanterna ActionListBox: 'j' moves the selection down and 'k' moves it
 * up, after the normal key handling has run.
 */
package com.zentario.desktop.login.ui;

import com.googlecode.lanterna.gui2.ActionListBox;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

public class VimActionListBox extends ActionListBox {
    @Override
    public Result handleKeyStroke(KeyStroke keyStroke) {
        // The parent handles every key first, and its result is returned unless 'j' or 'k'
        // actually moves the selection; at the first or last item the key keeps whatever the
        // parent returned.
        Result res = super.handleKeyStroke(keyStroke);

        if(keyStroke.getKeyType() == KeyType.Character){
            switch (keyStroke.getCharacter()){
                case 'j' :
                    if (isEnabled()) {
                        if(getSelectedIndex() < getItemCount()-1) {
                            setSelectedIndex(getSelectedIndex() + 1);

                            res = Result.HANDLED;
                        }
                    }
                    break;
                case 'k' :
                    if (isEnabled()) {
                        if(getSelectedIndex() > 0) {
                            setSelectedIndex(getSelectedIndex() - 1);

                            res = Result.HANDLED;
                        }
                    }
                    break;
            }
        }

        return res;
    }
}
