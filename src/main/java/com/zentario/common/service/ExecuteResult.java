package com.zentario.common.service;

/**
 * Exit code and output of an external command run by ExecuteUtil.
 */
public class ExecuteResult {

	private final int exitCode;

	private final String executeOut;

	public ExecuteResult(int exitCode, String executeOut) {
		this.exitCode = exitCode;
		this.executeOut = executeOut;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getExecuteOut() {
		return executeOut;
	}

	@Override
	public String toString() {
		return "ExecuteResult{exitCode=" + exitCode + ", out=" + executeOut + "}";
	}
}
