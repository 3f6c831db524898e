package org.shell.parser;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Stand-in for the generated shell-command lexer (no registry serves it), written on the ANTLR 3
 * runtime: words (with their quotes, escapes, $(...) and `...` substitutions kept whole),
 * separators (; | & and newlines), parentheses and braces, and blanks on the hidden channel.
 */
public class CommandLexer extends Lexer {
	public static final int WORD = 106;
	public static final int SEP = 4;
	public static final int WS = 5;

	/** The first error met; the parser gives it up as the result of the parse. */
	RecognitionException failure;

	public CommandLexer(CharStream input) {
		super(input);
	}

	@Override
	public void reportError(RecognitionException e) {
		if (failure == null) {
			failure = e;
		}
	}

	@Override
	public void mTokens() throws RecognitionException {
		int c = input.LA(1);
		if (c == ' ' || c == '\t' || c == '\r') {
			while (input.LA(1) == ' ' || input.LA(1) == '\t' || input.LA(1) == '\r') {
				input.consume();
			}
			state.type = WS;
			state.channel = Token.HIDDEN_CHANNEL;
		} else if (c == ';' || c == '|' || c == '&' || c == '\n' || c == '(' || c == ')' || c == '{' || c == '}') {
			input.consume();
			if ((c == '|' || c == '&') && input.LA(1) == c) {
				input.consume();
			}
			state.type = SEP;
		} else {
			word();
			state.type = WORD;
		}
	}

	private void word() throws RecognitionException {
		while (true) {
			int c = input.LA(1);
			if (c == CharStream.EOF || c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == ';' || c == '|'
					|| c == '&' || c == '(' || c == ')' || c == '{' || c == '}') {
				return;
			}
			input.consume();
			if (c == '\\') {
				consumeAny();
			} else if (c == '\'') {
				until('\'');
			} else if (c == '"') {
				until('"');
			} else if (c == '`') {
				until('`');
			} else if (c == '$' && input.LA(1) == '(') {
				input.consume();
				int depth = 1;
				while (depth > 0) {
					int d = consumeAny();
					depth += d == '(' ? 1 : d == ')' ? -1 : 0;
				}
			}
		}
	}

	private void until(int end) throws RecognitionException {
		int d;
		do {
			d = consumeAny();
			if (d == '\\' && end != '\'') {
				consumeAny();
			}
		} while (d != end);
	}

	private int consumeAny() throws RecognitionException {
		int c = input.LA(1);
		if (c == CharStream.EOF) {
			throw new MismatchedTokenException(c, input);
		}
		input.consume();
		return c;
	}
}
