package com.zentario.desktop.command;

/**
 * The frame marker an RDP server sends (alternate secondary order): 0 begins a frame, 1 ends it.
 */
public class ControlCommand extends FrameMarkerCommand {

	public ControlCommand(int frameAction) {
		super(frameAction);
	}
}
