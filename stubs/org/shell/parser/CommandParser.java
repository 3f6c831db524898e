/*
 * start() reads the tokens, opening a COMMAND node at the first WORD at the start or after a SEP
 * and ignoring other token types; word() splits each word into literal text and $(...) or `...`
 * substitutions, with escaped or single-quoted text staying literal; a recorded lexer error is
 * thrown after the loop.
 */
package org.shell.parser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;

/**
 * Stand-in for the generated shell-command parser (no registry serves it), written on the ANTLR 3
 * runtime. start() gives a tree: a LIST node (28) holding one COMMAND node (30) per simple
 * command; each word is a WORD_NODE (29) of pieces: literal text (105, the last one 118) and
 * command substitutions $(...) (176) and `...` (177).
 */
public class CommandParser extends Parser {
	public static final int LIST = 28;
	public static final int WORD_NODE = 29;
	public static final int COMMAND = 30;
	public static final int TEXT = 105;
	public static final int LAST_TEXT = 118;
	public static final int DOLLAR_SUB = 176;
	public static final int BACKTICK_SUB = 177;

	public static class start_return extends ParserRuleReturnScope {
		CommonTree tree;

		@Override
		public Object getTree() {
			return tree;
		}
	}

	public CommandParser(TokenStream input) {
		super(input, new RecognizerSharedState());
	}

	public start_return start() throws RecognitionException {
		start_return ret = new start_return();
		ret.tree = node(LIST, "LIST");
		CommonTree command = null;
		while (input.LA(1) != Token.EOF) {
			Token t = input.LT(1);
			input.consume();
			if (t.getType() == CommandLexer.SEP) {
				command = null;
			} else if (t.getType() == CommandLexer.WORD) {
				if (command == null) {
					command = node(COMMAND, "COMMAND");
					ret.tree.addChild(command);
				}
				command.addChild(word(t.getText()));
			}
		}
		if (input.getTokenSource() instanceof CommandLexer && ((CommandLexer) input.getTokenSource()).failure != null) {
			throw ((CommandLexer) input.getTokenSource()).failure;
		}
		return ret;
	}

	private static CommonTree word(String text) {
		CommonTree word = node(WORD_NODE, "WORD");
		int i = 0, lit = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = -1;
			if (c == '\\') {
				i += 2;
				continue;
			} else if (c == '\'') {
				i = text.indexOf('\'', i + 1) + 1;
				continue;
			} else if (c == '`') {
				end = text.indexOf('`', i + 1) + 1;
			} else if (c == '$' && i + 1 < text.length() && text.charAt(i + 1) == '(') {
				int depth = 0;
				for (end = i + 1; end < text.length(); end++) {
					depth += text.charAt(end) == '(' ? 1 : text.charAt(end) == ')' ? -1 : 0;
					if (depth == 0) {
						break;
					}
				}
				end++;
			}
			if (end > i) {
				if (i > lit) {
					word.addChild(node(TEXT, text.substring(lit, i)));
				}
				word.addChild(node(c == '`' ? BACKTICK_SUB : DOLLAR_SUB, text.substring(i, end)));
				i = lit = end;
			} else {
				i++;
			}
		}
		if (lit < text.length()) {
			word.addChild(node(LAST_TEXT, text.substring(lit)));
		}
		return word;
	}

	private static CommonTree node(int type, String text) {
		return new CommonTree(new CommonToken(type, text));
	}
}
