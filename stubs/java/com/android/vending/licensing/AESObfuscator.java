// Stand-in for Google's old License Verification Library (com.android.vending.licensing).
// Real AES: the key is derived (PBKDF2) from the salt, the package name and the device id. Each text carries
// a header inside the cipher text, so text this obfuscator did not make fails validation.
package com.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
	private static final String HEADER = "com.android.vending.licensing.AESObfuscator-1|";
	private static final byte[] IV = new byte[16];

	private final SecretKey key;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String obfuscate(String original) {
		try {
			byte[] plain = (HEADER + original).getBytes(StandardCharsets.UTF_8);
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String unobfuscate(String obfuscated) throws ValidationException {
		String plain;
		try {
			byte[] decoded = Base64.getDecoder().decode(obfuscated);
			plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(decoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new ValidationException(e.getMessage());
		}
		if (!plain.startsWith(HEADER)) {
			throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
		}
		return plain.substring(HEADER.length());
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(IV));
		return cipher;
	}
}
