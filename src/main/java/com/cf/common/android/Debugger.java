/*
 * Debug logging hooks whose methods take a message and do nothing.
 */
package com.cf.common.android;

public class Debugger {
	
	public static void d(String _message) {
	}

	public static void i(String _message) {
	}

}
