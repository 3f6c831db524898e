/*
 * Runs a connection's post-login steps as a chain of text windows in a Lanterna terminal GUI, then
 * reports one combined result. The constructor starts the GUI only when the connection has a post
 * action. startGui fills a queue with the windows that apply, and showNextWindow shows them one at
 * a time. Each window's callback merges its extra data and moves the chain on. The first failing
 * window, or an empty queue, ends the chain through the completion wrapper, which stops the screen
 * and the GUI thread before the caller is told.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.login.ApproveCallbackHolder;
import com.zentario.desktop.model.PostActionHolder;
import com.zentario.desktop.rdp.RdpClientInfo;
import com.zentario.desktop.twofactor.callback.AuthResult;
import com.zentario.desktop.twofactor.callback.CompletionListener;
import com.zentario.desktop.util.IoUtils;
import com.googlecode.lanterna.gui2.AsynchronousTextGUIThread;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.SeparateTextGUIThread;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.screen.CloudTerminalScreen;
import com.googlecode.lanterna.screen.Screen;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class ConsoleApp {
    private PostActionHolder connection;

    private CompletionListener completion;

    private LoginInfo credentials;

    private TerminalProvider terminalSettings;

    private AsynchronousTextGUIThread guiThread;

    private Screen screen;

    private MultiWindowTextGUI textGui;

    /**
     * Windows still to show, in the order startGui queued them; only startGui fills it, so it
     * stays empty when no GUI is started.
     */
    private Queue<ApproveCallbackHolder> windowQueue;

    /**
     * Extra data merged from every window that has succeeded so far; it goes to the listener when
     * the whole chain succeeds.
     */
    private Map<String, Object> collectedData;

    public ConsoleApp(PostActionHolder connection, LoginInfo credentials, TerminalProvider terminalSettings,
            CompletionListener listener) {
        this.connection = connection;
        // Each path through completion shuts the screen and GUI thread down before the caller
        // hears the result.
        this.completion = (result) -> {
            stop();
            listener.onComplete(result);
        };
        this.credentials = credentials;
        this.terminalSettings = terminalSettings;

        this.windowQueue = new ArrayDeque<>();
        this.collectedData = new HashMap<>();

        // With no post action the queue stays empty, so the showNextWindow call below reports
        // success at once with empty data.
        if (null == connection || !connection.hasPostAction()) {
            // no post action: nothing to show
        } else {
            try {
                startGui();
            } catch (Exception e) {
                // A start failure goes straight to the caller's listener, not through the
                // stop-wrapping completion, and the constructor returns before any window is
                // shown.
                listener.onComplete(new AuthResult(false, e.getMessage(), null));
                return;
            }
        }

        showNextWindow();
    }

    /**
     * Called once from the constructor and then from each window's callback, so windows appear
     * strictly one after another.
     */
    private void showNextWindow() {
        if (null == windowQueue || windowQueue.size() <= 0) {
            completion.onComplete(new AuthResult(true, null, collectedData));
        } else {
            ApproveCallbackHolder next = windowQueue.poll();
            // Each queued holder must also be a BasicWindow, or this cast throws.
            textGui.addWindow((BasicWindow)next);
            next.setCallback((result) -> {
                if(result.isSuccess()){
                    if (null != result.getExtra()) {
                        // putAll lets a later window overwrite a key that an earlier window set.
                        collectedData.putAll(result.getExtra());
                    }
                    // show next window
                    showNextWindow();
                }else{
                    // A failure ends the chain: windows still queued are never shown, and the
                    // failing window's own extra is passed on instead of the data collected so
                    // far.
                    completion.onComplete(new AuthResult(false, result.getMessage(), result.getExtra()));
                }
            });

        }
    }

    private void startGui() throws IOException {

        screen = new CloudTerminalScreen(terminalSettings);
        textGui = new MultiWindowTextGUI(new SeparateTextGUIThread.Factory(), screen);

        // A full-screen undecorated backdrop is added first so the queued windows are drawn over
        // it.
        BasicWindow window = new BasicWindow();
        window.setHints(Arrays.asList(Window.Hint.FULL_SCREEN, Window.Hint.NO_DECORATIONS));

        textGui.addWindow(window);

        screen.startScreen();

        // Queue order sets display order: the two-factor prompt, then login approval, then the
        // exit confirmation for RDP connections.
        if (connection.getTfaData() != null) {
            TwoFactorWindow twoFactorWindow = new TwoFactorWindow(connection);
            twoFactorWindow.setUsername(connection.getName());
            twoFactorWindow.setClientInfo(credentials.getDescription(), credentials.getName());
            windowQueue.add(twoFactorWindow);
        }

        if (connection.isApproveLog() || connection.isApproveLogAudit() || connection.isApproveLogAuditPassed()) {
            LoginApprovalWindow approvalWindow = new LoginApprovalWindow(connection, credentials.getDescription(),
                    connection.getName());
            windowQueue.add(approvalWindow);

        }

        if (connection instanceof RdpClientInfo) {
            ExitConfirmWindow exitWindow = new ExitConfirmWindow();
            windowQueue.add(exitWindow);
        }

        textGui.setTheme(ThemeLoader.getTheme());

        guiThread = (AsynchronousTextGUIThread) textGui.getGUIThread();
        // The thread leaves its loop after its first draw unless start() has marked it started by
        // then; its draw (updateScreen) waits on the text GUI's monitor, held here until it has.
        synchronized (textGui) {
            guiThread.start();
        }
        screen.refresh();
    }

    public Window getActiveWindow() {
        return textGui.getActiveWindow();
    }

    public void stop() {
        IoUtils.closeQuietly(screen);
        if (null != guiThread) {
            guiThread.stop();
            guiThread = null;
        }
    }
}
