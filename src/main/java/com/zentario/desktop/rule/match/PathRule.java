/*
 * Matches only the last slash-separated segment of the input against the expected string, and
 * reports that this rule requires confirmation.
 */
package com.zentario.desktop.rule.match;

import com.zentario.desktop.filetransfer.command.CommandRule;
import com.zentario.desktop.util.StringUtils2;

/**
 * 匹配路径中的最后一个目录名或文件名。
 * 
 * 
 */
public class PathRule extends CommandRule {

	private String expected;

	public PathRule(String expected) {
		this.expected = expected;
	}

	/**
	 * 可能有用户传入一串字符如aaa/bbb/ccc/ddd而非单一目录名/文件名
	 * 此函数以/为一个判断字符，重新设置一个长度并做判断，遇到空格则停止
	 *
	 */
	@Override
	public boolean match(String string) {
		char[] chars = string.toCharArray();
		StringBuilder bufTemp = new StringBuilder();
		for (char c : chars) {
			if (c == '/') {
				// Each slash discards the segment built so far; for "aaa/bbb ccc" only "bbb"
				// remains, because the space ends the scan.
				bufTemp.setLength(0);
			} else if (c == ' ') {
				break;
			} else {
				bufTemp.append(c);
			}
		}
		// A trailing slash leaves an empty segment, so "aaa/" compares the expected string with
		// "".
		return StringUtils2.matches(expected, bufTemp.toString());
	}

	@Override
	public boolean requiresConfirmation() {
		return true;
	}

}
