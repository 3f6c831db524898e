package com.zentario.job;

/**
 * The outcome of a job: success with its value, or failure with a message.
 */
public class Result {

	private boolean success;

	private String msg;

	private Object data;

	public Result() {
	}

	public Result(boolean success, String msg, Object data) {
		this.success = success;
		this.msg = msg;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Result{success=" + success + ", msg=" + msg + ", data=" + data + "}";
	}
}
