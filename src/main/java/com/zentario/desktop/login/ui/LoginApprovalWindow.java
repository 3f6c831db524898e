/*
 * Runs the host login-approval dialog. The user first enters a login reason, which is sent to the
 * server. If the server opens a workflow that is still pending, the reason box is replaced by a
 * digit code box, and the status is checked again 3 seconds after each pending answer. submit,
 * handleApproveResult and schedulePoll share workflowId, loginId, codeMode and pollFuture, and
 * each outcome ends by calling the completion listener, which closes the window first. setCallback
 * must be called before the user can submit or cancel, and the window must be on a text GUI before
 * a poll is scheduled.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.login.ApproveCallbackHolder;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.sshd.auth.ApproveResult;
import com.zentario.desktop.model.PostActionHolder;
import com.zentario.desktop.twofactor.callback.AuthResult;
import com.zentario.desktop.twofactor.callback.CompletionListener;
import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AbsoluteLayout;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.TextGUIThread;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.input.KeyType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 通用的主机登录审批窗口
 */
public class LoginApprovalWindow extends BasicWindow implements ApproveCallbackHolder {
    private String hostId;
    private CompletionListener callback;
    private PostActionHolder policy;
    /**
     * Extra reason given at construction, sent to sendHostApprove as a third argument alongside
     * what the user types.
     */
    private String reason;
    private Panel formPanel;
    private Button submitButton;
    /**
     * reasonBox becomes null once the code input replaces it, and codeBox exists only after
     * switchToCodeInput.
     */
    private TextBox reasonBox, hintBox, codeBox;
    private Label promptLabel;
    /**
     * Turns true on the first pending result, so the form swap in schedulePoll happens once.
     */
    private boolean codeMode = false;
    /**
     * Null until the server returns a workflow. Once set, submit checks a code instead of sending
     * the reason, and cancelLogin also cancels the workflow on the server.
     */
    private Integer workflowId;
    /**
     * Kept across results, so a later result without a login id leaves the earlier one in place.
     */
    private Integer loginId;
    /**
     * The one outstanding status check, if any. Each new schedulePoll replaces and cancels it, and
     * so does close.
     */
    private ScheduledFuture pollFuture;
    /**
     * Set by close and read by queued GUI tasks, so a result that arrives after the window closed
     * is dropped.
     */
    private volatile boolean closed = false;

    public LoginApprovalWindow(PostActionHolder policy, String reason, String hostId) {
        this.policy = policy;
        this.reason = reason;
        this.hostId = hostId;
        initLayout();
    }

    @Override
    public void setCallback(CompletionListener callback) {
        // The wrapper closes this window before forwarding, so every completion path, success or
        // failure, removes the dialog.
        this.callback = (authResult) -> {
            this.close();
            callback.onComplete(authResult);
        };
    }

    private void submit() {
        // A workflow exists, so the box holds an approval code rather than a reason, and an empty
        // code does nothing.
        if (workflowId != null) {
            String code = codeBox.getText();
            if (!StringUtils2.isEmpty((CharSequence) code)) {
                try {
                    ApproveResult result = DesktopHandlerFactory.getHandler().finishApproveByCode(hostId, workflowId, code);
                    codeBox.takeFocus();
                    // An empty message means the server accepted the code. The box is cleared and
                    // the returned status is processed like any other result.
                    if (StringUtils2.isEmpty((CharSequence) result.getMsg())) {
                        codeBox.setText("");
                        handleApproveResult(result);
                    } else {
                        switch (result.getStatus()) {
                            case "Pending":
                            case "RUNNING":
                            case "Handing": {
                                // Still pending but with a message: the throw lands in the catch
                                // below, which shows the message and keeps the dialog open for
                                // another code.
                                throw new RuntimeException(result.getMsg());
                            }
                            default: {
                                // Any other status that comes with a message ends the login as
                                // failed, using that message.
                                callback.onComplete(new AuthResult(false, result.getMsg(), null));
                            }
                        }
                    }
                } catch (Exception ex) {
                    codeBox.takeFocus();
                    this.getTextGUI().addWindow(new MessageWindow(ex.getMessage(), this.getSize()));
                }
            }
        } else {
            String reason = this.reasonBox.getText();
            // The reason must have at least 5 characters after trimming. For example, "  ab  "
            // trims to 2 characters and is rejected with a message while the dialog stays open.
            if (StringUtils2.isEmpty((CharSequence) reason) || reason.trim().length() < 5) {
                this.getTextGUI().addWindow(
                        new MessageWindow((policy.isApproveLogAudit() ? "登录申请" : "登录事由") + "不能少于5个字符", this.getSize()));
                return;
            }
            try {
                // The trimmed user text and the construction-time reason are both sent. On an
                // exception the dialog stays open and shows the failure.
                ApproveResult result = DesktopHandlerFactory.getHandler().sendHostApprove(hostId, reason.trim(), this.reason);
                handleApproveResult(result);
            } catch (Exception ex) {
                this.getTextGUI().addWindow(
                        new MessageWindow(4, "发送失败", ex.getMessage(), this.getSize()));
            }
        }
    }

