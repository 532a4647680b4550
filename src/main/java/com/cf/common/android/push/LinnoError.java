package com.cf.common.android.push;

/**
 * A checked Throwable; the one-argument form leaves type null and code 0.
 */
public class LinnoError extends Throwable {

	// 설정하지 않는 경우 0
	private int code = 0;

	// 간단하게 error 이름 기재
	private String type;

	public LinnoError(String message) {
		super(message);
	}

	public LinnoError(String message, String type, int code) {
		super(message);
		this.type = type;
		this.code = code;
	}

}
