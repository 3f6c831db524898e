/*
 * Shows a centered 50x12 window asking whether to leave the remote session, with buttons to exit,
 * to send Ctrl+Alt+Del, or to cancel. Each button reports a failed AuthResult, and its message
 * ("exit", "send" or "cancel") is the only thing that tells the choices apart. So in ConsoleApp's
 * chain, any of them ends the sequence and passes that message on to the listener.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.login.ApproveCallbackHolder;
import com.zentario.desktop.twofactor.callback.AuthResult;
import com.zentario.desktop.twofactor.callback.CompletionListener;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AbsoluteLayout;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;

import java.util.Arrays;

public class ExitConfirmWindow extends BasicWindow implements ApproveCallbackHolder {

    /**
     * Set by setCallback after construction; the buttons read it only when clicked.
     */
    private CompletionListener listener;

    public ExitConfirmWindow() {
        buildUi();
    }

    @Override
    public void setCallback(CompletionListener listener) {
        this.listener = listener;
    }

    private void onExit() {
        listener.onComplete(new AuthResult(false, "exit", null));
    }

    private void onSend() {
        listener.onComplete(new AuthResult(false, "send", null));
    }

    private void onCancel() {
        listener.onComplete(new AuthResult(false, "cancel", null));
    }

    private void buildUi() {
        setFixedSize(new TerminalSize(50, 12));
        setHints(Arrays.asList(Window.Hint.CENTERED, Window.Hint.NO_POST_RENDERING));

        Panel mainPanel = new Panel();
        mainPanel.setLayoutManager(new BorderLayout());
        {
            Panel textPanel = new Panel(new AbsoluteLayout());

            {
                TextBox textBox = new TextBox();
                // Disabled and read-only, so the prompt can neither take focus nor be edited.
                textBox.setEnabled(false);
                textBox.setReadOnly(true);
                // The width comes from the window size set at the top of this method: 50 - 4 = 46
                // columns, leaving room for the border; a height of 8 fits above the button row.
                textBox.setSize(new TerminalSize(getSize().getColumns() - 4, 8));
                textBox.setText("\n  检测到你按下了 Ctrl_Alt_Del 键\n  要退出会话并返回到主机列表吗？");
                textPanel.addComponent(textBox);
            }

            mainPanel.addComponent(textPanel.withBorder(Borders.singleLine("退出会话")), BorderLayout.Location.CENTER);

            {
                Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
                {
                    buttonPanel.addComponent(new Button(" 退出会话", () -> onExit()));
                    buttonPanel.addComponent(new Button(" 发送Ctrl_Alt_Del", () -> onSend()));
                    buttonPanel.addComponent(new Button(" 取消", () -> onCancel()));
                }

                Panel bottomPanel = new Panel(new BorderLayout());
                // Putting the button row in the RIGHT slot of its own BorderLayout panel aligns
                // the buttons to the right edge.
                bottomPanel.addComponent(buttonPanel, BorderLayout.Location.RIGHT);

                mainPanel.addComponent(bottomPanel, BorderLayout.Location.BOTTOM);
            }
        }

        setComponent(mainPanel);
    }
}