    private void handleApproveResult(ApproveResult result) {
        String approveStatus = result.getStatus();
        // Overwritten with every result, so a result without a workflow id clears it and counts as
        // approval below.
        this.workflowId = result.getWorkflowId();

        // Handed to the listener on each outcome here, carrying whichever of workflowId and
        // loginId are known.
        Map loginContext = new HashMap();
        if (workflowId != null) {
            loginContext.put("workflowId", workflowId);
        }
        if (result.getLoginId() != null) {
            this.loginId = result.getLoginId();
        }
        if (this.loginId != null) {
            loginContext.put("loginId", loginId);
        }

        // 登录申请不需要审批或已通过弹窗
        if (workflowId == null || StringUtils2.isEmpty((CharSequence) approveStatus) || StringUtils2.equals("AGREE", approveStatus)
                || StringUtils2.equals("Approved", approveStatus) || StringUtils2.equals("Completed", approveStatus)) {
            // Success when no workflow was opened, the status is empty, or the status is AGREE,
            // Approved or Completed. The server's alternative spellings are matched for each
            // outcome below as well.
            this.callback.onComplete(new AuthResult(true, null, loginContext));
            return;
        }
        switch (approveStatus) {
            case "Pending":
            case "RUNNING":
            case "Handing": {
                // Still pending: another check is scheduled and the dialog stays open for a code.
                schedulePoll(result);
                break;
            }
            case "TIMEOUT":
            case "Timeout": {
                callback.onComplete(new AuthResult(false, "登录审批超时，登录失败", loginContext));
                break;
            }
            case "REFUSE":
            case "Denied": {
                callback.onComplete(new AuthResult(false, "登录申请已被相关审核人员拒绝", loginContext));
                break;
            }
            default: {
                // Any status not listed above fails the login with a generic error.
                callback.onComplete(new AuthResult(false, "登录审批出现错误", loginContext));
            }
        }
    }

    private void schedulePoll(ApproveResult result) {
        // Only one check may be outstanding, so a newer pending result replaces the older check.
        if (this.pollFuture != null && !this.pollFuture.isDone()) {
            pollFuture.cancel(true);
        }
        // Taken here because the scheduled task must hand its result back to the GUI thread rather
        // than touch components itself.
        final TextGUIThread guiThread = this.getTextGUI().getGUIThread();
        // A single check 3 seconds from now. If the answer is still pending, handleApproveResult
        // calls schedulePoll again, so checks repeat until a final status, an error or close.
        pollFuture = TaskScheduler.getScheduler().schedule(() -> {
            try {
                ApproveResult freshResult = DesktopHandlerFactory.getHandler().checkApproveStatus(hostId, result.getWorkflowId());
                guiThread.invokeLater(() -> {
                    if (closed) {
                        return;
                    }
                    // Cleared first so that close(), triggered by the callback inside
                    // handleApproveResult, does not cancel and interrupt this task.
                    this.pollFuture = null;
                    handleApproveResult(freshResult);
                });
            } catch (Exception e) {
                // A failed status check ends the login with the exception message, unless the
                // window has already closed.
                guiThread.invokeLater(() -> {
                    if (!closed) {
                        callback.onComplete(new AuthResult(false, e.getMessage(), null));
                    }
                });
            }
        }, 3, TimeUnit.SECONDS);
        // On the first pending result only, the reason box is removed and the code box is added.
        if (!this.codeMode) {
            formPanel.removeComponent(this.reasonBox);
            this.reasonBox = null;
            this.codeMode = true;
            this.switchToCodeInput();
        }
        // Shows the current approval node, at least 1, so a result with current 0 still prompts
        // for node 1.
        this.promptLabel.setText("请输入第" + Math.max(result.getCurrent(), 1) + "个审批节点验证码：");
    }

