/*
 * Keeps a sequence of values in a map with consecutive Integer keys and persists that map with
 * Java serialization. A load call records the context, filename and storage type that saveDataFile
 * reuses, and it reads the map through a stream limited to the expected classes. It then sets the
 * write counter to the map size, so new writes are appended. Each write stores its value at the
 * write counter, and each read casts the value at the read counter, so reads must follow the type
 * and order of the writes.
 */
package com.zenlelor.util.file;

import android.content.Context;

import com.zenlelor.nusdk.file.UniteFiles;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

// The DataFile class stores simple data entries on the device as a serialized map.
// The DataFile is not compressed in any way and can be modified.
// Entries are read back in the order they were written.
public class DataFile {
	/**
	 * Set by the last load; any value other than NO_ERROR makes every read return null or
	 * Integer.MIN_VALUE until the next load.
	 */
	private int		m_iDataError;
	
	private HashMap<Integer,Object> 	m_InternalDataFile;
	private int							m_iWriteEntryCounter;
	private int							m_iReadEntryCounter;
	private String						m_Filename;
	private Context						m_FileContext;
	private int 						m_iStorageType;

	public DataFile(){
		m_iDataError = UniteFiles.NO_ERROR;
	}

	// Loads from private app storage
	public boolean loadDataFilePrivate(Context context, String filename){
		return loadDataFile(context, filename, UniteFiles.FILES_PRIVATE);
	}

	// Loads from cache storage
	public boolean loadDataFileFromCache(Context context, String filename){
		return loadDataFile(context, filename, UniteFiles.CACHE_PRIVATE);
	}

	// Loads from SD card storage
	public boolean loadDataFileFromSDCard(Context context, String filename){
		return loadDataFile(context, filename, UniteFiles.CACHE_PUBLIC);
	}

	private boolean loadDataFile(Context context, String filename, int iStorageType){
		//Reset our counters and data
		m_iDataError = UniteFiles.NO_ERROR;
		m_iWriteEntryCounter = 0;
		m_iReadEntryCounter = 0;
		m_Filename = filename;
		m_FileContext = context;
		m_iStorageType = iStorageType;

		boolean result = false;
		try {
			FileInputStream	fis = UniteFiles.createFileInputStream(m_FileContext, m_Filename, m_iStorageType);
			ObjectInputStream in = createDataInputStream(fis);
			// A class outside the allowed set raises InvalidClassException, which is an
			// IOException and so lands in the IOException branch below.
			m_InternalDataFile = (HashMap<Integer,Object>) in.readObject();
			in.close();

			result = true;
		}
		catch(FileNotFoundException fnfe){
			// We didn't find the file, we'll create it later.
			m_InternalDataFile = new HashMap<Integer,Object>();
			// The error stays set, so reads on a new file fail while writes and saves still work.
			m_iDataError = UniteFiles.FILE_NOT_FOUND_ERROR;
		}
		catch(IOException ioe){
			ioe.printStackTrace();
			m_iDataError = UniteFiles.IO_EXCEPTION_ERROR;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Unreadable file: start with an empty map
		if (m_InternalDataFile == null)
			m_InternalDataFile = new HashMap<Integer,Object>();

		// After loading a file with 3 entries, the next write uses key 3, after the stored
		// entries.
		m_iWriteEntryCounter = m_InternalDataFile.size();
		return result;
	}

	// Reads only the types that the write methods store: the entry map, its keys, strings and byte arrays
	private static ObjectInputStream createDataInputStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Number is allowed because reading an Integer also resolves its superclass, and
				// "[B" is the JVM name of byte[].
				if (!name.equals("java.util.HashMap") && !name.equals("java.lang.Integer")
						&& !name.equals("java.lang.Number") && !name.equals("java.lang.String")
						&& !name.equals("[B"))
					throw new InvalidClassException(name, "Unexpected class in data file");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in data file");
			}
		};
	}

	// Flush the data to disk and clean up
	public void saveDataFile() throws IOException{
		// Uses the filename, context and storage type stored by the last load, so a load must come
		// first.
		FileOutputStream fos = UniteFiles.createFileOutputStream(m_FileContext, m_Filename, m_iStorageType, false);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		out.writeObject(m_InternalDataFile);
		out.close();
		fos.close();
	}
	
	public void writeString(String value){
		Integer entryKey = new Integer(m_iWriteEntryCounter);

		m_InternalDataFile.put(entryKey, value);
		m_iWriteEntryCounter++;
	}
	
	public void writeHash(HashMap<String, String> value){
		Integer entryKey = new Integer(m_iWriteEntryCounter);
		
		m_InternalDataFile.put (entryKey, value);
		m_iWriteEntryCounter++;
	}

	public void writeBytes(byte[] value, int length){
		Integer entryKey = new Integer(m_iWriteEntryCounter);
		
		m_InternalDataFile.put (entryKey, value);
		m_iWriteEntryCounter++;
	}

	public void writeInt(int value){
		// Stores the value big-endian, so 0x12345678 gives 0x12, 0x34, 0x56, 0x78. The left shift
		// pushes the higher bytes out, and the byte cast keeps only the low 8 bits, so the sign
		// fill from >> has no effect.
		byte[] byteArr = {(byte)(value>>24),(byte)(value<<8>>24),(byte)(value<<16>>24),(byte)(value<<24>>24)};

		writeBytes(byteArr, 4);
	}

	public String readString(){
		String	value;
		
		if (m_iDataError != UniteFiles.NO_ERROR){
			value = null;
		}
		else {
			// The entry at this key must be a String, and a missing key gives null while the
			// counter still advances.
			value = (String)m_InternalDataFile.get(new Integer(m_iReadEntryCounter));
			
			m_iReadEntryCounter++;
		}
		
		return value;
	}

	public HashMap<String, String> readHash(){
		HashMap<String, String> value;
		
		if (m_iDataError != UniteFiles.NO_ERROR){
			value = null;
		}
		else {
			value = (HashMap<String, String>)m_InternalDataFile.get(new Integer(m_iReadEntryCounter));
			
			m_iReadEntryCounter++;
		}
		
		return value;
	}

	public byte[] readBytes(){
		byte[] value;
		
		if (m_iDataError != UniteFiles.NO_ERROR){
			value = null;
		}
		else {
			value = (byte[])m_InternalDataFile.get(new Integer(m_iReadEntryCounter));
			
			m_iReadEntryCounter++;
		}
		
		return value;
	}

	public int readInt(){
		int value;

		if (m_iDataError != UniteFiles.NO_ERROR){
			value = Integer.MIN_VALUE;
		}
		else {
			byte[] byteArr = (byte[])m_InternalDataFile.get(new Integer(m_iReadEntryCounter));
			// Masking undoes the sign extension of each byte. For -1, every stored byte is 0xFF,
			// each masked term is 255 shifted into place, and the sum wraps back to -1.
			value =
				((byteArr[0]&0xff)<<24)	+
				((byteArr[1]&0xff)<<16) 	+
				((byteArr[2]&0xff)<<8)	+
				((byteArr[3]&0xff)<<0);

			m_iReadEntryCounter++;
		}

		return value;
	}
}
