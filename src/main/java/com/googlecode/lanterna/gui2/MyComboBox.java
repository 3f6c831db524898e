package com.googlecode.lanterna.gui2;

import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;

/**
 * The project's combo box: lanterna's ComboBox with a selection listener that takes the new and
 * the previous index only, and a renderer type whose methods take a MyComboBox.
 */
public class MyComboBox<V> extends ComboBox<V> {

    /**
     * Told of a selection change with the new and the previous index.
     */
    public interface Listener {
        void onSelectionChanged(int selectedIndex, int previousSelection);
    }

    @SafeVarargs
    public MyComboBox(V... items) {
        super(items);
    }

    public MyComboBox<V> addListener(Listener listener) {
        super.addListener((selectedIndex, previousSelection, changedByUserInteraction) ->
                listener.onSelectionChanged(selectedIndex, previousSelection));
        return this;
    }

    /**
     * Renderer of a MyComboBox; the library's calls with a ComboBox are handed to the MyComboBox
     * forms.
     */
    public abstract static class ComboBoxRenderer<V> extends ComboBox.ComboBoxRenderer<V> {

        public abstract TerminalPosition getCursorLocation(MyComboBox<V> comboBox);

        public abstract TerminalSize getPreferredSize(MyComboBox<V> comboBox);

        public abstract void drawComponent(TextGUIGraphics graphics, MyComboBox<V> comboBox);

        @Override
        public TerminalPosition getCursorLocation(ComboBox<V> comboBox) {
            return getCursorLocation((MyComboBox<V>) comboBox);
        }

        @Override
        public TerminalSize getPreferredSize(ComboBox<V> comboBox) {
            return getPreferredSize((MyComboBox<V>) comboBox);
        }

        @Override
        public void drawComponent(TextGUIGraphics graphics, ComboBox<V> comboBox) {
            drawComponent(graphics, (MyComboBox<V>) comboBox);
        }
    }
}