    private void cancelLogin() {
        // Closed before notifying, so the closed flag stops any queued poll result. The
        // server-side workflow is cancelled only after the listener has run.
        this.close();
        this.callback.onComplete(new AuthResult(false, "用户取消了登录", null));
        if (this.workflowId != null) {
            DesktopHandlerFactory.getHandler().cancelApprove(this.hostId, this.workflowId);
        }
    }

    private void initLayout() {
        // Fixed 50 by 12 centred window. The form's absolute positions and widths, up to 45
        // columns, are set to fit inside it.
        this.setSize(new TerminalSize(50, 12));
        this.setHints(Arrays.asList(Window.Hint.CENTERED, Window.Hint.FIXED_SIZE, Window.Hint.NO_POST_RENDERING));
        Panel contentPanel = new Panel();
        contentPanel.setLayoutManager(new BorderLayout());

        this.formPanel = buildReasonPanel();
        contentPanel.addComponent(formPanel.withBorder(Borders.singleLine(policy.isApproveLogAudit() ? "登录申请" : "登录事由")),
                BorderLayout.Location.CENTER);

        // One button serves both phases, and submit chooses reason or code handling from
        // workflowId.
        submitButton = new Button(" 确定", () -> submit());
        Panel btnPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
        // A 30-column spacer pushes the two buttons to the right.
        btnPanel.addComponent(new EmptySpace(new TerminalSize(30, 1)));
        btnPanel.addComponent(submitButton);
        btnPanel.addComponent(new Button(" 取消", () -> cancelLogin()));
        contentPanel.addComponent(btnPanel, BorderLayout.Location.BOTTOM);

        this.setComponent(contentPanel);
    }

    private Panel buildReasonPanel() {
        Panel panel = new Panel(new AbsoluteLayout());
        hintBox = new TextBox();
        hintBox.setSize(new TerminalSize(44, 1));
        hintBox.setPosition(new TerminalPosition(1, 1));
        // Disabled text box used as a read-only hint line. switchToCodeInput later reuses it for
        // the waiting message.
        hintBox.setEnabled(false);
        String hint = "运维策略要求当前主机访问时必须输入登录事由：";
        // Hint precedence: an already passed approval comes first, then an active approval
        // requirement, otherwise the plain reason requirement.
        if (policy.isApproveLogAuditPassed()) {
            hint = "当前主机已启用登录审批，您已获批，请填写登录事由后进行登录：";
        } else if (policy.isApproveLogAudit()) {
            hint = "当前主机已启用登录审批，请发送您的登录申请：";
        }
        hintBox.setText(hint);
        panel.addComponent(hintBox);

        reasonBox = new TextBox("", TextBox.Style.MULTI_LINE);
        reasonBox.setSize(new TerminalSize(45, 7));
        reasonBox.setPosition(new TerminalPosition(1, 2));
        panel.addComponent(reasonBox);

        return panel;
    }

    private void switchToCodeInput() {
        hintBox.setText("请等待审批或者联系审批人员获取审批验证码");
        promptLabel = new Label("");
        promptLabel.setSize(new TerminalSize(40, 1));
        promptLabel.setPosition(new TerminalPosition(1, 3));

        codeBox = new TextBox();
        codeBox.setSize(new TerminalSize(18, 1));
        codeBox.setPosition(new TerminalPosition(1, 5));
        ((TextBox.DefaultTextBoxRenderer) codeBox.getRenderer()).setUnusedSpaceCharacter('_');
        // Only digit characters are accepted, up to 8 of them. Non-character keys such as
        // Backspace and the arrows always pass, so typing 7 after 12345678 is refused while
        // deleting still works.
        codeBox.setInputFilter((interactable, stroke) -> {
            if (stroke.getKeyType() == KeyType.Character) {
                char c = stroke.getCharacter();
                if (c < '0' || c > '9' || codeBox.getText().length() >= 8) {
                    return false;
                }
            }
            return true;
        });
        formPanel.addComponent(promptLabel);
        formPanel.addComponent(codeBox);
        codeBox.takeFocus();
    }

    @Override
    public void close() {
        // Set before anything else, so GUI tasks already queued by a poll see the window as
        // closed.
        this.closed = true;
        super.close();
        if (this.pollFuture != null && !this.pollFuture.isDone()) {
            // Interrupts a check that is still running. A poll that is already delivering its
            // result cleared pollFuture first, so it is not affected.
            this.pollFuture.cancel(true);
        }
    }
}
