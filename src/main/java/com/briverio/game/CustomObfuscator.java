package com.briverio.game;

import android.content.pm.Signature;
import android.util.Log;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ValidationException;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

 public class CustomObfuscator implements Obfuscator {
	public static final boolean DEBUG = true;
	private static final String TAG = "CustomObfuscator";
	private static final String TAG_UNOBFUSCATION = "UNOBFUSCATION_EVENT" ;

	public static Signature signature=null;
	public static String androidId = null;

	private static final String PREFERRED_ENCODING = "UTF-8";
	
	/**
	 * Returns the first 4 bytes of androidId in the default charset, or four zero bytes when it is
	 * null. A non-null androidId must encode to at least 4 bytes.
	 */
	public static byte[] getAndroidId(){
		byte[] finalBytes = new byte[4];
		
		if(androidId!=null){
			DPRINT("androidID"+androidId);
			byte[] androidIdBytes = androidId.getBytes();
			for(int i=0;i<4;i++){
				finalBytes[i] =  androidIdBytes[i];
			}
		}
		else{
			for(int i=0;i<4;i++)
				finalBytes[i] = 00;
		}
		
		
		return finalBytes;
	}
	
	/**
	 * Same rule as getAndroidId, using the bytes of signature.
	 */
	public static byte[] getSignatureBytes(){
		byte[] finalBytes = new byte[4];
		
		if(signature != null){			
			DPRINT("Signature"+signature);
			byte[] signatureBytes = signature.toByteArray();
			for(int i=0;i<4;i++){
				finalBytes[i] =  signatureBytes[i];
			}
		}
		else{
			for(int i=0;i<4;i++)
				finalBytes[i] = 00;
		}
			
		return finalBytes;
	}
	
	/*
	 * The main objective of this function is to mask the message with the android id, append the signatures to the message, and finally 
	 * compute the checksum
	 * Finally, the checksum is appended to the masked message, after a ';', for authentication of data integrity during unobfuscation
	 * 
	 * message = masked(original message) + signature 
	 * finalmessage = message + ';' + CRC32(message)
	  */

	@Override
	public String obfuscate(String original) {
		// Byte i is XORed with id byte i % 4. The 4 signature bytes follow, then ';' and the
		// lower-case hex CRC32 without leading zeros. Example: "6" gives 1 masked byte plus 4
		// signature bytes, 5 bytes before the ';'.
		byte[] originalBytes = original.getBytes();
		
		//The byte data is allocated to hold the message and the last 4 bytes are reserved for signature.
		byte[] tempBytes= new byte[originalBytes.length+4];
		
		//Retrieving the androidID as byte array. 
		byte[] androidIdBytes = getAndroidId();
				
		int loopCount = originalBytes.length/4;
		int remainingCount = originalBytes.length%4;
		
		int index = 0;
		//First Xor 4 bytes of original message with android id as key
		for(int i=0;i<loopCount;i++){
			for(int j=0;j<4;j++){
				tempBytes[index] = (byte) (originalBytes[index]^androidIdBytes[j]);
				index++;				
			}
		}
		
		//remaining bytes are xored with the first few bytes of the android id as usual
		for(int i=0;i<remainingCount;i++){			
			tempBytes[index+i] = (byte) (originalBytes[index+i]^androidIdBytes[i]);
		}
				
		
		//The 4 bytes of the signature are appended to the obfuscated message
		byte[] sigBytes = getSignatureBytes();
		for(int i=0;i<4;i++){
			tempBytes[originalBytes.length+i] = sigBytes[i];
		}

		//Obfuscated + Signature
		String finalStr = new String(tempBytes);
        String crc32 = crc32(tempBytes);
        //message;CRC32(message)
		return finalStr + ';' + crc32;
	}

	
	/*
	 * 	objective of this function is to check the checksum, strip the signature, and unmask the data with the android id. 
	 */

	@Override
	public String unobfuscate(String obfuscated) throws ValidationException {
		//splitting of the received message into data and checksum
		String[] components = obfuscated.split(";");
		// A ';' inside the data, or a missing checksum, yields a part count other than two and is
		// rejected.
		if (components.length != 2) {
			throw new ValidationException("Multiple delimiters detected");
		}
		String msgOriginal = components[0];
		String crc32 = components[1];
		
		// Checksum of the data is checked
		if (!crc32(msgOriginal).equals(crc32)) {
			throw new ValidationException("Checksum mismatch");
		}

		//The received message is made into a byte array
		byte[] recievedBytes = msgOriginal.getBytes();
		// At least one data byte must come before the 4-byte signature tail.
		int length = recievedBytes.length - 4; //Length of the obfuscated message. The last 4 bytes represent signature and are choped
		if (length <= 0)
			throw new ValidationException("message length is 0");
		
		//Allocating memory for data
		byte[] tempBytes= new byte[length];
		for(int i=0;i<length;i++){ // removing the signature component
			tempBytes[i] = recievedBytes[i];
		}
		
		int loopCount = tempBytes.length/4;
		int remainingCount = tempBytes.length%4;

		byte[] androidIdBytes = getAndroidId();

		// backXOR the data
		int index = 0;
		for(int i=0;i<loopCount;i++){
			for(int j=0;j<4;j++){
				tempBytes[index] = (byte) (tempBytes[index]^androidIdBytes[j]);
				index++;				
			}
		}
		
		for(int i=0;i<remainingCount;i++){			
			tempBytes[index+i] = (byte) (tempBytes[index+i]^androidIdBytes[i]);
		}
				

		//returning the original product message here
		return new String(tempBytes);			
	}

	/**
	 * Hashes the UTF-8 bytes, falling back to the default charset.
	 */
	private static String crc32(String original) {
		CRC32 accumulator = new CRC32();
		try {
			accumulator.update(original.getBytes(PREFERRED_ENCODING));
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG,
					"java.io.UnsupportedEncodingException while converting into UTF-8");
			accumulator.update(original.getBytes());
		}

		return Long.toHexString(accumulator.getValue());
	}

	private static String crc32(byte[] original) {
		CRC32 accumulator = new CRC32();
		
		accumulator.update(original);
		return Long.toHexString(accumulator.getValue());
	}

	public static String obfuscateType2(String original,int value,int key){
		
		//Concatenate the service value and key for checking in future
		StringBuffer strBuffer= new StringBuffer(original);
		strBuffer.insert(1, key);
		strBuffer.insert(2, value);
		original = strBuffer.toString();
		
		byte[] finalBytes = original.getBytes();
		String finalStr = maskBytes(finalBytes);
        String crc32 = crc32(finalStr);
        
		return finalStr + ';' + crc32;
	}
	
	/*
	 * Objective of this function is to check if the service value received is valid or not
	 * Return Value : the service value, or -1001 if the format, checksum or key doesn't match
	 */
	public static int unobfuscateType2(String obfuscated, String Key){
		
		//Split based on ";"
		String[] components = obfuscated.split(";");
		// Every failure returns -1001, which no single-digit value can equal.
		if (components.length != 2) {			
			return -1001;
		}
		String msgOriginal = components[0];
		String crc32 = components[1];
		
		// Checksum of the data is checked
		if (!crc32(msgOriginal).equals(crc32)) {			
			return -1001;
		}

		//The received message is made into a byte array
		byte[] finalBytes = msgOriginal.getBytes();
		String finalStr = maskBytes(finalBytes);
		
		DPRINT(TAG_UNOBFUSCATION+finalStr);
		// Continuing the example: dropping index 1 leaves "A7B", ch is '7', and the second delete
		// leaves "AB". If that equals Key ignoring case, 7 is returned.
		StringBuffer strBuffer= new StringBuffer(finalStr);
		
		//pick out the key
		 strBuffer.delete(1,2);		
		 char ch = strBuffer.charAt(1);
		 DPRINT(TAG_UNOBFUSCATION+ch+Character.getNumericValue(ch));
		 strBuffer.delete(1,2);
		 
		 DPRINT(TAG_UNOBFUSCATION+strBuffer.toString());
		 
		 if(strBuffer.toString().equalsIgnoreCase(Key)){
			 return (Character.getNumericValue(ch));
		 }
		 else{	
			 return -1001;
		}
	}
	
	/**
	 * Big-endian and reads only b[0..3]: {0x01,0x02,0x03,0x04} gives 0x01020304. intToByteArray is
	 * the inverse.
	 */
	public static int byteArrayToInt(byte[] b) 
	{
	    final int size = 4;
	    int value = 0;
	    for (int i = 0; i < size; i++) 
	    {
	        int shift = (size - 1 - i) * 8;
	        value += (b[i] & 0x000000FF) << shift;
	    }
	    return value;
	}

	public static byte[] intToByteArray(int value) 
	{
	    byte[] b = new byte[4];
	    for (int i = 0; i < b.length; i++) 
	    {
	        int offset = (b.length - 1 - i) * 8;
	        b[i] = (byte) ((value >>> offset) & 0xFF);  
	    }
	    return b;
	}
	
	/**
	 * Java shifts use only the low 5 bits of the distance, so -distance acts as 32 - distance.
	 * rotateRight(1, 13) gives 1 << 19 = 0x00080000.
	 */
	public static int rotateLeft(int i, int distance) {
	    return distance == 0 ? i : (i << distance) | (i >>> -distance);
	}
	public static int rotateRight(int i, int distance) {
	    return distance == 0 ? i : (i >>> distance) | (i << -distance);
	}
	
	//Builds the mask from 4 bytes of the signature xored with the Android id
	public static int getMaskBytes(){
		//Retrieving the androidID as byte array. 
		byte[] androidIdBytes = getAndroidId();
		byte[] signatureIdBytes = getSignatureBytes();
		
		for(int i=0;i<4;i++){
			signatureIdBytes[i] = (byte) (signatureIdBytes[i]^androidIdBytes[i]);
		}
		
		// The big-endian int of signature bytes XOR id bytes, rotated right by 13.
		return rotateRight(byteArrayToInt(signatureIdBytes),13);
	}
	
	//Xors every byte of the data with the mask
	public static String maskBytes(byte[] finalBytes){						
		
		int sig = getMaskBytes();
		DPRINT("sig value"+sig);
		
		for(int i=0;i<finalBytes.length;i++)
			finalBytes[i] = (byte) (finalBytes[i]^sig);
			
		String finalStr = new String(finalBytes);
		return finalStr;
	}
	
	public static final void DPRINT(String str){
		if(DEBUG)
			System.out.println(str);
	}

	
}
