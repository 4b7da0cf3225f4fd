// Stand-in for Google's old License Verification Library (com.android.vending.licensing).
package com.android.vending.licensing;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
