package com.zentario.desktop.login.ui;

import com.zentario.desktop.task.pool.TaskScheduler;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.TextGUI;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A button that runs its action and then stays disabled for a number of seconds, showing the
 * seconds left through the countdown formatter; stopCountdown gives it back at once.
 */
public class CountdownButton extends Button {
    private final String text;
    private final int seconds;
    private Function<Integer, String> countdownFormatter = String::valueOf;
    private ScheduledFuture<?> tick;
    private int left;

    public CountdownButton(String text, int seconds, Runnable action) {
        super(text);
        this.text = text;
        this.seconds = seconds;
        // an absolute layout (the two-factor window's) gives it no size of its own
        setSize(getPreferredSize());
        addListener(button -> {
            startCountdown();
            action.run();
        });
    }

    /** The label, and the size it needs. */
    private void label(String label) {
        setLabel(label);
        setSize(getPreferredSize());
    }

    public void setCountdownFormatter(Function<Integer, String> countdownFormatter) {
        this.countdownFormatter = countdownFormatter;
    }

    private synchronized void startCountdown() {
        left = seconds;
        setEnabled(false);
        label(countdownFormatter.apply(left));
        tick = schedule();
    }

    private ScheduledFuture<?> schedule() {
        return TaskScheduler.getScheduler().schedule(() -> onGuiThread(this::onTick), 1, TimeUnit.SECONDS);
    }

    /**
     * Runs a change on the text UI's thread, which draws the button (holding its panel, then the
     * button), so no other thread takes the two in the opposite order.
     */
    private void onGuiThread(Runnable change) {
        TextGUI gui = getTextGUI();
        if (gui == null || gui.getGUIThread().getThread() == Thread.currentThread()) {
            change.run();
        } else {
            gui.getGUIThread().invokeLater(change);
        }
    }

    private synchronized void onTick() {
        if (tick == null) {
            return;
        }
        if (--left <= 0) {
            stopCountdown();
        } else {
            label(countdownFormatter.apply(left));
            tick = schedule();
        }
    }

    public synchronized void stopCountdown() {
        if (tick != null) {
            tick.cancel(false);
            tick = null;
        }
        label(text);
        setEnabled(true);
    }
}
