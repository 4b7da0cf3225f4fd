/*
 * Static logging helpers that send messages to Android's Log when Log.isLoggable allows the tag
 * and level, and can also append them to a file on external storage. The file's directory and name
 * are shared statics guarded by logFileStateLock. Writes and deletes are serialized on
 * logFileWriteLock, which is taken before the state lock when both are held. Two static timestamps
 * give simple elapsed-time profiling.
 */
package com.zenlelor.util.log;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public final class UtilLog {

	private static File 			logFileDir		= null;
	private static String 	logFileName		= "namco.log";
	private static Object 	logFileStateLock= new Object();
	private static Object	logFileWriteLock= new Object();
	
	private static long startTime = 0;
	private static long endTime = 0;
	
	/**
	 * The target print only acts on Log, File and LogAndFile, so Unknown sends the message
	 * nowhere.
	 */
	public enum eOutTarget
	{
		Unknown(0),
		Log(1),
		File(2),
		LogAndFile(4);
		
		private int val = 0;
		eOutTarget(int val){
			this.val = val;
		}
	};

	public static void d(String tag, String msg) {
		print(Log.DEBUG, tag, msg);
	}
	
	public static void i(String tag, String msg) {
		print(Log.INFO,tag, msg);
	}
	
	public static void w(String tag, String msg) {
		print(Log.WARN,tag, msg);
	}
	
	public static void e(String tag, String msg) {
		print(Log.ERROR,tag, msg);
	}

	public static void print(int logLevel,String tag, String msg) {
		// Android's default threshold for a tag is INFO, so DEBUG messages are dropped unless that
		// tag's level has been lowered.
		if (Log.isLoggable(tag, logLevel)) {
            switch (logLevel) {
                case Log.DEBUG :
                    Log.d(tag, msg);
                    break;
                case Log.INFO :
                    Log.i(tag, msg);
                    break;
                case Log.WARN :
                    Log.w(tag, msg);
                    break;
                case Log.ERROR :
                    Log.e(tag, msg);
                    break;
                // VERBOSE, ASSERT and any other level are not printed.
                default:
                    break;
            }
		}
	}
	
	/**
	 * Writes out message depending on the flag outTargets. 
	 *
	 * @param outTargets Options Log, Log File or both.
	 * @param logLevel   Log.INFO Log.DEBUG Log.ERROR ...etc
	 * @param tag        Tag of log.
	 * @param msg        Message inside log.
	 */
	public static synchronized void print(eOutTarget outTargets,int logLevel,String tag, String msg) 
	{
		if (outTargets == eOutTarget.Log || outTargets == eOutTarget.LogAndFile)
			print(logLevel, tag, msg);
			
		if( outTargets == eOutTarget.File 	  || outTargets == eOutTarget.LogAndFile )
			writeToLogFile(logLevel, tag, msg);
	}


	/**
	 * Appends text to the log file.
	 * 
	 * @param s text to append. 
	 * @return whether log was written to log file.
	 */
	public static boolean writeToLogFile(String s)
	{
		boolean success = true;
		
		try {
			
			synchronized(logFileWriteLock)
			{
				File logFile = getLogFile();
				
				// The true argument opens the file in append mode, which keeps earlier entries.
				FileWriter fw = new FileWriter(logFile, true);
				
				fw.write(s);
		
				fw.flush();
				fw.close();
				
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			success = false;
			
		} 
		
		return success;
	}
	
	public static boolean writeToLogFile(int logLevel,String tag, String msg)
	{
		// Log.WARN, "Net", "timeout" becomes "WARN: Net: timeout", with no line separator added.
		return writeToLogFile(logLevelToString(logLevel) +": " + tag + ": " + msg);
	}
	
	/**
	 * Clears Log File
	 * 
	 * 
	 */
	public static boolean clearLogFile()
	{
	
		boolean result = true;

		try {

			synchronized (logFileWriteLock) {
				// getLogFile creates the file when it is missing before it is deleted here, and
				// the result is false only when an exception is thrown.
				File aFile = getLogFile();
				
				aFile.delete();			

			}

		} catch (Exception e) {

			e.printStackTrace();
			result = false;

		}
		
		return result;
	}


	public static void startProf()
	{
	  startTime = SystemClock.uptimeMillis();
	  endTime = SystemClock.uptimeMillis();
	}
	
	public static void endProf(String name)
	{
	  endTime = SystemClock.uptimeMillis();
	  // Shows the elapsed uptime in milliseconds since the last startProf at INFO level. The
	  // timestamps are shared statics, so an overlapping startProf replaces the start time.
	  i("PROFILE_TIME", "******* " + name + ": " + (endTime - startTime));
	}	

	private static File getLogFile() throws IOException
	{
		File aFile = null;
		
		synchronized(logFileStateLock)
		{
			if(logFileDir==null){
				// The directory is resolved on first use unless setFileLogInfo has already set it.
				logFileDir = Environment.getExternalStorageDirectory();
			}
			
			aFile = new File(logFileDir, logFileName);
		
		}
		
		if(!aFile.exists())
		{
			if(!aFile.createNewFile())
			{
				// Callers catch this exception and turn it into a false result.
				throw new FileNotFoundException("Failed to create log file " + logFileName);
			}
		}
		
		return aFile;
	
	}
	
	public void setFileLogInfo(File file, String filename)
	{
		synchronized(logFileStateLock)
		{
			// Takes effect on the next write or clear, because getLogFile reads both fields every
			// time.
			logFileDir = file;
			logFileName = filename;
		}
	}
	
	private static String logLevelToString(int logLevel)
	{
		String level = "";
		
		switch (logLevel)
		{
		case Log.VERBOSE :
			level = "VERBOSE";
			break;
		case Log.INFO :
			level = "INFO:";
			break;
		case Log.WARN :
			level = "WARN";
			break;
		case Log.ERROR :
			level = "ERROR";
			break;
		case Log.ASSERT :
			level = "ASSERT";
			break;
		default :
			// Levels without a case, such as DEBUG, give an empty prefix.
			level = "";

		}
		
		return level;
	}
}
