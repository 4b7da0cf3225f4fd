package com.zenlelor.util.net;

import com.zenlelor.util.log.UtilLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CrypterSession {
    private Random                    randomiser  = null;
    private byte[]                    bytesIV     = null;
    private Cipher                    cipher      = null;
    private static final String       HEX         = "0123456789ABCDEF";
    private static CRC32              crc32CheckSum = new CRC32();
    /**
     * Constructor - Creates the CrypterSession & initializes cipher etc
     */
    public CrypterSession() {
        try {
            UtilLog.d("CRYPTO_DEBUG", "----- Creating CrypterSession -----");
            // The randomiser must exist before refreshIV, which draws from it.
            randomiser = new SecureRandom();
            refreshIV();
            bytesIV = getIV();
            UtilLog.d("CRYPTO_DEBUG", "Generated IV: " + new String(bytesIV));
            // If this throws, cipher stays null. Every later call then catches the failure and
            // returns null.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            UtilLog.e("CRYPTO_DEBUG", "Error instantiating CrypterSession!");
            UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
        }
    }

    /**
     * Encrypts bytes using the given key and the session IV
     * 
     * @param key The key to encrypt with
     * @param plainText The plainText to encrypt
     * @return The Encrypted text
     */
    public byte[] encrypt(byte[] key, byte[] plainText){
        return encrypt(key, bytesIV, plainText);
    }

    /**
     * Encrypts bytes using given key & iv
     * 
     * @param key The key to encrypt with
     * @param iv the initialization vector to used
     * @param plainText The plainText to encrypt
     * @return The Encrypted text
     */
    public byte[] encrypt(byte[] key, byte[] iv, byte[] plainText) {
        byte[] encryptedBytes = null;
        long lStart;
        // Null or empty input returns null without touching the cipher. A key that is not 16, 24
        // or 32 bytes also ends in null.
        if (plainText != null && plainText.length != 0) {
            try {
                UtilLog.d("CRYPTO_DEBUG", "----- Encryption STARTED -----");
                lStart = System.currentTimeMillis();

                // The one cipher instance is re-initialised on every call, including by the stream
                // methods, so calls on one session must not overlap.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                // With PKCS5 padding the output is the next multiple of 16: 20 bytes gives 32, and
                // 16 bytes also gives 32.
                encryptedBytes = cipher.doFinal(plainText);

                UtilLog.d("CRYPTO_DEBUG", "Elapsed time: " + (System.currentTimeMillis() - lStart));
                UtilLog.d("CRYPTO_DEBUG", "Plain text length: " + plainText.length);
                UtilLog.d("CRYPTO_DEBUG", "Encrypted text (hex): " + encryptedBytes);
                UtilLog.d("CRYPTO_DEBUG", "------ Encryption DONE -----");

            } catch (Exception e) {
                UtilLog.e("CRYPTO_DEBUG", "Error encrypting text: \n\t" + plainText);
                UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
            }
        }
        return encryptedBytes;
    }

    /**
     * Decrypts bytes using the given key and the session IV
     * 
     * @param key The key to decrypt with
     * @param encryptedBytes The encryptedBytes to decrypt
     * @return The plain text
     */
    public byte[] decrypt(byte[] key, byte[] encryptedBytes){
        return decrypt(key, bytesIV, encryptedBytes);
    }

    /**
     * Decrypts bytes using given key & iv
     * 
     * @param key The key to decrypt with
     * @param iv the initialization vector to be used
     * @param encryptedBytes The encryptedText to decrypt
     * @return The plain text
     */
    public byte[] decrypt(byte[] key, byte[] iv, byte[] encryptedBytes) {
        byte[] plainTextBytes = null;
        long lStart;
        if (encryptedBytes != null && encryptedBytes.length != 0) {
            try {
                UtilLog.d("CRYPTO_DEBUG", "----- Decryption STARTED -----");
                lStart = System.currentTimeMillis();

                // The IV must be the one used to encrypt, so the other side needs getIV() as well
                // as the key. A wrong key or IV usually fails on padding and returns null.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                plainTextBytes = cipher.doFinal(encryptedBytes);

                UtilLog.d("CRYPTO_DEBUG", "Elapsed time: " + (System.currentTimeMillis() - lStart));
                UtilLog.d("CRYPTO_DEBUG", "Encrypted text (hex): " + encryptedBytes);
                UtilLog.d("CRYPTO_DEBUG", "Decrypted text: " + plainTextBytes);
                UtilLog.d("CRYPTO_DEBUG", "------ Decryption DONE -----");
            } catch (Exception e) {
                UtilLog.e("CRYPTO_DEBUG", "Error decrypting text: \n\t" + encryptedBytes);
                UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
            }
        }
        return plainTextBytes;
    }

    /**
     * Wraps the given output stream in a CipherOutputStream using the session IV
     * 
     * @param os The OutputStream to wrap
     * @param key The key to use
     * @return The CipherOutputStream, or null on error
     */
    public CipherOutputStream encryptOutputStream(OutputStream os, String key) {
        CipherOutputStream encryptedCipherOutputStream = null;
        try {
            // key.getBytes() uses the platform charset, and the resulting byte length must be a
            // valid AES key size. Any error returns null and the exception is dropped.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(bytesIV));
            encryptedCipherOutputStream = new CipherOutputStream(os, cipher);
        } catch (Exception e) {}
        return encryptedCipherOutputStream;
    }

    /**
     * Wraps the given input stream in a CipherInputStream using the session IV
     * 
     * @param is The InputStream to wrap
     * @param key The key to use
     * @return The CipherInputStream, or null on error
     */
    public CipherInputStream decryptInputStream(InputStream is, String key) {
        CipherInputStream decryptedCipherInputStream = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(bytesIV));
            decryptedCipherInputStream = new CipherInputStream(is, cipher);
        } catch (Exception e) {}
        return decryptedCipherInputStream;
    }

    /**
     * Encrypts text with the provider's default AES transformation and returns it as hex
     */
    public static String encryptAES(String key, String cleartext) {
        String result = null;
        try {
              byte[] rawKey = key.getBytes();

              SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");

              // With no mode given, the provider picks the mode and padding and no IV is passed,
              // so output only pairs with decryptAES.
              Cipher cipher = Cipher.getInstance("AES");
              cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
              byte[] rawctext = cipher.doFinal(cleartext.getBytes());
              result = byteToHex(rawctext);
        } catch (Exception e) {
              e.printStackTrace();
        }
        return result;
    }

    /**
     * Decrypts hex text with the provider's default AES transformation
     */
    public static String decryptAES(String key, String ciphertext) {
        String result;
        if (ciphertext != null && ciphertext != "") {
            result = null;
            try {
                byte[] rawKey = key.getBytes();
                byte[] enc = hexToByte(ciphertext);
   
                SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                byte[] rawctext = cipher.doFinal(enc);
                // The platform charset is used here and in encryptAES, so both ends must share it.
                result = new String(rawctext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Generates a new random IV for this session
     */
    public void refreshIV() {
        // A new array is made each time, so arrays returned earlier by getIV keep the old IV.
        bytesIV = new byte[16];  // AES block size is 16 bytes
        randomiser.nextBytes(bytesIV);
        UtilLog.d("CRYPTO_DEBUG", "----- Refreshed IV (hex) -----");
    }
    
    /**
     * @return The current session IV
     */
    public byte[] getIV(){
        // This returns the session's own array, so writing into it changes the IV used by later
        // calls.
        return bytesIV;
    }
    
    /**
     * Returns a 32-byte buffer of random bytes with the session IV placed at the given offset
     *  
     * @param IVEncryptionIndex offset of the IV within the buffer
     * @return The buffer containing the IV
     */
    public byte[] getIVWithOffset(int IVEncryptionIndex){
        byte[] buffFinal = new byte[32];
        byte[] buff = new byte[16];
        randomiser.nextBytes(buff);
        
        // IVEncryptionIndex must be 0 to 16, or arraycopy throws IndexOutOfBoundsException. The 16
        // random bytes are split around the IV: with index 4, bytes 0-3 are buff[0..3], bytes 4-19
        // are the IV, and bytes 20-31 are buff[4..15].
        System.arraycopy(buff, 0, buffFinal, 0, IVEncryptionIndex);
        System.arraycopy(bytesIV, 0, buffFinal, IVEncryptionIndex, 16);
        // The length is 32 - index - 16 = 16 - index, which is exactly the part of buff not yet
        // copied.
        System.arraycopy(buff, IVEncryptionIndex, buffFinal, IVEncryptionIndex + 16, buffFinal.length - IVEncryptionIndex - 16);
        
        return buffFinal;
    }

    /**
     * Returns the hash
     * 
     * @param strToHash text to hash
     * 
     * @return The hashValue
     */
    public static long getHash(String strToHash) {
    	UtilLog.d("CRYPTO_DEBUG", "----- Hashing STARTED -----");

        long hashValue = 0L;
        
        if (strToHash == null || strToHash == "") {
            return hashValue;
        }

        long lStart = System.currentTimeMillis();

        // crc32CheckSum is static and shared by every instance. The reset stops an earlier
        // string's checksum carrying into this one, and calls must not overlap across threads.
        crc32CheckSum.reset();
        crc32CheckSum.update(strToHash.getBytes());
        
        // CRC32 gives an unsigned 32-bit value, so the result is between 0 and 4294967295.
        hashValue = crc32CheckSum.getValue();
        
        UtilLog.d("CRYPTO_DEBUG", "Elapsed time: " + (System.currentTimeMillis() - lStart));
        UtilLog.d("CRYPTO_DEBUG", "Text to hash: " + strToHash);
        UtilLog.d("CRYPTO_DEBUG", "Hash value: " + hashValue);
        UtilLog.d("CRYPTO_DEBUG", "----- Hashing DONE -----");
        
        return hashValue;
    }

    /**
     * Returns a String containing HEX values
     * 
     * @param rawBytes bytes to be converted
     * 
     * @return The hex value
     */
    public static String byteToHex(byte[] rawBytes) {
        String hex = null;
        // Null or empty input returns null, not an empty string.
        if (rawBytes != null && rawBytes.length != 0) {
            StringBuilder hexString = new StringBuilder(2 * rawBytes.length);
            for (byte b : rawBytes) {
                // Masking before shifting keeps the index between 0 and 15 even for negative
                // bytes. For example, 0xA5 (-91) gives 'A' then '5'.
                hexString.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt((b & 0x0F)));
            }
            hex = hexString.toString();
        }

        return hex;
    }
    
    /**
     * Converts a string representing hex values into a byte array
     * 
     * @param hexString - the string of hex values (assumed to be of even length)
     * 
     * @return The byte array converted from the raw hex string
     */
    public static byte[] hexToByte(String hexString){
        // An odd-length string drops its last character, so "ABC" gives one byte. A non-hex pair
        // throws NumberFormatException, and "FF" parses to 255, which becomes -1.
        int len = hexString.length()>>1;
        byte[] result = new byte[len];
        for(int i=0; i<len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        }
        return result;
    }
}
