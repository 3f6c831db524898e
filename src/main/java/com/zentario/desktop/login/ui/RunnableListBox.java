/*
 * List box of Runnable items that can run an item as soon as the selection moves onto it. It draws
 * each row padded to the full width. With executeOnSelect off, it behaves like the base action
 * list box.
 */
package com.zentario.desktop.login.ui;

import com.googlecode.lanterna.TerminalTextUtils;
import com.googlecode.lanterna.graphics.ThemeDefinition;
import com.googlecode.lanterna.gui2.AbstractListBox;
import com.googlecode.lanterna.gui2.ActionListBox;
import com.googlecode.lanterna.gui2.Interactable;
import com.googlecode.lanterna.gui2.TextGUIGraphics;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

public class RunnableListBox extends ActionListBox {
    protected boolean executeOnSelect = false;
    public RunnableListBox(boolean executeOnSelect) {
        this.executeOnSelect = executeOnSelect;
    }
    @Override
    public Result handleKeyStroke(KeyStroke keyStroke) {
        Result res = super.handleKeyStroke(keyStroke);
        // With executeOnSelect on, Enter or Space on a selected item moves focus right instead of
        // running it. Any other handled key, such as an arrow that moves the selection, runs the
        // newly selected item at once.
        if (executeOnSelect) {
            Object obj = getSelectedItem();
            if(obj != null && res == Result.HANDLED) {
                if (obj != null && (keyStroke.getKeyType() == KeyType.Enter ||
                        keyStroke.getKeyType() == KeyType.Character && keyStroke.getCharacter() == ' '))
                    return Interactable.Result.MOVE_FOCUS_RIGHT;
                // Every item must be a Runnable for this cast.
                Runnable runnable = (Runnable) obj;
                runnable.run();
            }
        }
        return res;
    }

    @Override
    protected AbstractListBox.ListItemRenderer<Runnable, ActionListBox> createDefaultListItemRenderer() {
        return new AbstractListBox.ListItemRenderer<Runnable, ActionListBox>() {
            @Override
            public void drawItem(TextGUIGraphics graphics, ActionListBox listBox, int index, Runnable item, boolean selected, boolean focused) {
                ThemeDefinition themeDefinition = listBox.getTheme().getDefinition(AbstractListBox.class);
                // A disabled list uses the normal style for all rows. An enabled list uses active
                // for the selected row when the list lacks focus, and selected when it has focus.
                if (listBox.isEnabled()) {
                    if (selected && !focused) {
                        graphics.applyThemeStyle(themeDefinition.getActive());
                    } else if (selected) {
                        graphics.applyThemeStyle(themeDefinition.getSelected());
                    } else {
                        graphics.applyThemeStyle(themeDefinition.getNormal());
                    }
                } else {
                    graphics.applyThemeStyle(themeDefinition.getNormal());
                }
                String itemString = TerminalTextUtils.fitString(getLabel(listBox, index, item), graphics.getSize().getColumns());
                // Pads with spaces to the full column width so the row's style covers the whole
                // line. Width is counted in columns, so a CJK label needs fewer spaces.
                while(TerminalTextUtils.getColumnWidth(itemString) < graphics.getSize().getColumns()){
                    itemString += " ";
                }
                graphics.putString(0, 0, itemString);
            }
        };
    }
}
