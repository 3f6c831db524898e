package com.zentario.desktop.login.ui;

import com.zentario.desktop.api.sshd.md.THost;
import com.zentario.desktop.command3.ClientSettings;
import com.zentario.desktop.model.BaseEntity;
import com.zentario.desktop.model.LabeledEntity;
import com.zentario.desktop.model.UserEntity;
import com.zentario.desktop.ssh.CloudServerSession;
import com.zentario.desktop.ssh.CloudTerminal;
import com.zentario.desktop.ssh.NativeSshCommand;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.StringUtils2;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.screen.CloudTerminalScreen;
import com.googlecode.lanterna.screen.Screen;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host menu of a portal user on the SSH jump host: the user's hosts in a list; Enter signs in to
 * the selected one (through the command's approval check) and the command opens its session,
 * Escape ends the connection. When the session ends, the command resumes this menu.
 */
public class CloudTextUi implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(CloudTextUi.class);

    private final NativeSshCommand command;
    private final CloudTerminal terminal;
    private final UserEntity user;
    private final ClientSettings settings = new ClientSettings();

    private volatile MultiWindowTextGUI textGui;
    private volatile Window window;
    private THost picked;
    private String message;
    private volatile boolean disposed;

    public CloudTextUi(NativeSshCommand command, CloudTerminal terminal, UserEntity user) {
        this.command = command;
        this.terminal = terminal;
        this.user = user;
        // The user's saved client settings come with the sign-in in the token field.
        if (!StringUtils2.isEmpty(user.getToken())) {
            settings.deserialize(user.getToken());
        }
    }

    @Override
    public void run() {
        Messages.Translator messages = settings.getLanguage();
        try {
            while (!disposed) {
                picked = null;
                showHosts(messages);
                if (disposed) {
                    return;
                }
                if (picked == null) {
                    command.requestLogin("用户在命令行终止了SSH连接", true);
                    return;
                }
                CloudServerSession session = command.getServerSession();
                Map<String, Object> extra = new HashMap<>();
                extra.put("hostId", picked.getId());
                try {
                    if (command.checkApproval(extra, new HashMap<>())) {
                        // The command now opens the host's session on this terminal.
                        return;
                    }
                    BaseEntity refused = session.getRequest();
                    message = refused instanceof LabeledEntity ? ((LabeledEntity) refused).getLabel()
                            : messages.translate(Messages.HOST_DENY);
                } catch (RuntimeException e) {
                    message = e.getMessage();
                }
                session.setRequest(user);
            }
        } catch (IOException e) {
            if (!disposed) {
                LOG.warn("text UI ended", e);
                command.requestLogin(e.getMessage(), true);
            }
        }
    }

    private void showHosts(Messages.Translator messages) throws IOException {
        Screen screen = new CloudTerminalScreen(terminal);
        screen.startScreen();
        try {
            MultiWindowTextGUI gui = new MultiWindowTextGUI(screen);
            gui.setTheme(ThemeLoader.getTheme());
            BasicWindow hostWindow = new BasicWindow(messages.translate(Messages.PANEL_HOST_LIST));
            hostWindow.setHints(Arrays.asList(Window.Hint.FULL_SCREEN));
            hostWindow.setCloseWindowWithEscape(true);
            RunnableListBox hosts = new RunnableListBox(false);
            int number = 1;
            for (THost host : command.getServerSession().getHosts()) {
                String label = host.toLocalString(settings);
                if (settings.isNumber()) {
                    label = (number++) + ". " + label;
                }
                hosts.addItem(label, () -> {
                    picked = host;
                    hostWindow.close();
                });
            }
            hostWindow.setComponent(hosts);
            gui.addWindow(hostWindow);
            if (message != null) {
                gui.addWindow(new MessageWindow(1, "Error", message, new TerminalSize(45, 8)));
                message = null;
            }
            window = hostWindow;
            textGui = gui;
            if (!disposed) {
                gui.waitForWindowToClose(hostWindow);
            }
        } finally {
            textGui = null;
            window = null;
            screen.stopScreen();
        }
    }

    /**
     * Shows the menu again after a host's session ended.
     */
    public void resume() {
        if (!disposed) {
            TaskScheduler.getJobPoolingService().execute("CloudTextUIThread", this);
        }
    }

    /**
     * Redraws the menu in the terminal's new size (the terminal has already been resized).
     */
    public void resize(int rows, int columns) {
        MultiWindowTextGUI gui = textGui;
        if (gui != null) {
            gui.getGUIThread().invokeLater(() -> {
                try {
                    gui.updateScreen();
                } catch (IOException e) {
                    LOG.debug("redraw after resize failed", e);
                }
            });
        }
    }

    public void dispose() {
        disposed = true;
        MultiWindowTextGUI gui = textGui;
        Window current = window;
        if (gui != null && current != null) {
            gui.getGUIThread().invokeLater(current::close);
        }
    }
}
