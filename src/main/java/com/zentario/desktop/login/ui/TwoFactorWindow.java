/*
 * Shows a fixed-size terminal window where the user picks a two-factor method, enters a code, and
 * gets the outcome reported through a CompletionListener. The constructor reads the method list
 * from the PostActionHolder and builds the layout at once. Only options that are both active and
 * bound reach the drop-down, and selectMethod swaps the code box, hint box and resend button on an
 * absolute-layout panel as the choice changes. Confirm and resend send the same request map to the
 * desktop handler, built from isLogin, the client info and the holder's user id. A null check
 * result closes the window with success, while cancel, or confirm with no usable method, closes it
 * with failure. The callback, login mode and client info are read only when a button acts, so
 * their setters must run after construction and before that.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.login.ApproveCallbackHolder;
import com.zentario.desktop.model.PostActionHolder;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.twofactor.callback.AuthResult;
import com.zentario.desktop.twofactor.callback.CompletionListener;
import com.zentario.desktop.command3.TextLayoutUtils;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.sshd.md.TUser;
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
import com.googlecode.lanterna.gui2.MyComboBox;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TwoFactorWindow extends BasicWindow implements ApproveCallbackHolder{
    /**
     * Must be set through setCallback before confirm or cancel runs, since onConfirm and onCancel
     * call it without a null check.
     */
    private CompletionListener completionListener;
    private PostActionHolder postAction;
    private List<Map<String, Object>> methodOptions;
    private TfaOption selectedMethod;
    private Panel rootPanel;
    private TextBox codeBox;
    private TextBox hintBox;
    private CountdownButton resendButton;

    /**
     * Sent as "isLogin" in every request: true after setUser, false after setUsername, and false
     * if neither is called.
     */
    private boolean isLogin;
    //用于登陆时申请二次认证
    private TUser user;
    //非登录时申请二次认证
    private String username;
    private String clientIp;
    private String userAgent;
    /**
     * Starts true and is cleared only in buildMethodSelector when an active, bound option is
     * found; it decides whether the layout shows the warning box and whether confirm just cancels.
     */
    private boolean noMethods = true;

    public TwoFactorWindow(PostActionHolder postActionHolder) {
        postAction = postActionHolder;
        methodOptions = postActionHolder.getTfaData();

        // Runs after methodOptions is assigned because buildMethodSelector iterates it; a null
        // list would throw a NullPointerException here.
        buildLayout();
    }

    @Override
    public void setCallback(CompletionListener callback) {
        this.completionListener = callback;
    }

    public void setUser(TUser user) {
        isLogin = true;
        this.user = user;
    }

    public void setUsername(String username) {
        isLogin = false;
        this.username = username;
    }

    public void setClientInfo(String clientIp, String userAgent) {
        this.clientIp = clientIp;
        this.userAgent = userAgent;
    }

    private void onConfirm() {
        // With no usable method the confirm button behaves like cancel and reports a failed
        // result.
        if (noMethods){
            onCancel();
            return;
        }

        if (null == selectedMethod ||//没有可用的方式
                !selectedMethod.active || !selectedMethod.bound){//选中无效的方式
            return;
        }
        String code = codeBox.getText().trim();
        // A blank code is ignored without any message, leaving the window open.
        if (StringUtils2.isBlank(code)) {
            return;
        }

        Map params = buildRequestParams();
        params.put("code", code);

        String res = DesktopHandlerFactory.getHandler().checkTFACode(params);
        // The handler signals a valid code with null and otherwise returns the text to show; close
        // runs before the callback, so the countdown is already stopped when the listener reacts.
        if (null == res) {
            close();
            completionListener.onComplete(new AuthResult(true, null, null));
        } else {
            getTextGUI().addWindow(new MessageWindow(res, getSize()));
            codeBox.takeFocus();//把焦点还给口令输入框
        }
    }

    private void onCancel() {
        close();
        completionListener.onComplete(new AuthResult(false, "用户取消了双因子认证", null));
    }

    private void onResendCode() {
        Map params = buildRequestParams();
        String res = DesktopHandlerFactory.getHandler().sendTFACode(params);
        // A non-blank reply is error text: the countdown is stopped and the text is shown in a
        // MessageWindow sized like this window, while a blank reply leaves the countdown running.
        if (!StringUtils2.isBlank(res)) {
            resendButton.stopCountdown();
            getTextGUI().addWindow(new MessageWindow(res, getSize()));
        }
    }

    /**
     * selectedMethod must be non-null here; onConfirm checks it, and resend relies on the button
     * being added only after selectMethod has set a method. clientIp and userAgent go in as null
     * if setClientInfo was never called.
     */
    private Map buildRequestParams() {
        Map params = new HashMap();
        params.put("isLogin", isLogin);
        params.put("tfaMethod", selectedMethod.method);
        params.put("clientIP", clientIp);
        params.put("userAgent", userAgent);
        params.put("userId", postAction.getUserId());
        return params;
    }

    @Override
    public void close() {
        super.close();
        // resendButton stays null when no method is usable, because buildMethodSection returns
        // before creating it.
        if (resendButton != null){
            resendButton.stopCountdown();
        }
    }

    private void selectMethod(TfaOption method) {
        if (method == selectedMethod) {//重复选中同一个方式，啥都不用做
            return;
        }

        selectedMethod = method;
        // Only the four names accepted by TfaOption.isSupported get the resend button; any other
        // method shows just the code box or the hint.
        if (selectedMethod.isSupported()) {
            rootPanel.addComponent(resendButton);
        } else {
            rootPanel.removeComponent(resendButton);
        }
        if (selectedMethod.active && selectedMethod.bound) {//选中了有效的方式
            rootPanel.addComponent(codeBox);
            rootPanel.removeComponent(hintBox);
            //异步把焦点交给口令输入框
            TaskScheduler.getScheduler().schedule(() -> {
                        codeBox.takeFocus();
                    }, 1, TimeUnit.MILLISECONDS);
        } else {//选中了无效的方式，得给出提示
            rootPanel.addComponent(hintBox);
            rootPanel.removeComponent(codeBox);
            // The option's message is offered first and the display name plus "不支持" second, so
            // with a blank message a MESSAGE option would read "短信不支持".
            hintBox.setText(StringUtils2.firstNonBlank(new String[]{selectedMethod.message, selectedMethod.displayName + "不支持"}));
        }
    }

    private void buildLayout() {
        // The size must be set before buildMethodSection runs, because it reads getSize() to make
        // the warning box 45 - 4 = 41 columns wide.
        setSize(new TerminalSize(45, 12));
        setHints(Arrays.asList(Hint.CENTERED,
                                Hint.FIXED_SIZE,
                                Hint.NO_POST_RENDERING));

        Panel main = new Panel();
        main.setLayoutManager(new BorderLayout());

        Panel tfArea = buildMethodSection();
        main.addComponent(tfArea.withBorder(Borders.singleLine("双因子认证")), BorderLayout.Location.CENTER);

        Button confirmBtn = new Button(" 确定", () -> {onConfirm();});
        Panel actionBtn = new Panel(new LinearLayout(Direction.HORIZONTAL));
        // The 25-column spacer pushes both buttons toward the right edge of the 45-column window.
        actionBtn.addComponent(new EmptySpace(new TerminalSize(25, 1)));
        actionBtn.addComponent(confirmBtn);
        actionBtn.addComponent(new Button(" 取消", () -> {onCancel();}));
        main.addComponent(actionBtn, BorderLayout.Location.BOTTOM);

        setComponent(main);
        // setComponent focuses the first interactable (the method box) unless the code box already
        // holds the focus, which the 1 ms task of selectMethod can't give before this point
        if (codeBox != null) {
            codeBox.takeFocus();
        }
    }

    /**
     * 认证方式区域，包含认证方式下拉框、动态口令输入框、发送按钮和提示框
     */
    private Panel buildMethodSection() {
        rootPanel = new Panel(new AbsoluteLayout());
        // Column 11 is also where the selector, code box and hint box start, right after the
        // labels.
        int labelWidth = 11;

        // Must run before the noMethods check, since it is the only place that clears the flag; it
        // returns null when nothing is usable.
        MyComboBox methodSelector = buildMethodSelector();
        if (noMethods){//所有方式都禁用或者解绑了
            TextBox warnBox = new TextBox();
            warnBox.setEnabled(false);
            warnBox.setReadOnly(true);
            warnBox.setSize(new TerminalSize(getSize().getColumns() - 4, 8));
            warnBox.setText("\n  您的账号没有可用的双因子认证方式，请前\n  往门户中绑定OTP动态令牌或微信");
            rootPanel.addComponent(warnBox);

            return rootPanel;
        }

        rootPanel.addComponent(TextLayoutUtils.createLabel("认证方式：", labelWidth, 1, 1));
        rootPanel.addComponent(methodSelector);

        rootPanel.addComponent(TextLayoutUtils.createLabel("动态口令：", labelWidth, 3, 1));

        codeBox = new TextBox();
        // The box covers columns 11 to 18 and fills unused space with '_'; the resend button at
        // column 20 leaves column 19 as a gap.
        codeBox.setSize(new TerminalSize(8, 1));
        ((TextBox.DefaultTextBoxRenderer) codeBox.getRenderer())
                .setUnusedSpaceCharacter('_');
        codeBox.setPosition(new TerminalPosition(labelWidth, 3));
        // Built with a count of 60; the formatter renders the remaining count s as " s秒后重新发送"
        // while it runs.
        resendButton = new CountdownButton(" 发送动态口令",60,  () ->{onResendCode();});
        resendButton.setCountdownFormatter(s -> " " + s + "秒后重新发送");
        resendButton.setPosition(new TerminalPosition(20, 3));

        hintBox = new TextBox("", TextBox.Style.MULTI_LINE);
        hintBox.setSize(new TerminalSize(30, 3));
        // The hint box sits at the same position (11, 3) as the code box, so selectMethod always
        // shows one and removes the other.
        hintBox.setPosition(new TerminalPosition(11, 3));
        hintBox.setEnabled(false);

        // Called explicitly because buildMethodSelector selects index 0 before adding its
        // listener, so that first selection fires no event. It must follow the creation of
        // codeBox, hintBox and resendButton, which selectMethod uses.
        selectMethod((TfaOption) methodSelector.getSelectedItem());  //处理默认选中

        return rootPanel;
    }

    /**
     * 认证方式下拉框组件，已经为其指定了尺寸和位置
     *
     * @return 没有有效的认证方式时返回null
     */
    private MyComboBox buildMethodSelector() {
        MyComboBox methodSelector = new MyComboBox<>(new TfaOption[0]);
        methodSelector.setRenderer(new PopupComboBoxRenderer<TfaOption>());

        //填充数据
        for(Object t : methodOptions){
            TfaOption itemValue = new TfaOption((Map) t);
            // Inactive or unbound options are dropped here, so every item in the selector is
            // active and bound.
            if (itemValue.active && itemValue.bound){//只填充有效的项目
                methodSelector.addItem(itemValue);
                noMethods = false;
            }
        }
        if (noMethods){//没有有效项目
            return null;
        }

        methodSelector.setSelectedIndex(0);
        methodSelector.setSize(new TerminalSize(12, 1));
        methodSelector.setPosition(new TerminalPosition(11, 1));

        //选择事件监听器
        methodSelector.addListener((selectedIndex, previousSelection) -> {
            selectMethod((TfaOption) methodSelector.getSelectedItem());
        });

        return methodSelector;
    }

    /**
     * A non-static inner class, so its constructor can call the outer toBoolean. It reads the keys
     * "tfaMethod", "active", "bind" and "message" from one entry of the method list.
     */
    class TfaOption{
        String method;
        String displayName;
        boolean active;
        boolean bound;
        String message;

        TfaOption(Map<String, Object> tgtMap){
            initialize((String) tgtMap.get("tfaMethod"),
                    toBoolean(tgtMap.get("active")),
                    toBoolean(tgtMap.get("bind")),
                    (String)tgtMap.get("message"));
        }

        /**
         * The name must not be null, since a switch on a null String throws NullPointerException.
         * method keeps the raw name for requests, while displayName becomes a Chinese label for
         * four known names.
         */
        void initialize(String name, boolean active, boolean bound, String message){
            this.displayName = name;

            this.method = name;
            this.active = active;
            this.bound = bound;
            this.message = message;

            switch (name){
                case "WEIXIN":
                    this.displayName = "微信";
                    break;
                case "MESSAGE":
                    this.displayName = "短信";
                    break;
                case "WORK_WEIXIN":
                    this.displayName = "企业微信";
                    break;
                case "DINGTALK":
                    this.displayName = "企业钉钉";
                    break;
                default://其他方式沿用原名
                    break;
            }
        }

        /**
         * Decides whether selectMethod shows the resend button; true only for the four names that
         * initialize relabels.
         */
        boolean isSupported(){
            switch (method){
                case "WEIXIN":
                case "MESSAGE":
                case "WORK_WEIXIN":
                case "DINGTALK":
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns the display label, so anything that renders the option as text shows it instead
         * of the raw method name.
         */
        public String toString(){
            return displayName;
        }
    }


    /**
     * Reads a flag that may arrive as a Boolean or as text: null gives false, a Boolean is
     * unboxed, and any other value's toString() is checked against "true" with
     * StringUtils2.textEquals.
     */
    private boolean toBoolean(Object value) {
        if (null == value) {
            return false;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return StringUtils2.textEquals("true", value.toString());
    }
}
