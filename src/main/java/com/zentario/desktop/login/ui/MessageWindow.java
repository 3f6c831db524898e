package com.zentario.desktop.login.ui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Window;

import java.util.Arrays;

/**
 * A message over the window that raised it, with the size of that window, closed with its button
 * or Escape. A type other than 0 marks an error (1 a wrong input, 4 a failed request): its text
 * is shown in red.
 */
public class MessageWindow extends BasicWindow {

    public MessageWindow(String message, TerminalSize size) {
        this(0, "提示", message, size);
    }

    public MessageWindow(int type, String title, String message, TerminalSize size) {
        setSize(size);
        setHints(Arrays.asList(Window.Hint.CENTERED, Window.Hint.FIXED_SIZE, Window.Hint.MODAL));
        setCloseWindowWithEscape(true);

        Label text = new Label(message == null ? "" : message);
        // The text wraps inside the border, two columns narrower than the window.
        text.setLabelWidth(Math.max(size.getColumns() - 4, 1));
        if (type != 0) {
            text.setForegroundColor(TextColor.ANSI.RED);
        }

        Panel main = new Panel(new BorderLayout());
        main.addComponent(text.withBorder(Borders.singleLine(title)), BorderLayout.Location.CENTER);
        Panel buttons = new Panel(new LinearLayout(Direction.HORIZONTAL));
        buttons.addComponent(new EmptySpace(new TerminalSize(Math.max(size.getColumns() - 12, 0), 1)));
        buttons.addComponent(new Button(" 确定", this::close));
        main.addComponent(buttons, BorderLayout.Location.BOTTOM);
        setComponent(main);
    }
}
