package com.zentario.desktop.rule.match;

import com.zentario.desktop.filetransfer.command.GlobConverter;

/**
 * 通配符转换为正则表达式
 *
 */
public class WildcardRule extends RegexRule {

	/**
	 * 
	 * @param expected  the wildcard form
	 */
	public WildcardRule(String expected) {
		// Matching uses RegexRule's unanchored find, so any anchoring must come from the converted
		// pattern.
		super(GlobConverter.toRegex(expected));
	}

}
