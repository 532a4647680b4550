/*
 * Checked exception that carries a numeric error code alongside its message.
 */
package com.cf.common.android;

public class CommonException extends Exception{

	private int errorCode = 0;
	private String errorMessage = "";

	public CommonException(final int errorCode, final String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
