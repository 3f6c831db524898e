package com.zentario.desktop.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandParserUtilTest {

	@Test
	void splitsCommandsAndSubstitutions() {
		CommandParserUtil.main(new String[0]);
		assertEquals(Arrays.asList("rm file"), CommandParserUtil.parseCommand("rm file"));
		assertEquals(Arrays.asList("cat a", "ls -l $(cat a)", "grep 'x y'", "id", "echo `id`"),
				CommandParserUtil.parseCommand("ls -l $(cat a) | grep 'x y'; echo `id`"));
		// an unclosed quote is no parse: the whole line is the command
		assertEquals(Arrays.asList("echo 'a"), CommandParserUtil.parseCommand(" echo 'a "));
	}
}
