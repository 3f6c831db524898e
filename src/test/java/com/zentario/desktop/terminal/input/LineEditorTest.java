package com.zentario.desktop.terminal.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import org.junit.jupiter.api.Test;

class LineEditorTest {

	@Test
	void typingAfterAShorterHistoryEntry() {
		LineEditor editor = new LineEditor();
		editor.setText("ls -la /tmp");
		editor.handleKey(new KeyStroke(KeyType.End));
		editor.setText("pwd");
		editor.handleKey(new KeyStroke('x', false, false));
		assertEquals("pwdx", editor.getText());
	}
}
