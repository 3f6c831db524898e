package com.zentario.desktop.rdp.cache;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cache.TerminalRenderer;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.filetransfer.zmodem.ScreenBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the command lines of a terminal recording on the screen that the key frame renderer keeps:
 * when the cursor leaves a row that holds a shell prompt, the text after the prompt is taken as the
 * command entered.
 */
public class TerminalCommandAnalyser implements CommandHistorySource {
	private static final Pattern PROMPT = Pattern.compile("^.*?[$#>]\\s+(\\S.*)$");

	private final DesktopCommandRenderer renderer;
	private final List<DeskCommandHis> commands = new ArrayList<>();
	private int lastRow = -1;
	private long rowStartIndex;

	public TerminalCommandAnalyser(DesktopCommandRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public List<DeskCommandHis> getCommands() {
		return commands;
	}

	@Override
	public void addCommand(Command command) {
		TerminalRenderer terminal = renderer.getSshRenderer();
		if (terminal == null) {
			return;
		}
		ScreenBuffer screen = terminal.getScreen();
		CursorCommand cursor = terminal.getCursor();
		int row = screen.firstRow() + cursor.getTop();
		if (row == lastRow) {
			return;
		}
		if (lastRow >= 0 && row > lastRow) {
			Matcher m = PROMPT.matcher(screen.lineText(lastRow));
			if (m.matches()) {
				DeskCommandHis his = new DeskCommandHis(command.getIndex(), command.getCreateTime(), m.group(1).trim());
				his.setCommandStartIndex(rowStartIndex);
				his.setType(DeskCommandHis.TYPE_SSH_CMD);
				commands.add(his);
			}
		}
		lastRow = row;
		rowStartIndex = command.getIndex();
	}

	@Override
	public String getVersion() {
		return "TERMINAL_CMD_1.0";
	}
}
