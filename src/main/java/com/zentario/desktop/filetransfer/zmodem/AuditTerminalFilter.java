/*
 * Screens commands typed into a terminal against audit rules before the shell runs them. While
 * nothing is held, keys pass and cursor positions are recorded; on Enter, analysePrompt and
 * detectCommandBlock rebuild the possibly wrapped command from the screen, and handlePrompt
 * matches it against whitelist or blacklist rules. A matched RiskLevel that holds sets
 * pendingAction, after which keys feed an InputState answer, either yes/no or an approval code,
 * until completeExecution sends Enter or cancelExecution sends a cancel sequence; onPermitReply
 * can also end the wait. handleInput returns false on every path where the filter acted on the key
 * itself.
 */
package com.zentario.desktop.filetransfer.zmodem;

import com.zentario.desktop.command.StatementCommand;
import com.zentario.desktop.filetransfer.command.CommandRule;
import com.zentario.desktop.filetransfer.command.CommandRule.RiskLevel;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.client.ssh.CheckPermitResult;
import com.zentario.desktop.api.client.ssh.Permit;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.util.CommandParserUtil;
import com.zentario.desktop.api.vo.AuditInfo;
import com.zentario.desktop.api.vo.AuditRuleVo;
import com.google.common.collect.Maps;
import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditTerminalFilter {
	private static final Logger logger = LoggerFactory.getLogger(AuditTerminalFilter.class);
	private Terminal terminal;
	private ScreenBuffer screen;
	private TtyConnector connector;
	private int sessionId = 0;
	
	private boolean disabled = false;
	
	/**
	 * Non-null while a caught command waits for an answer or approval; it switches processInput
	 * from watching typing to collecting the answer, and is cleared together with inputState and
	 * pendingCommand.
	 */
	private volatile RiskLevel pendingAction = null;
	private InputState inputState = null;
	private Permit permit = null;
	private String pendingCommand = null;
	/**
	 * Counts wrong approval codes at the current approval level; reset when a level passes or the
	 * command ends.
	 */
	private int failedAttempts = 0;
	
	/**
	 * Applied when a whitelist does not cover every sub-command of the entered line.
	 */
	private RiskLevel whiteAction = RiskLevel.Refuse;
	
	/**
	 * Absolute buffer rows and columns of the cursor captured while typing; cleared after each
	 * Enter analysis, on Ctrl+C, and when disabled.
	 */
	private List<Position> positions;
	
	private Pattern digitStartPattern = Pattern.compile("^[\\d]");
	
	/**
	 * Whichever list is non-null sets the policy; handlePrompt checks whiteRules first if both
	 * were ever loaded.
	 */
	private List<CommandRule> whiteRules;
	private List<CommandRule> blackRules;
	
	//命令请求的手动取消使用的取消方式:0 发送ctrl+c, 1 ctrl+e后逐个退格再回车
	private int cancelMethod = 0;
	private int subPolicyId;
	private boolean enabled = true;
	//保存提示警告信息后的位置
	private int savedY;
	private int savedX;

	public AuditTerminalFilter(Terminal term, ScreenBuffer screenBuffer) {
		terminal = term;
		screen = screenBuffer;
		positions = new ArrayList<>();
	}
	
	/**
	 * Null input and modes other than 1 (whitelist) and 0 (blacklist) leave the current rules
	 * untouched.
	 */
	public void applyAuditInfo(AuditInfo auditInfo) {
		if (auditInfo == null) {
			return;
		}
		if (!(auditInfo.getMode() == 1 || auditInfo.getMode() == 0)) {
			return;
		}
		
		subPolicyId = auditInfo.getSubPolicyId();
		cancelMethod = auditInfo.getCancelMethod();
		
		if (auditInfo.getMode() == 1) {
			whiteRules = new ArrayList<>();
			addRules(whiteRules, auditInfo.getRuleList());
			whiteAction = RiskLevel.parse(auditInfo.getWhiteAction());
		} else {
			blackRules = new ArrayList<>();
			addRules(blackRules, auditInfo.getRuleList());
			// Orders blacklist rules by actionLevel, highest first, e.g. levels 1, 3, 2 become 3,
			// 2, 1, so findMatchingRule's first whole-command match has the highest actionLevel.
			Collections.sort(blackRules, new Comparator<CommandRule>() {
				@Override
				public int compare(CommandRule left, CommandRule right) {
					return right.actionLevel() - left.actionLevel();
				}
			});
		}
	}
	
	public void setConnector(TtyConnector connector) {
		this.connector = connector;
	}
	
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		// Dropping recorded positions keeps rows typed before the pause out of the next command
		// detection.
		if (disabled) {
			positions.clear();
		}
	}
	
	public boolean handleInput(int keyCode, char keyChar, byte[] keyBytes) {
		// With no rules loaded or the filter disabled, every key passes with true.
		if (whiteRules == null && blackRules == null) {
			return true;
		}
		if (this.disabled) {
			return true;
		}

		return this.processInput(keyCode, keyChar, keyBytes);
	}
	
	private boolean processInput(int keyCode, char keyChar, byte[] keyBytes) {
		// With nothing held, only Enter triggers a check; every other key returns true after at
		// most recording the cursor position.
		if (this.pendingAction == null) {
			if (!enabled) {
				return true;
			}
			// Enter is recognised either by key code or by a first byte of 0x0A.
			if (keyCode == KeyEvent.VK_ENTER || 
					(keyBytes.length > 0 && keyBytes[0] == 0x0A)) {
				//按下了enter键
				if (whiteRules == null && blackRules == null) {
					return true;
				}
				try {
					Thread.sleep(30L);
				} catch (InterruptedException e) {
				}
				CommandSpan cmd = analysePrompt();
				if (cmd != null) {
					return handlePrompt(cmd);
				} else {
					return true;
				}
			} else {
				// Ctrl+C (0x03) abandons the line being typed, so its positions are dropped.
				if (keyBytes.length > 0 && keyBytes[0] == 0x03) {
					//按下了CTRL+C
					clearPositions();
					return true;
				}
				// Positions are not recorded while the screen looks like top's display, see
				// isTopOutput.
				if (!isTopOutput()) {
					recordPromptPosition();
				}
				return true;
			}
		}
		// From here a command is held, and every key is consumed with false.
		if (keyCode == KeyEvent.VK_ENTER || 
				(keyBytes.length > 0 && keyBytes[0] == 0x0A)) {
			// An empty answer is ignored and the prompt stays open.
			if (StringUtils2.isEmpty(inputState.text())) {
				return false;
			}
			//如果用户输入了文本
			String input = inputState.text();
			// Only "y" or "yes", in any case, runs a warned command; any other non-empty answer
			// cancels it.
			if (pendingAction == RiskLevel.Warn) {
				if ("y".equalsIgnoreCase(input) || "yes".equalsIgnoreCase(input)) {
					completeExecution();
				} else {
					cancelExecution();
				}
			} else if (pendingAction == RiskLevel.Apply) {
				CheckPermitResult result = DesktopHandlerFactory.getHandler().checkCmdPermitCode(this.permit.getId(), input);
				if (result.isSuccess()) {
					// The code passes when current equals total, e.g. total 2 and current 2; with
					// current 1 the user is prompted for level 2.
					if (result.getTotal() == result.getCurrent()) {
						permit = null;
						//如果光标是在窗口大小的最底一行时，ENTER会滚动一个行，需要对保留位置也处理滚动
						if (terminal.nextLine()) {
							inputState.setSavedRow(--savedY);
						}
						completeExecution("验证码正确");
					} else {
						//还有下一级审核
						failedAttempts = 0;
						// promptRetry reports whether printing scrolled the window; if so savedY
						// moves up one row to keep pointing at the same text.
						if (promptRetry("请输入第【" + (result.getCurrent() + 1) + "】级审核验证码：")) {
							savedY--;
						}
					}
				} else {
					failedAttempts++;
					// Three wrong codes in a row at one level withdraw the approval request before
					// cancelling.
					if (failedAttempts >= 3) {
						//审批验证码错误达到3次
						DesktopHandlerFactory.getHandler().cancelApply(this.permit.getId());
						cancelExecution("审批验证码输入错误超过3次,拒绝执行该指令");
						return false;
					} else {
						if (promptRetry(null)) {
							savedY--;
						}
					}
				}
				
				// A new empty InputState starts at the cursor after the fresh prompt, carrying
				// over the saved position.
				inputState = new InputState(terminal.getCursorY(), terminal.getCursorX());
				inputState.setSavedRow(savedY);
				inputState.setSavedColumn(savedX);
			}
		} else if (keyBytes.length > 0 && (keyBytes[0] == 0x03 || keyBytes[0] == 0x04)) { // CTRL+C CTRL+D
			//用户按下了CTRL+C 或者 CTRL+D
			RiskLevel tempPending = pendingAction;
			Permit tempPermit = permit;
			cancelExecution();
			if (tempPending == RiskLevel.Apply) {
				DesktopHandlerFactory.getHandler().cancelApply(tempPermit.getId());
			}
		} else {
			// Each key redraws the whole answer: the cursor moves to inputState's row and column,
			// the line is erased from there, the text rewritten, and the cursor moved forward by
			// offset to the editing point.
			if (inputState.isActive()) {
				inputState.feed(keyBytes);
				terminal.cursorPosition(inputState.column() + 1, inputState.row());
				terminal.eraseInLine(0);
				String text = inputState.text();
				terminal.writeCharacters(text);
				terminal.cursorPosition(inputState.column() + 1, inputState.row());
				terminal.cursorForward(inputState.offset());
			}
		}
		
		return false;
	}
	
	/**
	 * Replies for another permit id, or arriving when no permit is pending, are ignored. Result 0
	 * passes a level, 1 is a refusal, 2 a timeout; other results change nothing.
	 */
	public void onPermitReply(ReplyPermitRequest reply) {
		if (permit == null || reply.getPermit() != permit.getId()) {
			return;
		}
		if (0 == reply.getResult()) {
			// As with a typed code, the command runs only when current equals total; otherwise the
			// next level is prompted with fresh answer state.
			if (reply.getTotal() == reply.getCurrent()) {
				permit = null;
				//如果光标是在窗口大小的最底一行时，ENTER会滚动一个行，需要对保留位置也处理滚动
				if (terminal.nextLine()) {
					inputState.setSavedRow(--savedY);
				}
				completeExecution("审核通过");
			} else {
				failedAttempts = 0;
				if (promptRetry("请输入第【" + (reply.getCurrent() + 1) + "】级审核验证码：")) {
					savedY--;
				}
				inputState = new InputState(terminal.getCursorY(), terminal.getCursorX());
				inputState.setSavedRow(savedY);
				inputState.setSavedColumn(savedX);
			}
		} else if (1 == reply.getResult()) {
			cancelExecution("审核拒绝");
		} else if (2 == reply.getResult()) {
			cancelExecution("等待审核超时");
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sent alone as the cancel sequence when cancelMethod is 0.
	 */
	private byte[] cancelBytes = {0x03};
	/**
	 * Carriage return written by completeExecution to submit the held command.
	 */
	private byte[] enterBytes = {0x0D};
	
	/**
	 * pendingCommand must be set on entry, since its length sizes the method-1 sequence; the
	 * Refuse path in handlePrompt sets it before calling. All held state is reset before anything
	 * is sent.
	 */
	private void cancelExecution(String... notices) {
		terminal.nextLine();
		if (notices.length > 0) {
			CommandRule.printNotice(terminal, "Zentario > " + notices[0]);
		} else {
			CommandRule.printNotice(terminal, "Zentario > 已取消执行.");
		}
		int cmdLen = pendingCommand.length();
		
		failedAttempts = 0;
		pendingAction = null;
		inputState = null;
		pendingCommand = null;
		permit = null;
		
		byte[] sendBytes = cancelBytes;
		try {
			if (this.cancelMethod == 1) {
				// One 0x05, two 0x08 bytes per command character, then 0x0D: a 4-character command
				// gives 1 + 8 + 1 = 10 bytes.
				sendBytes = new byte[cmdLen * 2 + 2];
				sendBytes[0] = 0x05;
				Arrays.fill(sendBytes, 1, sendBytes.length - 1, (byte)0x08);
				sendBytes[sendBytes.length - 1] = 0x0D;
				
				terminal.nextLine();
			}
			// Pairs with the depositInput=true sent by handlePrompt when the command was caught.
			connector.fireNewCommand(new StatementCommand("depositInput=false"));
			Thread.sleep(20);
			connector.write(sendBytes);
		} catch (Exception e) {}
	}
	
	/**
	 * Prints the notice and retry text in colour index 1 on a new line, restores the previous
	 * style, and returns whether moving to the new line scrolled the window.
	 */
	private boolean promptRetry(String notice) {
		//如果光标是在窗口大小的最底一行时，ENTER会滚动一个行，需要对保留位置也处理滚动
		boolean scrolled = terminal.nextLine();
		TextStyle origin = terminal.getStyleState().getCurrent();
		terminal.characterAttributes(new TextStyle(TerminalColor.index(1), null));
		terminal.writeCharacters(StringUtils2.join(new String[]{notice, "审批验证码错误,请再次输入："}));
		terminal.characterAttributes(origin);
		return scrolled;
	}
	
	/**
	 * Prints the optional notice, fires the input end with the cursor briefly at inputState's end
	 * row and column, restores the cursor, clears held state, then writes Enter to the shell after
	 * 20 ms.
	 */
	private void completeExecution(String... notices) {
		if (notices.length > 0) {
			CommandRule.printNotice(terminal, "Zentario > " + notices[0]);
		}
		int tmpY = terminal.getCursorY();
		int tmpX = terminal.getCursorX();
		terminal.cursorPosition(inputState.endColumn() + 1, inputState.endRow());
		connector.fireInputEnd();
		terminal.cursorPosition(tmpX + 1, tmpY);
		
		connector.fireNewCommand(new StatementCommand("depositInput=false"));
		
		failedAttempts = 0;
		pendingAction = null;
		inputState = null;
		pendingCommand = null;
		
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			connector.write(enterBytes);
		} catch (IOException e) {}
	}
	
	private void recordPromptPosition() {
		// Cursor rows become absolute buffer rows: firstRow 100 and cursorY 3 give row 102.
		int y = terminal.getCursorY() - 1;
		int x = terminal.getCursorX();
		int absY = screen.firstRow() + y;
		positions.add(new Position(absY, x));
	}
	
	private void clearPositions() {
		positions.clear();
	}

	/**
	 * Positions are cleared in finally so each Enter starts fresh; any error is logged and treated
	 * as no command, letting the key pass.
	 */
	private CommandSpan analysePrompt() {
		try {
			int y = terminal.getCursorY() - 1;
			int x = terminal.getCursorX();
			int absY = screen.firstRow() + y;
			positions.add(new Position(absY, x));
			
			return detectCommandBlock();
		} catch (Throwable e) {
			logger.warn("analyse failed", e);
		} finally {
			positions.clear();
		}
		return null;
	}
	
	/**
	 * Returns true when no rule applies; otherwise prints the action's console output and returns
	 * false. A whitelist yields whiteAction when some sub-command is unmatched; a blacklist yields
	 * the matched rule's level.
	 */
	private boolean handlePrompt(CommandSpan cmd) {
		CommandRule confirmationRule = null;
		RiskLevel action = null;
		String text = cmd.text;
		if (!StringUtils2.isEmpty(text)) {
			String trimmed = text.trim();
			if (whiteRules != null) {
				if (!matchesAll(whiteRules, trimmed)) {
					action = whiteAction;
				}
			} else if (blackRules != null) {
				CommandRule rule = findMatchingRule(blackRules, trimmed);
				if (rule != null) {
					confirmationRule = rule;
					action = rule.getRiskLevel();
				}
			}
		}
		if (action != null) {
			connector.fireNewCommand(new StatementCommand("depositInput=true"));
			
			int tmpY = terminal.getCursorY();
			int tmpX = terminal.getCursorX();
			
			//先将光标移动到命令行的尾部，再操作console的时候就可以不用反复移动光标了
			if (tmpY < cmd.row + cmd.height) {
				// In getCursorY terms, cmd.row + cmd.height is the command's last row, e.g. top 4
				// and height 2 give row 6, so a cursor at row 5 moves down 1.
				int offset = cmd.row + cmd.height - tmpY;
				tmpY = tmpY + offset;
				terminal.cursorDown(offset);
			}
			
			int offset = action.console(terminal, connector);
			if (offset > 0) {
				//因输出警告信息，窗口发生滚动，需要对y的保留值进行调整，
				//因控制台输出的时候光标追到窗口的最底一行，因此相应也对y进行调整
				tmpY = tmpY - offset;
			}
			//因为光标移动后，使用tmpY会方便放置光标。
			savedY = tmpY;
			savedX = tmpX;
			
			// Holding actions wait for an answer; Apply also requests a permit with the matched
			// rule id, or 0 under a whitelist, and cancels if the request returns null.
			if (action.hold()) {
				pendingAction = action;
				pendingCommand = cmd.text;
				inputState = new InputState(terminal.getCursorY(), terminal.getCursorX());
				inputState.setSavedRow(tmpY);
				inputState.setSavedColumn(tmpX);
				
				if (RiskLevel.Apply == action) {
					inputState.setPermitMode(true);
					this.permit = DesktopHandlerFactory.getHandler().applyCmdPermit(
							sessionId, pendingCommand, subPolicyId, confirmationRule != null ? confirmationRule.getId() : 0);
					if (this.permit == null) {
						//发送申请出错
						cancelExecution("发送申请出错，取消执行");
						return false;
					}
				}
			} else {
				// Non-holding actions send depositInput=false after 20 ms; only Refuse also
				// cancels, setting pendingCommand first because cancelExecution reads it.
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
				}
				connector.fireNewCommand(new StatementCommand("depositInput=false"));
				
				if (action == RiskLevel.Refuse) {
					pendingCommand = cmd.text;
					cancelExecution();
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Every sub-command from CommandParserUtil must match at least one rule; a null or empty parse
	 * counts as matched.
	 */
	private boolean matchesAll(List<CommandRule> rules, String command) {
		List<String> cmds = CommandParserUtil.parseCommand(command);
		if (cmds != null && cmds.size() > 0) {
			for (String subcmd : cmds) {
				boolean found = false;
				for (CommandRule rule : rules) {
					if (rule.match(subcmd)) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Rules whose requiresConfirmation is false are tried on the whole command, first match in
	 * list order. Each sub-command then takes the first matching confirmation rule, which replaces
	 * the choice only at a strictly higher level: whole-command level 1 and sub-command level 2
	 * give the sub-command rule, while equal levels keep the earlier one.
	 */
	private CommandRule findMatchingRule(List<CommandRule> rules, String command) {
		CommandRule short1 = null;
		List<String> cmds = CommandParserUtil.parseCommand(command);
		for (CommandRule rule : rules) {
			if (!rule.requiresConfirmation()) {
				if (rule.match(command)) {
					short1 = rule;
					break;
				}
			}
		}
		if (cmds != null && cmds.size() > 0) {
			for (String str : cmds) {
				for (CommandRule rule : rules) {
					if (rule.requiresConfirmation()) {
						if (rule.match(str)) {
							//如果多指令规则的审核级别比单个指令规则的审核级别还要低，不使用多指令的规则
							if (short1 == null || 
									rule.getRiskLevel().getLevel() > short1.getRiskLevel().getLevel()) {
								short1 = rule;
							}
							break;
						}
					}
				}
			}
		}
		return short1;
	}
	
	/**
	 * Prompt text of the last detected command, kept across Enter presses so later rows starting
	 * with it split at its full length.
	 */
	private String lastPrefix = null;
	
	/**
	 * Returns null when nothing was recorded, top is showing, rows jump by more than 2, or no text
	 * is found; the span's row is 0-based from the first visible row.
	 */
	private CommandSpan detectCommandBlock() {
		if (positions.size() == 0) {
			return null;
		}
		if (isTopOutput()) {
			return null;
		}
		// base is the first recorded column; each row keeps its smallest recorded column.
		int base = positions.get(0).column;
		Map<Integer, Integer> rowToX = Maps.newHashMap();
		List<Integer> rows = new ArrayList<>();
		for (Position position : positions) {
			if (rows.size() > 0) {
				int lastRow = rows.get(rows.size() - 1);
				// A jump of more than 5 rows discards earlier rows, e.g. rows 10, 11, 20 leave
				// only 20, stored with the smaller of base and its column.
				if (position.row - lastRow > 5) {
					rows.clear();
					rowToX.clear();
					rows.add(position.row);
					rowToX.put(position.row, Math.min(base, position.column));
				}
			}
			Integer prev = rowToX.get(position.row);
			if (prev == null) {
				rows.add(position.row);
			}
			if (prev == null || prev > position.column) {
				rowToX.put(position.row, position.column);
			}
		}
		Collections.sort(rows);
		
		boolean start = false;
		int top = 0;
		int left = 0;
		int width = 0;
		int height = 0;
		int rightX = 0;
		//第一行的提示
		String prefix = "";
		StringBuffer content = new StringBuffer();
		//先获取左上角的位置
		int last = 0;
		for (int i = 0; i < rows.size(); i++) {
			int spanRow = rows.get(i);
			// Rows scrolled above the visible screen are skipped.
			if (spanRow >= screen.firstRow()) {
				if (last != 0 && (spanRow < last || spanRow - last > 2)) {
					//如果后面的行比前面的行小或者两行间隔超过2，说明已经找不到预期的行了，退出循环
					//超过两行的话，说明有空行，将会对结果产生影响。
					return null;
				}
				last = spanRow;
				
				int spanX = rowToX.get(spanRow);
				char[] rowChars = screen.lineChars(spanRow);
				String rowText = "";
				int blankX = rowChars.length;
				// blankX ends at the last non-space index, e.g. 4 for "ls -l  ", or the row length
				// for an all-space row; NUL characters count as text and are stripped later.
				for (int s = 0; s < rowChars.length; s++) {
					char ch = rowChars[s];
					if (ch != 0x20) {
						blankX = s;
					}
					rowText += ch;
				}
				rightX = Math.max(blankX, rightX);
				
				//spanPrefix某一行最开始的提示符信息
				String spanPrefix = rowText.substring(0, spanX).trim();
				String spanContent = rowText.substring(spanX).trim();
				// A row starting with a known prompt is split at that prompt's full length instead
				// of at the recorded column.
				if (!StringUtils2.isEmpty(lastPrefix) && rowText.startsWith(lastPrefix)) {
					spanPrefix = lastPrefix;
					spanX = left;
					prefix = spanPrefix;
					spanContent = rowText.substring(prefix.length());
				} else if (!StringUtils2.isEmpty(prefix) && rowText.startsWith(prefix)) {
					spanX = left;
					spanPrefix = prefix;
					spanContent = rowText.substring(spanPrefix.length());
				}
				// A non-empty prompt that differs from the current one starts a new command,
				// dropping text gathered so far.
				if (!StringUtils2.isEmpty(spanPrefix) && StringUtils2.isDifferent(prefix, spanPrefix)) {
					content.setLength(0);
					start = false;
					rightX = blankX;
				} else if (start) {
					spanContent = rowText;
				}
				if (!start && !StringUtils2.isEmpty(spanPrefix)) {
					prefix = spanPrefix;
				}
				content.append(spanContent).append(' ');
				
				if (!start) {
					//第一行
					top = spanRow - screen.firstRow();
					left = spanX;
					height = 1;
					start = true;
				} else {
					// Wrapped rows start at column 0 and height grows to reach this row; width
					// runs from left to the farthest non-space column.
					left = 0;
					height = spanRow - screen.firstRow() - top + 1;
				}
				width = rightX - left + 1;
			}
		}
		
		String command = content.toString().replace("\0", "").trim();
		if (command.length() > 0) {
			//保存上一个
			lastPrefix = prefix;
			return new CommandSpan(top, left, width, height, command);
		} else {
			return null;
		}
	}
	
	private void addRules(List<CommandRule> rules, List<AuditRuleVo> ruleList) {
		for (AuditRuleVo ruleVo : ruleList) {
			rules.add(CommandRule.parse(ruleVo));
		}
	}
	
	/**
	 * True when disabled, or when the first visible row starts with "top - " or "Tasks:" and the
	 * last line starts with a digit.
	 */
	private boolean isTopOutput() {
		if (disabled) {
			return true;
		}
		String firstRowText = screen.lineText(screen.firstRow());
		String lastRowText = screen.lastLine();
		
		//第一行以“top - ”或“Tasks:”开头，最后一行以数字开头
		if ((firstRowText.startsWith("top - ") || firstRowText.startsWith("Tasks:")) && 
				digitStartPattern.matcher(lastRowText).find()) {
			return true;
		}
		return false;
	}
	
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Absolute buffer row and column of the cursor.
	 */
	private class Position {
		public int row;
		public int column;
		
		public Position(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}
	
	/**
	 * row is 0-based from the first visible row; text is the rows joined with spaces and trimmed.
	 */
	private class CommandSpan {
		int row;
		int column;
		int width;
		int height;
		String text;
		
		public CommandSpan(int row, int column, int width, int height, String text) {
			this.row = row;
			this.column = column;
			this.width = width;
			this.height = height;
			this.text = text;
		}
	}
}
