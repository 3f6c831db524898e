/*
 * Checks the whole input string against the stored expected string with StringUtils2.matches, with
 * no splitting or trimming.
 */
package com.zentario.desktop.rule.match;

import com.zentario.desktop.filetransfer.command.CommandRule;
import com.zentario.desktop.util.StringUtils2;

/**
 *  用整个输入字符串与规则字符串进行匹配
 *
 */
public class ExactRule extends CommandRule {

	private String expected;

	public ExactRule(String expected) {
		this.expected = expected;
	}
	
	@Override
	public boolean match(String string) {
		return StringUtils2.matches(string, expected);
	}

}
