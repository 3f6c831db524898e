package com.zentario.desktop.rule.match;

import com.zentario.desktop.filetransfer.command.CommandRule;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 正则语法，匹配是无锚模式，所以请在必要情况下使用头尾锚
 *
 */
public class RegexRule extends CommandRule {

	private static final Logger log = LoggerFactory.getLogger(RegexRule.class);
	private Pattern pattern;

	/**
	 *
	 * @param expected the regex form which we want to match lines
	 */
	public RegexRule(String expected) {
		// Any Throwable is caught, including a null expected. The pattern then stays null, so
		// match always returns false instead of construction failing.
		try {
			this.pattern = Pattern.compile(expected);
		} catch (Throwable e) {
			log.warn("正则表达式语法错误，该条规则match将return false");
		}
	}

	/**
	 *
	 * @param string the line to check
	 * @return true if the regexp is found in the line, false if the regexp was invalid
	 */
	@Override
	public boolean match(String string) {
		if (pattern != null) {
			return pattern.matcher(string).find();
		} else {
			return false;
		}
	}

}
