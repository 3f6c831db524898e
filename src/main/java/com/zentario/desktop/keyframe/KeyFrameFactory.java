/*
 * Chooses key frame generators and renderers by session protocol: SSH and TELNET get the terminal
 * variants, and every other protocol gets the indexed, node-based ones. When a command store is
 * given, the protocol in its header takes precedence over the protocol argument.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.cache.DesktopCommandRenderer;

public class KeyFrameFactory {
	public static KeyFrameGenerator createGenerator(CommandStore commandStore) {
		return createGenerator(commandStore.getHeader().getProtocol(), commandStore);
	}

	public static KeyFrameGenerator createGenerator(DeskProtocol codeType) {
		// Without a command store, the indexed generator has nothing to restore images from during
		// redundancy replays.
		return createGenerator(codeType, null);
	}

	public static KeyFrameGenerator createGenerator(DeskProtocol protocol, CommandStore commandStore) {
		// The store's header protocol overrides the argument.
		if (commandStore != null) {
			protocol = commandStore.getHeader().getProtocol();
		}
		KeyFrameGenerator gen;
		if (protocol == DeskProtocol.SSH || protocol == DeskProtocol.TELNET) {
			gen = new SshKeyFrameRecorder();
		} else {
			gen = new IndexedKeyFrameGenerator(commandStore);
		}
		return gen;
	}

	public static KeyFrameRenderer2 createRenderer(CommandStore commandStore) {
		return createRenderer(commandStore, null);
	}

	public static KeyFrameRenderer2 createRenderer(CommandStore commandStore, DesktopCommandRenderer renderer) {
		DeskProtocol codeType = commandStore.getHeader().getProtocol();
		KeyFrameRenderer2 renderer2 = null;
		if (codeType == DeskProtocol.SSH || codeType == DeskProtocol.TELNET) {
			renderer2 = new SshKeyFrameRenderer();
		} else {
			renderer2 = new KeyFrameRenderer();
		}

		// Passing a null renderer makes KeyFrameRenderer create its own for the store's protocol.
		renderer2.init(commandStore, renderer);

		return renderer2;
	}
}
