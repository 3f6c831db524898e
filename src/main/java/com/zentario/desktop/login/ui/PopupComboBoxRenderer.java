/*
 * Draws a one-row combo box as a horizontally scrolling text field, followed by a separator and a
 * drop-down arrow in the last two columns. scrollOffset is shared renderer state: drawComponent
 * moves it to keep the cursor visible, and getCursorLocation subtracts it so the terminal cursor
 * lands on the same column. Widths are measured in terminal columns, so a CJK character counts as
 * two.
 */
package com.zentario.desktop.login.ui;

import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TerminalTextUtils;
import com.googlecode.lanterna.graphics.ThemeDefinition;
import com.googlecode.lanterna.gui2.MyComboBox;
import com.googlecode.lanterna.gui2.TextGUIGraphics;

public class PopupComboBoxRenderer<V> extends MyComboBox.ComboBoxRenderer<V> {
    //Horizontal scrolling offset, when the main editor's content is bigger than the area available
    private int scrollOffset = 0;

    @Override
    public TerminalPosition getCursorLocation(MyComboBox<V> comboBox) {
        //The drop-down button has the focus
        if (comboBox.isDropDownFocused()) {
            //Put the cursor on the last column
            if (comboBox.getThemeDefinition().isCursorVisible()) {
                return new TerminalPosition(comboBox.getSize().getColumns() - 1, 0);
            } else {
                // Returning null hides the cursor when the theme does not show one.
                return null;
            }
        }

        int cursorPosition = comboBox.getTextInputPosition();
        // Converts the character index to a column width. For example, text "中a" with input
        // position 1 gives column 2.
        cursorPosition = TerminalTextUtils.getColumnWidth(comboBox.getText().substring(0, cursorPosition));
        //Adjust the cursor's horizontal position with the scrolling offset
        return new TerminalPosition(cursorPosition - scrollOffset, 0);
    }

    @Override
    public TerminalSize getPreferredSize(MyComboBox<V> comboBox) {
        // Without items, the width is the text width plus 2. With items, each item's width plus 3
        // raises a minimum of 2. For example, items "ab" and "中文" give 5 and 7, so the size is 7
        // columns by 1 row.
        TerminalSize size = TerminalSize.ONE.withColumns((comboBox.getItemCount() == 0 ? TerminalTextUtils.getColumnWidth(comboBox.getText()) : 0) + 2);
        // Holds the combo box's monitor while reading the item count and the items.
        synchronized(comboBox) {
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                V item = comboBox.getItem(i);
                size = size.max(new TerminalSize(TerminalTextUtils.getColumnWidth(item.toString()) + 2 + 1, 1));
            }
        }
        return size;
    }

    @Override
    public void drawComponent(TextGUIGraphics graphics, MyComboBox<V> comboBox) {
        ThemeDefinition themeDefinition = comboBox.getThemeDefinition();
        //Apply theme properties
        if (comboBox.isFocused()) {
            graphics.applyThemeStyle(themeDefinition.getActive());
        } else {
            graphics.applyThemeStyle(themeDefinition.getPreLight());
        }

        //Populate the background
        graphics.fill(' ');

        //Draw the visible part of the text
        int drawableArea = graphics.getSize().getColumns() - 2;
        //Move the scrolling offset if it no longer fits within the component

        int cursorPosition = comboBox.getTextInputPosition();
        cursorPosition = TerminalTextUtils.getColumnWidth(comboBox.getText().substring(0, cursorPosition));
        // Keeps the cursor column inside the range scrollOffset to scrollOffset + drawableArea -
        // 1. For example, with 10 drawable columns, cursor 12 and offset 0, the offset becomes 3
        // and the cursor shows in column 9.
        if(cursorPosition < scrollOffset) scrollOffset = cursorPosition;
        if(cursorPosition - scrollOffset >= drawableArea) scrollOffset = cursorPosition - drawableArea + 1;
        // If the cursor is on the last visible column and the character under it is CJK, that
        // double-width character would not fit, so the view scrolls one column further.
        if(cursorPosition - scrollOffset + 1 == drawableArea && comboBox.getText().length() > comboBox.getTextInputPosition() &&
                TerminalTextUtils.isCharCJK(comboBox.getText().charAt(comboBox.getTextInputPosition()))) scrollOffset += 1;

        // Cuts the text to the visible window, starting scrollOffset columns in.
        String drawableString = TerminalTextUtils.fitString(comboBox.getText(), scrollOffset, drawableArea);
        graphics.putString(0, 0, drawableString);

        //Draw the drop-down button
        graphics.setCharacter(drawableArea, 0, themeDefinition.getCharacter("POPUP_SEPARATOR", '\u2502'));

        // The arrow is highlighted only when the drop-down part itself has focus.
        if (comboBox.isFocused() && comboBox.isDropDownFocused()) {
            graphics.applyThemeStyle(themeDefinition.getSelected());
        }
        graphics.setCharacter(drawableArea + 1, 0, themeDefinition.getCharacter("POPUP", '\u25bc'));
    }
}
