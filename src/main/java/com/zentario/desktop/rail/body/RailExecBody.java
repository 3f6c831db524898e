/*
 * RAIL PDU of type 1 carrying an executable path, a working directory and arguments. The body is
 * the flags, three byte lengths, then the three strings as UTF-16LE in that same order, with no
 * terminators. A null or empty string gets length 0 and adds no bytes.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.rail.RailPdu;

import java.io.IOException;

public class RailExecBody extends RailPdu {
	private int flags;
	private String exePath;
	private String workingDir;
	private String arguments;

	public RailExecBody(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public void writeBody(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getFlags(), true));
		// Lengths count encoded bytes, not characters: "calc.exe" has 8 characters and gives 16.
		int exePathLength = (this.exePath != null) ? this.exePath.getBytes("UTF-16LE").length : 0;
		int workingDirLength = (this.workingDir != null) ? this.workingDir.getBytes("UTF-16LE").length : 0;
		int argumentsLength = (this.arguments != null) ? this.arguments.getBytes("UTF-16LE").length : 0;
		out.write(intToBytesPair(exePathLength, true));
		out.write(intToBytesPair(workingDirLength, true));
		out.write(intToBytesPair(argumentsLength, true));
		// Each string is encoded a second time here, and these bytes match the length written
		// above because the same charset is used.
		if (exePathLength > 0) {
			out.write(this.exePath.getBytes("UTF-16LE"));
		}
		if (workingDirLength > 0) {
			out.write(this.workingDir.getBytes("UTF-16LE"));
		}
		if (argumentsLength > 0) {
			out.write(this.arguments.getBytes("UTF-16LE"));
		}
	}

	@Override
	public void decode(byte[] content, Counter cursor){
		

	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(int flags1) {
		this.flags = flags1;
	}

	public String getExePath() {
		return this.exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	public String getWorkingDir() {
		return this.workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public String getArguments() {
		return this.arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	@Override
	public void log() {
		
	}
}
