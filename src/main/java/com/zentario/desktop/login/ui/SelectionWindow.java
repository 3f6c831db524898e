/*
 * Picker window that lists the given items as radio buttons, optionally led by a translated "all"
 * entry, and reports the checked item to a listener when confirmed. Checking an item confirms at
 * once, because the OK button is focused and sent Enter. Escape or Cancel close the window without
 * reporting.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.twofactor.callback.SelectListener;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.RadioBoxList;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectionWindow extends BasicWindow {
    public static final Object ALL_ITEMS_LABEL = "全部";
    private List items;
    private Messages.Translator messages;
    private String title;
    private Object selectedValue;
    private SelectListener selectionListener;
    private RadioBoxList radioList;
    private boolean allowAll = false;

    public SelectionWindow(Messages.Translator messages, String title, List items, Object currentSelectedValue, boolean allowAll) {
        this.messages = messages;
        this.title = title;
        // A null list is shown as empty.
        this.items = items != null ? items : Collections.emptyList();
        this.selectedValue = currentSelectedValue;
        this.allowAll = allowAll;
        buildContent();
    }

    protected void buildContent() {
        setSize(new TerminalSize(45, 16));
        setHints(Arrays.asList(Window.Hint.CENTERED, Window.Hint.FIXED_SIZE, Window.Hint.NO_POST_RENDERING));
        setCloseWindowWithEscape(true);
        Panel contentPane = new Panel();
        contentPane.setLayoutManager(new BorderLayout());

        radioList = new RadioBoxList();
        if (allowAll) {
            // The translated label is added as a plain item, so it is also what the listener
            // receives when the user picks it.
            radioList.addItem(messages.translate("s.items.all"));
        }
        for (Object item : items) {
            radioList.addItem(item);
        }
        if (selectedValue != null) {
            // Checks the current value and moves the keyboard highlight to the same row.
            radioList.setCheckedItem(selectedValue);
            radioList.setSelectedIndex(radioList.getCheckedItemIndex());
        } else if (allowAll) {
            // With no current value, the "all" entry starts checked.
            radioList.setCheckedItem(messages.translate("s.items.all"));
        }
        OkCancelPanel okCancelPanel = new OkCancelPanel(messages,
                () -> {
                    // The listener is optional; without it, OK just closes.
                    if (selectionListener != null) {
                        selectionListener.onSelect(radioList.getCheckedItem());
                    }
                    close();
                },
                () -> {
                    close();
                });
        // Registered after the initial check so that setting the starting value does not confirm.
        // After that, any change of the checked item focuses OK and sends it Enter, which runs the
        // OK action.
        radioList.addListener((selectedIndex, previousSelection) -> {
            okCancelPanel.getOkButton().takeFocus();
            okCancelPanel.getOkButton().handleKeyStroke(new KeyStroke(KeyType.Enter));
        });
        contentPane.addComponent(radioList.withBorder(Borders.singleLine(title)), BorderLayout.Location.CENTER);
        contentPane.addComponent(okCancelPanel, BorderLayout.Location.BOTTOM);
        setComponent(contentPane);
    }

    /**
     * Must be set before the user confirms for the choice to be reported.
     */
    public void setSelectionListener(SelectListener listener) {
        this.selectionListener = listener;
    }
}
