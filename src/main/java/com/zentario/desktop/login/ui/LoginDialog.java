/*
 * Shows a username and password dialog centered over a full-screen backdrop, and logs in through
 * the session of the given entity. show builds both windows and adds them. submit checks both
 * fields and shows any problem in a MessageWindow sized like the dialog. It closes both windows
 * only when login returns no error, and cancel calls logout on the same session.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.command3.TextLayoutUtils;
import com.zentario.desktop.model.DetailedEntity;
import com.zentario.desktop.util.StringUtils2;
import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AbsoluteLayout;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;

import java.util.Arrays;

public class LoginDialog {
    /**
     * Dialog width in columns; the form's 29-column boxes start at column 11 and end at column 40,
     * inside it.
     */
    private static int WIDTH = 45;

    private MultiWindowTextGUI textGui;
    private DetailedEntity authManager;
    /**
     * Kept so submit can close the backdrop together with the dialog after a successful login.
     */
    private Window backgroundWindow;
    private Window dialogWindow;

    private TextBox userNameBox;
    private TextBox passwordBox;

    public LoginDialog(MultiWindowTextGUI textGui, DetailedEntity authManager) {
        this.textGui = textGui;
        this.authManager = authManager;
    }


    private void submit() {
        // Both fields are trimmed, so surrounding spaces never reach login, and a value made only
        // of spaces counts as blank.
        String userName = userNameBox.getText().trim();
        String password = passwordBox.getText().trim();
        if (StringUtils2.isBlank(userName)) {
            textGui.addWindow(
                    new MessageWindow(1, "Error", "用户名不可为空", dialogWindow.getSize()));
            // Returning before login keeps the dialog open and moves focus to the field that needs
            // input; the username is checked first.
            userNameBox.takeFocus();
            return;
        }

        if (StringUtils2.isBlank(password)) {
            textGui.addWindow(
                    new MessageWindow(1, "Error", "密码不可为空", dialogWindow.getSize()));
            passwordBox.takeFocus();
            return;
        }
        // A non-blank return value is an error message; a blank one means the login succeeded.
        String error = authManager.getSession().login(userName, password);
        if (!StringUtils2.isBlank(error)) {
            // On error both windows stay open so the user can try again.
            textGui.addWindow(
                    new MessageWindow(1, "Error", error, dialogWindow.getSize()));
        } else {
            backgroundWindow.close();
            dialogWindow.close();
        }
    }

    private void cancel() {
        // Only logs out; unlike a successful submit, it does not close either window.
        authManager.getSession().logout();
    }

    public void show() {
        backgroundWindow = new BasicWindow();
        backgroundWindow.setHints(Arrays.asList(Window.Hint.FULL_SCREEN, Window.Hint.NO_DECORATIONS));

        dialogWindow = new BasicWindow();
        dialogWindow.setFixedSize(new TerminalSize(WIDTH, 12));

        // setHints replaces the whole hint set, so FIXED_SIZE is listed here again next to the
        // hints this dialog needs.
        dialogWindow.setHints(Arrays.asList(Window.Hint.CENTERED, Window.Hint.FIXED_SIZE, Window.Hint.NO_POST_RENDERING));

        Panel mainPanel = new Panel();
        mainPanel.setLayoutManager(new BorderLayout());

        mainPanel.addComponent(buildForm().withBorder(Borders.singleLine("用户登录")), BorderLayout.Location.CENTER);

        {
            Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
            {

                // A 25-column spacer pushes the two buttons toward the right of the 45-column
                // dialog.
                buttonPanel.addComponent(new EmptySpace(new TerminalSize(25, 1)));

                buttonPanel.addComponent(new com.googlecode.lanterna.gui2.Button(" 确定", () -> submit()));
                buttonPanel.addComponent(new com.googlecode.lanterna.gui2.Button(" 取消", () -> cancel()));
            }

            mainPanel.addComponent(buttonPanel, BorderLayout.Location.BOTTOM);
        }

        dialogWindow.setComponent(mainPanel);
        // The backdrop is added before the dialog so the dialog sits on top of it.
        textGui.addWindow(backgroundWindow);
        textGui.addWindow(dialogWindow);
    }

    private Panel buildForm() {

        // Column where both text boxes start; each label is created with the same column and row
        // as its box.
        int labelX = 11;
        Panel formPanel = new Panel(new AbsoluteLayout());

        int row = 1;

        formPanel.addComponent(TextLayoutUtils.createLabel("登录账号：", labelX, row, 1));
        // The username box is prefilled from the entity's description when that is not blank, and
        // left empty otherwise.
        String userName = "";
        if (!StringUtils2.isBlank(authManager.getDescription())) {
            userName = authManager.getDescription().replace('\\', '\\');
        }
        userNameBox = new TextBox(userName);
        userNameBox.setSize(new TerminalSize(29, 1));
        ((TextBox.DefaultTextBoxRenderer) userNameBox.getRenderer()).setUnusedSpaceCharacter('_');
        userNameBox.setPosition(new TerminalPosition(labelX, row));
        formPanel.addComponent(userNameBox);

        // Leaves one blank row between the two fields.
        row += 2;
        formPanel.addComponent(TextLayoutUtils.createLabel("登录密码：", labelX, row, 1));
        {
            passwordBox = new TextBox();
            passwordBox.setSize(new TerminalSize(29, 1));
            ((TextBox.DefaultTextBoxRenderer) passwordBox.getRenderer()).setUnusedSpaceCharacter('_');
            passwordBox.setPosition(new TerminalPosition(labelX, row));
            // Mask characters for password field
            passwordBox.setMask('*');
            formPanel.addComponent(passwordBox);
        }

        return formPanel;
    }

}
