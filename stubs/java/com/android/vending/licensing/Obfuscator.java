// Stand-in for Google's old License Verification Library (com.android.vending.licensing).
package com.android.vending.licensing;

public interface Obfuscator {
	String obfuscate(String original);

	String unobfuscate(String obfuscated) throws ValidationException;
}
