/*
 * Runs the live-tuning update cycle: a background service thread asks a server which files and
 * packs changed, downloads them into a temp folder, then installs them into a live directory on
 * internal or external storage. All state is static and shared between the caller's thread, the
 * service thread and UI callbacks, so init must run before the other entry points, which read the
 * fields it sets; getAndExecuteCommands then starts a check. The server's JSON reply is parsed
 * into the in-memory Mock_FilesDB tables, and the download and install passes walk those tables,
 * comparing CRCs and pack versions with the record kept through SQLDBManager. Results reach the
 * app through the listener and the busy-state screen, and stop clears bAlive so the service thread
 * ends and reset clears the counters.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.file.DataFile;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebConnectionListener;
import com.zenlelor.util.net.WebError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class to be called PUBLIC when LiveTuning feature is needed.
 *
 */
public class LiveTuningUpdateManager
{
    public static void setWifiThreshold(long wifiThreshold)
    {
        m_WifiThreshold = wifiThreshold;
    }

    /**
     * Pauses the single connection used for both the update request and the file downloads, so
     * init must have created it first.
     */
    static void pauseDownload()
    {
        m_pHTTPWebConn.pauseConnection();
    }

    /**
     * Counterpart of pauseDownload on the same shared connection; it also needs init to have run.
     */
    static void resumeDownload()
    {
        m_pHTTPWebConn.resumeConnection();
    }

    /**
     * Updates the Mock FileSystem from the latest JSON retrieved from the web
     * server.
     *
     * @param updateJSON
     *            Latest JSON from server.
     */
    private static void updateDB_JSONUpdate(JSONObject updateJSON) throws JSONException
    {
        Context pContext = m_pMainActivity;
        int nTotalFiles = 0;

        // m_nTotalSize is rebuilt from zero on every response as the sum of the "size" values of
        // all non-SQL entries, loose files and pack files alike; it is the download byte count
        // used for the temp space check below and for the progress maximum.
        m_nTotalSize = 0;
        
        // A missing key throws JSONException, which the service thread catches and reports as a
        // download error; entries added to the static tables before the failure stay there.
        JSONObject update = updateJSON.getJSONObject(LiveTuningUpdateManager.UPD_UPDATE);
        JSONArray fileArray = update.getJSONArray("file");
        JSONArray packArray = update.getJSONArray(LiveTuningUpdateManager.UPD_PACK);
        
        // The server's app version is persisted right away, so the next request's "appver" field
        // carries it even if this update is never installed.
        setConfigValue(LiveTuningUpdateManager.UPD_APPVER, update.getString(LiveTuningUpdateManager.UPD_APPVER));
        
        // Files listed outside any pack are collected in a pack with version 0 stored under the
        // key "null"; both passes handle that pack first and then skip it in their pack loops.
        PackSpec nullPackSpec = new PackSpec();
        nullPackSpec.Version = 0;
        for (int i = 0; i < fileArray.length(); i++)
        {            	
            long sz = addFileToDB(fileArray.getJSONObject(i), nullPackSpec);
            m_nTotalSize += sz;
        }
        Mock_FilesDB.Tables.Packs.put("null", nullPackSpec);
        nTotalFiles += nullPackSpec.Files.size();
        UtilLog.i("Pack Length", "" + packArray.length());
        for (int i = 0; i < packArray.length(); i++)
        {
            JSONObject crtPack = packArray.getJSONObject(i);
            PackSpec packSpec = new PackSpec();
            
            // The version arrives as a string and is parsed here; a pack whose server version is
            // not higher than the one in the SQL table is skipped by both passes.
            packSpec.Version = Integer.parseInt(crtPack.getString(LiveTuningUpdateManager.UPD_PACK_VERSION));

            JSONArray packFileArray = crtPack.getJSONArray("file");
            for (int j = 0; j < packFileArray.length(); j++)
            {
            	long sz = addFileToDB(packFileArray.getJSONObject(j), packSpec);
            	m_nTotalSize += sz;
            	UtilLog.i("File SIZE (" + i + " , " + j + ")", "" + packFileArray.getJSONObject(j).toString() + " , " + packSpec.toString() + " , " + sz);
            }
            // Packs are keyed by "name"; a name repeated in the response replaces the earlier
            // PackSpec, while the earlier pack's file specs remain in the Files table.
            Mock_FilesDB.Tables.Packs.put(crtPack.getString(LiveTuningUpdateManager.UPD_PACK_NAME), packSpec);
            nTotalFiles += packSpec.Files.size();
        }
        
        // Free space on each store is available blocks times block size, multiplied as long so
        // large stores cannot overflow int; for example 25,600 blocks of 4,096 bytes give
        // 104,857,600 bytes. External storage counts as 0 unless it is mounted.
        String state = Environment.getExternalStorageState();
		long freeC = 0;
		String s1 = "";
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			s1 = Environment.getExternalStorageDirectory().getPath();
			StatFs statfsC = new StatFs(s1);
			freeC = (long)statfsC.getAvailableBlocks() * (long)statfsC.getBlockSize();
		}
		
		String s2 = pContext.getFilesDir().getPath();
		StatFs statfsM = new StatFs(s2);
		long freeM = (long)statfsM.getAvailableBlocks() * (long)statfsM.getBlockSize();
		
		// Check where to save temporary downloaded files
		if (freeM > m_nTotalSize)
		{
			// Internal storage wins whenever it can hold the whole download and the external
			// storage root is the fallback; with 30 MB to download, 20 MB free internally and 500
			// MB on a mounted card, the temp files go to the card. If neither fits, m_bNoMemory is
			// set and the service thread reports the shortage.
			m_pTempDirectoryName = m_pInternalDirectory;
		}
		else if (freeC > m_nTotalSize)
		{
			m_pTempDirectoryName = s1;
		}
		else
		{
			m_bNoMemory = true;
		}
		// The appended "temp" folder is why getTempDirAbsolutePath plus a temp-relative name later
		// locates a downloaded file.
		m_pTempDirectoryName += "/temp";
		UtilLog.i("TMP DIR", m_pTempDirectoryName);
		UtilLog.i("TMP Size", "" + m_nTotalSize);
		
		// Only a positive total flags an update, so a response whose entries all have size 0, such
		// as one holding only SQL commands, runs those commands during parsing and reports no
		// update.
		if (m_nTotalSize > 0)
			m_bUpdateAvailable = true;
	}
	
	/**
	 * Reloads the private config file on every call rather than caching it, and returns null when
	 * the file does not exist yet, when it holds no map, or when the key is absent.
	 */
	private static String getConfigValue(String value)
	{
		String strValue = null;
		boolean bConfigExists = m_pDMConfig.loadDataFilePrivate(m_pMainActivity, CONFIG_FILE);
		
		if (bConfigExists == true)
		{
			HashMap<String, String> hmConfig;

			hmConfig = m_pDMConfig.readHash();
			if (hmConfig != null)
				strValue = hmConfig.get(value);
		}
		
		return strValue;
	}
	
	/**
	 * Read-modify-write of the config map: loads the file, installs an empty map when there is
	 * none, puts the entry and saves. Save failures are printed and not rethrown.
	 */
	private static void setConfigValue(String key, String value)
	{
		HashMap<String, String> hmConfig;
		
		m_pDMConfig.loadDataFilePrivate(m_pMainActivity, CONFIG_FILE);
		
		hmConfig = m_pDMConfig.readHash();
		if (hmConfig == null)
		{
			hmConfig = new HashMap<String, String>();
			m_pDMConfig.writeHash(hmConfig);
		}
		hmConfig.put(key, value);
		try
		{
			m_pDMConfig.saveDataFile();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * Return true if an update is required.
     */
    public static boolean isUpdateAvailable()
    {
    	// Set by updateDB_JSONUpdate when a parsed response declares a positive download size.
    	return m_bUpdateAvailable;
    }
    
    /**
     * Used to resume the SDK operation after NLT
     */
    public static void resumeAfterNLT()
    {
		// The only place the update flag is cleared; neither a finished install nor reset clears
		// it.
		m_bUpdateAvailable = false;
    }

    /**
     * Adds the definition of a file (one of the nodes from the JSON returned by
     * the Webserver to the DB. The filename will be used as Key.
     *
     * @param fileCmd
     *            The JSON node representing the file definition.
     * @param pack
     *            Pack where to add the file.
     */
    private static long addFileToDB(JSONObject fileCmd, PackSpec pack)
    {
    	long size = 0;
        JSONMessagePayload cmdPayload = new JSONMessagePayload(fileCmd);
        final String command = cmdPayload.getPayloadStringValue(LiveTuningUpdateManager.CMD_COMMAND);

        // SQL entries run immediately, during parsing and before any file is downloaded, and are
        // neither stored nor counted, so they add 0 to the size total. This match is
        // case-sensitive, unlike the COPY and DEL checks in the passes.
        if (LiveTuningUpdateManager.CMD_COMMAND_SQL.equals(command))
        {
            SQLDBManager.executeSQL(cmdPayload.getPayloadStringValue(LiveTuningUpdateManager.CMD_SQL_BODY));
        }
        else
        {
            // Every other command, including DEL and any unknown one, becomes a FileSpec keyed by
            // its "dest" path; a destination listed twice keeps only the last spec in the Files
            // table.
            FileSpec fileSpec = new FileSpec();

            fileSpec.Command = command;
            fileSpec.Overwrite = cmdPayload.getPayloadBooleanValue(LiveTuningUpdateManager.CMD_OVERWRITE);
            fileSpec.Source = cmdPayload.getPayloadStringValue(LiveTuningUpdateManager.CMD_SOURCE);
            fileSpec.CRC = cmdPayload.getPayloadLongValue("crc");
            // Any non-zero "unzip" value marks the download as an archive to extract into the
            // destination's folder.
            fileSpec.Unzip = cmdPayload.getPayloadIntValue("unzip") == 0 ? false : true;
            // The size is taken as the server declares it, not measured; it feeds the download
            // total and, for plain copies, the install total.
            fileSpec.Size = cmdPayload.getPayloadLongValue("size");

            Mock_FilesDB.Tables.Files.put(cmdPayload.getPayloadStringValue(LiveTuningUpdateManager.CMD_DESTINATION), fileSpec);
            pack.Files.add(cmdPayload.getPayloadStringValue(LiveTuningUpdateManager.CMD_DESTINATION));
            size = fileSpec.Size;
        }
        
        return size;
    }

    /**
     * Returns true if the operation was started and is done, false if the
     * operation was never started or is started and is not complete yet.
     */
    public static boolean isOperationDone()
    {
        // Nothing in this class clears m_bStarted, so once the busy screen has been launched or a
        // run has finished, this reports only whether a check is in progress.
        return m_bStarted && m_bUpdating == false;
    }
    
    private static Hashtable<String, String> getStoredFiles()
    {
    	// Builds the request parameters: the installed-files JSON from the SQL table, the app
    	// version saved from the last response, and the trigger. An absent app version is sent as
    	// the text "null" through string concatenation, while a null trigger makes Hashtable.put
    	// throw NullPointerException, since Hashtable rejects null values.
    	Hashtable<String, String> htStoredFiles = new Hashtable<String, String>();
    	String appVer = getConfigValue(LiveTuningUpdateManager.UPD_APPVER);
    	String jsonFiles = SQLDBManager.generateFileStringJSON();
    	
    	htStoredFiles.put("json", jsonFiles);
    	htStoredFiles.put("appver", appVer + "");
    	htStoredFiles.put("trigger", strTrigger);
    	
    	return htStoredFiles;
    }

    /**
     * Initializes the Manager class that will handle live tuning.
     *
     * @param mainActivity
     *            Context to android activity which called init method.
     */
    public static void init(Activity mainActivity, String liveDirName)
    {
    	// Guarded by the config object, so repeat calls are ignored while it exists; reset sets it
    	// back to null when a service thread ends.
    	UtilLog.i("LIVETUNING", "INIT");
        if (m_pDMConfig == null)
        {
            m_pMainActivity = mainActivity;
            m_pLiveDir = liveDirName;
            m_pInternalDirectory = mainActivity.getFilesDir().getPath();
            m_pDMConfig = new DataFile();
            
			// A stored SaveDirNLT means an earlier run chose a location; on first use the bare
			// directory name is stored instead. m_pLiveDirectoryName equal to m_pLiveDir is the
			// marker, tested throughout the class, that no location has been chosen yet.
			m_pLiveDirectoryName = getConfigValue(LiveTuningUpdateManager.SAVE_DIR_NLT);
			if (m_pLiveDirectoryName == null)
			{
				m_pLiveDirectoryName = liveDirName;
				setConfigValue(LiveTuningUpdateManager.SAVE_DIR_NLT, m_pLiveDirectoryName);
			}
			
			// getExternalFilesDir returns null when shared storage is unavailable, which leaves
			// m_pExternalDirectory null; the service thread rebuilds it after the card comes back
			// from USB sharing.
			File fDownloadDir = mainActivity.getExternalFilesDir(null);
			if (fDownloadDir != null)
				m_pExternalDirectory = fDownloadDir.getPath() + "/" + liveDirName;
			
			m_pInternalDirectory = mainActivity.getFilesDir().getPath() + "/" + liveDirName;
			// The Handler binds to the Looper of the calling thread, so init must run on a thread
			// that has one, normally the main thread; startBusyState posts its UI work through it.
			BusyStateHandler = new Handler();
			
			UtilLog.i("INTERNAL", m_pInternalDirectory);
			UtilLog.i("EXTERNAL", "" + m_pExternalDirectory);
			UtilLog.i("DIRECTORY", m_pLiveDirectoryName);
			// Provisional temp location only; updateDB_JSONUpdate replaces it for each response
			// with a folder on whichever store can hold the download.
			m_pTempDirectoryName = Environment.getDataDirectory().getPath() + "/temp";
			
            m_pHTTPWebConn = new WebConnection();

            // Opens the SQL record of installed files, their CRCs and pack versions, which both
            // passes read and the install pass writes.
            SQLDBManager.createOrOpenDB(mainActivity, UniteFiles.FILES_PRIVATE);

            // One listener serves every transfer made on this shared connection.
            m_pHTTPWebConn.setWebConnectionListener(new WebConnectionListener()
            {

                @Override
                public void onDownloadedData(WebConnection conn, byte[] buffDownloadedData, int copiedSize, long totalDownloadSize)
                {
                	// Download progress accumulates across all files into m_nCurrentSize, the same
                	// counter the install pass later resets to 0 and reuses.
                	m_nCurrentSize += copiedSize;
                	BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                }

                @Override
                public void onError(int nStatus)
                {
                	// Errors on any transfer show a retry message and cancel the busy screen from
                	// this callback.
                	UtilLog.i("ERROR", "NO CONNECTIVITY");
            		BusyStateActivity.setErrorMessage("Download file error. Please retry.");
					BusyStateActivity.cancel();
                }
            });
        }
    }

    /**
     * Instance method, unlike the rest of the class; it is true once a location has been chosen,
     * meaning the live directory no longer equals the bare directory name.
     */
    public boolean wasMandatoryUpdateSuccessful()
    {
    	return !m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir);
    }
    
    /**
	 * Returns absolute Download directory.
	 */
	public static String getDownloadDirAbsolutePath()
	{
		// Before a location is chosen this is only the bare directory name given to init, not an
		// absolute path.
		return m_pLiveDirectoryName;
	}
	
	/**
	 * Returns absolute Temp directory.
	 */
	public static String getTempDirAbsolutePath()
	{
		// Holds the provisional path from init until a server response has been parsed.
		return m_pTempDirectoryName;
	}
	
	/**
	 * Returns relative Download directory.
	 * This is *NOT* relative to project directory. It's just the directory name.
	 * You must take absolute path and go up until you get to the directory.
	 */
	public static String getLiveDirName()
	{
		return m_pLiveDir;
	}

	/**
	 * Returns relative Download directory.
	 * This is *NOT* relative to project directory. It's just the directory name.
	 * You must take absolute path and go up until you get to the directory.
	 */
	public static String getDownloadDirRelativePath()
	{
		// Reads SaveDirNLT from the config file on each call; it holds the bare name until a
		// location is chosen and the chosen location's full path afterwards.
		return getConfigValue(LiveTuningUpdateManager.SAVE_DIR_NLT);
	}
	
    /**
     * Executes changes one by one on the DB.
     */
    private static boolean executeDB_JSONDownload()
    {
        // First pass: fetches each needed file into the temp folder and sums m_nTotalUnzippedSize,
        // the bytes the install will write, which executeDB_JSONUpdate checks against free space.
        // It returns false when stopped or when any pack file fails, while failed loose files
        // leave the result unchanged.
        boolean packSuccess = true;
        
        m_nTotalUnzippedSize = 0;

        // The "null" pack is present here because updateDB_JSONUpdate stores it for every parsed
        // response.
        PackSpec nullPackSpecDownload = Mock_FilesDB.Tables.Packs.get("null");
        Iterator<String> nullFileIterator = nullPackSpecDownload.Files.iterator();
        while (nullFileIterator.hasNext())
        {
            String filename = nullFileIterator.next();

            // bAlive is rechecked before each file, so stop() or a cancel on the busy screen ends
            // the pass between files.
            if (bAlive == false)
            {
                return false;
            }

            final FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
                    	
            String tempFile;
            // The File is resolved for the temp location; when its path lies under the temp
            // folder, the part after the folder becomes the temp-relative name, so
            // "/x/temp/a/b.zip" under "/x/temp" gives "/a/b.zip".
            final File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.LIVE_TUNING_TEMP);
        	tempFile = outFile.getName();
        	if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
        	{
        		tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());
        	}
        	
            if (LiveTuningUpdateManager.CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
            {
                // A loose file is fetched only when it is missing or marked overwrite and its
                // recorded CRC differs from the server's; it belongs to no pack, hence the null
                // argument.
                final long dbCRC = SQLDBManager.getFilesDB_FileCRC(filename, null);

                if ((!outFile.exists() || fileSpec.Overwrite) && (dbCRC != fileSpec.CRC))
                {
	                // Loose files are downloaded under their bare file name, not their relative
	                // path, which is the name the install pass looks for.
	                if (downloadToTemp(fileSpec.Source, outFile.getName(), fileSpec.CRC, fileSpec.Size))
	                {
	                    if (fileSpec.Unzip)
	                    {
	                        final String tmpFilePath = getTempDirAbsolutePath() + "/" + tempFile;

	                        // The archive is opened here only to read its uncompressed size; unzip
	                        // is called only in the install pass.
	                        final Decompress d = new Decompress(tmpFilePath, outFile.getParent());

	                        m_nTotalUnzippedSize += d.getUncompressedTotalSize();
	                    }
	                    else
	                    {
	                    	// Plain files count their declared size as install bytes.
	                    	m_nTotalUnzippedSize += fileSpec.Size;
	                    }
	                }
                }
            }
        }
        
        // Proceed on packs
        Set<String> packNamesSetDownload = Mock_FilesDB.Tables.Packs.keySet();
        // HashMap key order is unspecified, so packs are processed in no fixed order.
        Iterator<String> packNamesDownload = packNamesSetDownload.iterator();
        packSuccess = true;
        while (packNamesDownload.hasNext())
        {
            if (bAlive == false)
            {
                return false;
            }

            String crtPackName = packNamesDownload.next();
            if (crtPackName.equals("null")) continue; // its files were downloaded above
            PackSpec crtPackSpec = Mock_FilesDB.Tables.Packs.get(crtPackName);
            // A pack missing from the SQL table counts as version -1, so any new pack, even one at
            // version 0, is downloaded.
            PackSpec dbPackSpec = SQLDBManager.getPacksTable_PackSpec(crtPackName);
            int dbPackVersion = -1;

            if (dbPackSpec != null)
            {
                dbPackVersion = dbPackSpec.Version;
            }

            if (crtPackSpec.Version <= dbPackVersion)
            {
                UtilLog.d(TAG, "Pack " + crtPackName + " is up to date.");
                continue;
            }

            // Set dbPack to version -1 until we know commit successfully all
            // files from the pack.
            SQLDBManager.updatePacksTable(crtPackName, -1);

            UtilLog.d(TAG, "Updating pack " + crtPackName + " to version " + crtPackSpec.Version);

            for (Iterator<String> packFileIterator = crtPackSpec.Files.iterator(); packFileIterator.hasNext();)
            {
                String filename =  packFileIterator.next();

                UtilLog.i("pack + file", "Pack " + crtPackName + ", filename = " + filename);

                if (bAlive == false)
                {
                    return false;
                }

	            UtilLog.d(TAG, "Pack " + crtPackName + ", filename = " + filename);
	
	            final FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
	            final File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.LIVE_TUNING_TEMP);
	
	            if (LiveTuningUpdateManager.CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
	            {
	                // Inside packs the CRC is not consulted: a file is skipped only when it exists
	                // and may not be overwritten.
	                if (outFile.exists() && (! fileSpec.Overwrite))
	                {
                    	packSuccess &= true;
	                }
	                else
	                {
	                	// Pack files are downloaded under their full relative name. &= on booleans
	                	// does not short-circuit, so later files are still downloaded after a
	                	// failure, but their install size is only added while packSuccess stays
	                	// true; since packSuccess is not reset per pack, one failure makes the
	                	// whole pass return false.
	                	packSuccess &= downloadToTemp(fileSpec.Source, filename, fileSpec.CRC, fileSpec.Size);
	
	                    if (packSuccess)
	                    {
	                        if (fileSpec.Unzip)
	                        {
	                        	// For pack files the temp-relative name is derived here, only when
	                        	// an archive must be measured.
	                        	String tempFile = outFile.getName();
	                            if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
	                            {
	                            	tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length()); 
	                            }
	                            final String tmpFilePath = getTempDirAbsolutePath() + "/" + tempFile;
	                            final Decompress d = new Decompress(tmpFilePath, outFile.getParent());
	                            
	                            m_nTotalUnzippedSize += d.getUncompressedTotalSize();
	                        }
	                    	else
	                        {
	                        	m_nTotalUnzippedSize += fileSpec.Size;
	                        }
	                    }
	                }
	            }
            }
            UtilLog.i("UNZIPPED SIZE", "" + m_nTotalUnzippedSize);
            
            UtilLog.d(TAG, "packSuccess: " + packSuccess);
        }
        return packSuccess;
    }
    
    /**
     * Executes changes one by one on the DB.
     */
    private static boolean executeDB_JSONInstall()
    {
    	// Second pass: extracts or copies the downloaded temp files into the live directory and
    	// records them in the SQL table. When m_bNoMemory is set nothing is installed and true is
    	// still returned; the service thread checks m_bNoMemory itself to report the shortage.
    	PackSpec nullPackSpecInstall = null;
    	Iterator<String> nullFileIterator = null;
    	Iterator<String> packFileIterator = null;
    	if (m_bNoMemory == false)
    	{
	        nullPackSpecInstall = Mock_FilesDB.Tables.Packs.get("null");
	        nullFileIterator = nullPackSpecInstall.Files.iterator();
	        while (nullFileIterator.hasNext())
	        {
	            String filename =  nullFileIterator.next();
	
	            if (bAlive == false)
	            {
	                return false;
	            }
	
	            final FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
	            
	            // This File is resolved for the final LIVE_TUNING location, so the existence test
	            // below concerns the installed copy.
	            final File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.LIVE_TUNING);
	            // The default temp name is the bare file name, matching the name the download pass
	            // used for loose files.
	            String tempFile = outFile.getName();
	            if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
	            {
	            	tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length()); 
	            }
	        	if (LiveTuningUpdateManager.CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
	        	{
	        		final long dbCRCTest = SQLDBManager.getFilesDB_FileCRC(filename, null);
	        		// Same missing-or-overwrite and CRC test as the download pass, applied to the
	        		// installed file.
	        		if ((!outFile.exists() || fileSpec.Overwrite) && (dbCRCTest != fileSpec.CRC))
	                {
		        		boolean bInstalled;
		        		if (fileSpec.Unzip)
		                {
		            		final String tmpFilePath = getTempDirAbsolutePath() + "/" + tempFile;
	            	
		            		final Decompress d = new Decompress(tmpFilePath, outFile.getParent());
		            	
		            		// Extraction progress feeds the shared counter chunk by chunk, so the
		            		// bar advances during long archives.
		            		d.setListener(new DecompressListener() {
		        				@Override
		        				public void onProgressChanged(byte[] buffChunk, int chunkSize, long totalSize)
		        				{
		        					m_nCurrentSize += chunkSize;
		        					BusyStateActivity.setCurrentProgress(m_nCurrentSize);
		        				}
		                	});
		            		bInstalled = d.unzip();
		                }
			        	else
			        	{
			        		bInstalled = copyFromTemp(tempFile, outFile);
			        	}
		        		// The temp copy is deleted whether or not installation worked; a failure
		        		// leaves the CRC unrecorded, so the next check lists the file again and
		        		// downloads it afresh.
		        		UniteFiles.deleteFileOrDeleteOnExit(UniteFiles.createFile(m_pMainActivity, tempFile, UniteFiles.LIVE_TUNING_TEMP));
		        		if (bInstalled) // else the next check brings it again
		        			SQLDBManager.updateFilesTable(filename, null, fileSpec.CRC);
		        	}
		        }
	            else if (LiveTuningUpdateManager.CMD_COMMAND_DEL.equalsIgnoreCase(fileSpec.Command))
	            {
	                UniteFiles.deleteFileOrDeleteOnExit(outFile);
	                SQLDBManager.deleteFromFilesTable(filename, null);
	            }
	        }
    	
	        Set<String> packNamesSetInstall = Mock_FilesDB.Tables.Packs.keySet();
	        Iterator<String> packNamesInstall = packNamesSetInstall.iterator();
	        // Progress restarts from 0 for the pack files, measured against the install byte total
	        // instead of the download total.
	        m_nCurrentSize = 0;
	        if (m_nTotalUnzippedSize > 0)
	        	BusyStateActivity.startProgress(false);
	        BusyStateActivity.setMaxProgress(m_nTotalUnzippedSize);
	        
	        while (packNamesInstall.hasNext())
	        {
	            String crtPackName = packNamesInstall.next();
	            if (crtPackName.equals("null")) continue; // its files were installed above
	            PackSpec crtPackSpec = Mock_FilesDB.Tables.Packs.get(crtPackName);
	            PackSpec dbPackSpec = SQLDBManager.getPacksTable_PackSpec(crtPackName);
	            int dbPackVersion = -1;
	
	            if (dbPackSpec != null)
	            {
	                dbPackVersion = dbPackSpec.Version;
	            }
	
	            if (crtPackSpec.Version <= dbPackVersion)
	            {
	                UtilLog.d(TAG, "Pack " + crtPackName + " is up to date.");
	                continue;
	            }
	            
	            // Set dbPack to version -1 until we know commit successfully all
	            // files from the pack.
	            SQLDBManager.updatePacksTable(crtPackName, -1);
	
	            UtilLog.d(TAG, "Updating pack " + crtPackName + " to version " + crtPackSpec.Version);
	            packFileIterator = crtPackSpec.Files.iterator();
	            boolean bPackInstalled = true;
	            while (packFileIterator.hasNext())
	            {
	            	String filename =  packFileIterator.next();
	                if (bAlive == false)
	                {
	                    return false;
	                }
	
		            UtilLog.d(TAG, "SUCCESS! ->Pack " + crtPackName + ", filename = " + filename);
		        
		            final FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
		            
		            final File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.LIVE_TUNING);
		        	// Pack files default to their full relative name in temp, matching the name
		        	// downloadToTemp was given for them.
		        	String tempFile = filename;
		        	if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
		        	{
		        		tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());
		        	}
		        	
		            if (LiveTuningUpdateManager.CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command))
		            {
		        		// A kept existing file does not count against bPackInstalled, so the pack
		        		// can still reach its new version.
		        		if (outFile.exists() && (!fileSpec.Overwrite))
		                {
		            		continue;
		        		}
		        		else
		        		{
		        			boolean bInstalled;
		        			if (fileSpec.Unzip)
		                    {
		                		final String tmpFilePath = getTempDirAbsolutePath() + "/" + tempFile;
		                	
		                		final Decompress d = new Decompress(tmpFilePath, outFile.getParent());
		                    	
		                		d.setListener(new DecompressListener() {
		            				@Override
		            				public void onProgressChanged(byte[] buffChunk, int chunkSize, long totalSize)
		            				{
		            					m_nCurrentSize += chunkSize;
		            					BusyStateActivity.setCurrentProgress(m_nCurrentSize);
		            				}
		                    	});
		                		bInstalled = d.unzip();
		                    }
				        	else
				        	{
				        		// Plain copies advance progress by their declared size before
				        		// copying, since copyFromTemp reports no progress of its own.
				        		m_nCurrentSize += fileSpec.Size;
		                    	BusyStateActivity.setCurrentProgress(m_nCurrentSize);
				        		bInstalled = copyFromTemp(tempFile, outFile);
				        	}
		                    
		                    UniteFiles.deleteFileOrDeleteOnExit(UniteFiles.createFile(m_pMainActivity, tempFile, UniteFiles.LIVE_TUNING_TEMP));
		                    if (bInstalled) // else the next check brings it again
		                    	SQLDBManager.updateFilesTable(filename, crtPackName, fileSpec.CRC);
		                    // One failed file keeps the pack at version -1 in the SQL table, so
		                    // the next check sees an older version and processes the whole pack
		                    // again.
		                    bPackInstalled &= bInstalled;
			        	}
		            }
		            else if (LiveTuningUpdateManager.CMD_COMMAND_DEL.equalsIgnoreCase(fileSpec.Command))
		            {
		                UniteFiles.deleteFileOrDeleteOnExit(outFile);
		                SQLDBManager.deleteFromFilesTable(filename, crtPackName);
		            }
	            }
	            
	            // If all files were committed, set pack to the new version on the db.
	            if (bPackInstalled)
	            	SQLDBManager.updatePacksTable(crtPackName, crtPackSpec.Version);
	        }
	        // Stores the live directory if the config still holds the bare directory name; init
	        // always writes a value, so the lookup is not null.
	        if (getConfigValue(LiveTuningUpdateManager.SAVE_DIR_NLT).equalsIgnoreCase(m_pLiveDir))
	        {
	        	setConfigValue(LiveTuningUpdateManager.SAVE_DIR_NLT, m_pLiveDirectoryName);
	    	}
	    	// Removing the loose-file pack means a later pass finds it only if a new response
	    	// recreates it; the Files table and the other packs are kept.
	    	Mock_FilesDB.Tables.Packs.remove("null");
	        return true;
    	}
        return true;
    }
    
    /*
     * Execute download and install update if everything was downloaded 
     */
    private static boolean executeDB_JSONUpdate()
    {
    	// Runs the download pass, then settles where to install and runs the install pass. It
    	// returns true when there is no update, when nothing needs installing, or when the install
    	// pass ran; m_bNoMemory may still be set on a true result, which the caller checks to
    	// report a shortage.
    	boolean bSuccess = false;
    	if (m_bUpdateAvailable == false)
    	{
    		bSuccess = true; // If no update, return true
    	}
    	else
    	{
    		if (executeDB_JSONDownload() == true)
    		{
    			// Nothing to install, for example every file already current, succeeds without
    			// touching storage or the chosen location.
    			if (m_nTotalUnzippedSize <= 0)
    			{
    				bSuccess = true;
    			}
    			else
    			{
	    			String state = Environment.getExternalStorageState();
	    			UtilLog.i("SDCARD STATE", state);
	    			long freeC = 0;
	        		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
	        		{
	        			String s1 = Environment.getExternalStorageDirectory().getPath();
	        			UtilLog.i("EXTERNAL STORAGE", s1);
	        			StatFs statfsC = new StatFs(s1);
	        			freeC = (long)statfsC.getAvailableBlocks() * (long)statfsC.getBlockSize();
	        			UtilLog.i("EXTERNAL SIZE", "" + freeC);
	        		}
	        		String s2 = m_pMainActivity.getFilesDir().getPath();
	        		StatFs statfsM = new StatFs(s2);
	        		long freeM = (long)statfsM.getAvailableBlocks() * (long)statfsM.getBlockSize();
	        		UtilLog.i("INTERNAL SIZE", "" + freeM);
	        		
	        		bSuccess = true;
	        		
	    			// No location chosen yet: bit 1 means the card fits the install and bit 2
	    			// means internal storage does, strictly more free bytes than needed. With 50
	    			// MB to install, 200 MB on the card and 30 MB internal, option is 1 and the
	    			// card is used; if both exceed 50 MB, option is 3 and the player chooses.
	    			if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
	        		{
	        			int option = 0;
	        			
	        			if (freeC > m_nTotalUnzippedSize)
	        			{
	        				option += 1;
	        				m_pLiveDirectoryName = m_pExternalDirectory;
	        			}
	        			if (freeM > m_nTotalUnzippedSize)
	        			{
	        				option += 2;
	        				m_pLiveDirectoryName = m_pInternalDirectory;
	        			}
	        			
	        			if (option == 0)
	        			{
	        				m_bNoMemory = true;
	        				return false;
	        			}
	        			else if (option == 3)
	        			{
	        				// Ask player where to save
	        				BusyStateActivity.locationSet = 0;
	        				BusyStateActivity.startChooseLocation(m_nTotalUnzippedSize, freeM, freeC);
	        				// Spins on the service thread until the chooser sets locationSet; 1
	        				// selects internal storage and any other non-zero value the card.
	        				while (BusyStateActivity.locationSet == 0) {}
	        				
	        				if (BusyStateActivity.locationSet == 1)
	        					m_pLiveDirectoryName = m_pInternalDirectory;
	        				else
	        					m_pLiveDirectoryName = m_pExternalDirectory;
	        			}
	        			// The choice is saved at once, so later runs skip the chooser and check
	        			// only that location's free space.
	        			setConfigValue(LiveTuningUpdateManager.SAVE_DIR_NLT, m_pLiveDirectoryName);
	        		}
	        		else if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
	        		{
	        			if (freeC <= m_nTotalUnzippedSize)
	        			{
	        				m_bNoMemory = true;
	        			}
	        		}
	        		else if (m_pLiveDirectoryName.equalsIgnoreCase(m_pInternalDirectory))
	        		{
	        			if (freeM <= m_nTotalUnzippedSize)
	        			{
	        				m_bNoMemory = true;
	        			}
	        		}
	        		
	                if (bSuccess == true)
	                {
	                    bSuccess = executeDB_JSONInstall();
	                }
    			}
    		}
    	}
    	return bSuccess;
    }
    
    /**
     * Used by the file helpers: notifies the listener, passing whether no location has been chosen
     * yet, shows a localized error dialog and blocks the calling thread until the player taps it.
     * Without a listener it does nothing, not even the dialog.
     */
    private static void liveTunerError(String error)
    {
    	if (listener != null)
    	{
	    	listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
	    	waitForLiveTuneErrorDialog = true;
	    	BusyStateActivity.showCustomErrorDialog(LocalizedStringManager.getLocalizedString(error), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					waitForLiveTuneErrorDialog = false;
					BusyStateActivity.stop();
				}
			});
	    	// waitForLiveTuneErrorDialog is volatile, so this loop sees the write made by the
	    	// dialog's click handler on the UI thread.
	    	while (waitForLiveTuneErrorDialog) {}
    	}
    }
    
	/**
	 * Streams one URL into a file in the temp location and reports success only when the transfer
	 * ended without error and the CRC the connection computed equals the expected one. A file that
	 * cannot be opened shows the download error dialog and returns false.
	 */
	private static boolean downloadToTemp(String source, String destination, long CRC, long totalSize)
	{
		OutputStream dld_os;
		boolean success = false;

		try
		{
			UtilLog.i("Dest", destination);
			dld_os = UniteFiles.createFileOutputStream(m_pMainActivity, destination, UniteFiles.LIVE_TUNING_TEMP, false);
		}
		catch (FileNotFoundException e)
		{
			liveTunerError("NLT_DOWNLOAD_ERROR");
			return success;
		}

        if (dld_os == null)
        {
        	liveTunerError("NLT_DOWNLOAD_ERROR");
		}
        else
        {
			// Downloads run without encryption while the update request uses it, which is why the
			// service thread re-enables encryption before each request.
			m_pHTTPWebConn.addUniteInitHeader();
			m_pHTTPWebConn.enableEncryption(false);

			m_pHTTPWebConn.downloadFile(source, dld_os, totalSize);
			m_pHTTPWebConn.waitForServerResponse(-1);
	
	        if ((m_pHTTPWebConn.getError() != WebError.NO_ERROR)
			       || (m_pHTTPWebConn.getLastCrc() != CRC))
	        {
	        }
	        else
	        {
	        	success = true;
	        }
        }
        
        return success;
	}
	
	/**
	 * Copies a temp file to its final path in 1 KB chunks, truncating any existing file. On any
	 * exception it closes what was opened, deletes the partial output if the output stream had
	 * been opened, shows the update error dialog and returns false.
	 */
	private static boolean copyFromTemp(String tempFile, File outFile)
	{
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			in = UniteFiles.createFileInputStream(m_pMainActivity, tempFile, UniteFiles.LIVE_TUNING_TEMP);
			out = new FileOutputStream(outFile, false);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		}
		catch (Exception e)
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
				{
					out.close();
					UniteFiles.deleteFileOrDeleteOnExit(outFile);
				}
				liveTunerError("NLT_UPDATE_ERROR");
			}
			catch(Exception e1)
			{
				liveTunerError("NLT_UPDATE_ERROR");
			}
		}
		return false;
	}
    
    /**
     * Posts to the Handler made in init, so the busy screen is created on that thread even when
     * this is called elsewhere; calling it before init throws, since the Handler is still null.
     */
    public static void startBusyState()
    {
    	BusyStateHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				BusyStateActivity.init(m_nOrientation, m_strTitle, m_strInfoText, m_strActionText, m_busyInfo);
				// Marking started here lets isOperationDone turn true as soon as no check is
				// running.
				m_bStarted = true;
				BusyStateActivity.startBusyActivity(m_pMainActivity);
		        BusyStateActivity.setListener(new BusyStateListener()
		        {
					@Override
					public void onCancel()
					{
						// It will be handled by onClose()
						BusyStateActivity.cancel();
						// Only a running service thread is stopped; a cancel before any check
						// leaves bAlive untouched.
						if (m_pDMServiceThread != null && m_pDMServiceThread.isAlive())
			        		bAlive = false;
					}
		
					@Override
					public void onClose()
					{
						// A close after a cancel reports failure; any close stops the service loop
						// and marks the operation done.
						if (BusyStateActivity.m_bCancelPressed == true)
						{
							if (listener != null)
								listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
						}
						stop();
						UtilLog.i("START_UPDATE", "" + m_bStarted + " , " + m_bUpdating);
						m_bStarted = true;
						m_bUpdating = false;
						BusyStateActivity.stop();
					}
		        });
			}
    	});
	}

    /**
     * Checks for updates to existing files and downloads them.
     */
    public static void getAndExecuteCommands(String trigger)
    {
    	UtilLog.i("LIVETUNING", "START");
        // reset nulls the config object when a service thread ends, so it is recreated here before
        // getConfigValue and setConfigValue use it.
        if( m_pDMConfig == null)
        {
            m_pDMConfig = new DataFile();
        }
        
        // With a location chosen earlier this is a routine check, so the busy screen shows the
        // update-check text.
        if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) == false)
        {
        	m_strInfoText = "NLT_UPDATE_CHECK";
        	BusyStateActivity.setState(BusyStateActivity.eNLTStates.CHECK_UPDATES);
        }
		
        strTrigger = trigger;
        // A check already in progress makes this call a no-op. Otherwise setting m_bUpdating is
        // what starts work: a live service thread idling in its one-second sleep picks it up, and
        // a new thread is made only when none is alive.
        if (m_bUpdating == false)
        {
        	UtilLog.i("LIVETUNING", "UPDATE");
	        m_bUpdating = true;
	
	        if (m_pDMServiceThread == null || (m_pDMServiceThread.isAlive() == false))
	        {
	            m_pDMServiceThread = new Thread("LiveTuningUpdateManager-ServiceThread")
	            {
	                @Override
	                public void run()
	                {
	                    // Gives this worker thread a Looper so Android objects that need one, such
	                    // as a Handler, can be created on it.
	                    Looper.prepare();
	                    
	                    long lStart = System.currentTimeMillis();
	                    
	                    int count = 0;
	                    // Waits for the core SDK to initialize, checking every 3 seconds, and
	                    // gives up when m_nGlobalTimeout milliseconds pass or after the fourth
	                    // wait; with the default 60000 ms the four-wait limit ends it first, after
	                    // about 12 seconds. If m_bUpdating is cleared during a wait, the failure
	                    // path runs at once.
	                    while (NuCore.isInitSuccessfull() == false && m_bUpdating == true)
	                    {
                            boolean isTimeOut = (System.currentTimeMillis() - lStart > m_nGlobalTimeout);
	                    	if (isTimeOut)
	                    	{
	                    		m_bNoConnectivity = true;
	                    		LiveTuningUpdateManager.error("No connectivity!\nPlease check your settings.");
	                    		
			                	if (listener != null)
			                		listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));

			                	// Blocks until the player acknowledges the message; in the silent
			                	// no-connectivity case error() sets confirmOK itself, so the wait
			                	// ends at once.
			                	while (BusyStateActivity.confirmOK == false) {}

	                    		return;
	                    	}
	                    	
	                        try
	                        {
	                            Thread.sleep(3000);
	                        }
	                        catch (Exception e)
	                        {
	                        }

                            // Give up after the fourth failed wait
                            if (m_bUpdating && !isTimeOut && (count++ != 3))
                                continue;

			        		m_bNoConnectivity = true;
                    		LiveTuningUpdateManager.error("No connectivity!\nPlease check your settings.");
		                	if (listener != null)
		                		listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
		                	while (BusyStateActivity.confirmOK == false) {}
	                    	
                    		return;
	                    }

	                    // The game key is read from the core only after it has reported successful
	                    // initialization.
	                    m_pHTTPWebConn.addUniteInitHeader();
						m_pHTTPWebConn.enableEncryption(true);
						m_pHTTPWebConn.setEncryptionKey(NuCore.getGameKey());
	                    // Service loop: runs until stop() or a busy-screen cancel clears bAlive,
	                    // doing one check whenever m_bUpdating is set and sleeping one second
	                    // otherwise; on exit reset prepares the statics for the next thread.
	                    while( bAlive == true)
	                    {
				        	UtilLog.d("NLT_DEBUG","IN THREAD!!!");
				        	
	                    	if (m_bUpdating == true)
	                    	{
					        	String state = Environment.getExternalStorageState();
					        	BusyStateActivity.m_bSDCardOK = true;
					        	
						        // The card state matters only when the card is, or may become, the
						        // live location. While the card is shared over USB or being
						        // checked, a dialog asks to end sharing and this thread spins
						        // until the UI sets m_bSDCardOK, after which the card path is
						        // rebuilt.
						        if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) ||
						        	m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
						        {
						        	if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) == false)
						        	{
						        		if (state.equalsIgnoreCase(Environment.MEDIA_SHARED) ||
						        			state.equalsIgnoreCase(Environment.MEDIA_CHECKING))
						        		{
						        			BusyStateActivity.m_bSDCardOK = false;
					        				BusyStateActivity.startRemoveUSBDialog();
					        				while (BusyStateActivity.m_bSDCardOK == false) {}

		    					        	File fDownloadDir = m_pMainActivity.getExternalFilesDir(null);
				    						if (fDownloadDir != null)
				    							m_pExternalDirectory = fDownloadDir.getPath() + "/" + m_pLiveDir;
						        		}
						        		else
						        		{
						        			// With the card already chosen and unavailable in any
						        			// other way, the check is abandoned; clearing
						        			// m_bUpdating sends the loop back to idling.
						        			if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
						        			{
							    				m_bNoMemory = true;
						        				LiveTuningUpdateManager.error("Insert SDCard or reinstall application");
							                	if (listener != null)
							                		listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
							                	m_bUpdating = false;
							                	while (BusyStateActivity.confirmOK == false) {}
						        				continue;
						        			}
						        		}
						        	}
						        }
						        
	            				// The request carries the installed-file list, app version and
	            				// trigger as matching key and value arrays.
	            				Hashtable<String, String> htStoredFiles = getStoredFiles();

	            				String[] keys = new String[htStoredFiles.keySet().size()];
	                			 
	                			//Copying keys from Set<String> into String array.
	                			keys = htStoredFiles.keySet().toArray(keys);
	                			 
	                			//Creating an String array for storing HashMap values
	                			String[] vals = new String[htStoredFiles.values().size()];
	                			vals = htStoredFiles.values().toArray(vals);
	                		 
	                			for (int i=0; i<keys.length; i++)
	                			{
	                				UtilLog.i("KEY_VAL " + i, keys[i] + " ; " + vals[i]);	               				 
	                			}
	                			
	                			UtilLog.i("NLT ", NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning)));
						        // Encryption is enabled again because downloadToTemp turns it off
						        // for file transfers on the same connection.
						        m_pHTTPWebConn.enableEncryption(true);
	                    		m_pHTTPWebConn.sendRequest(NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning)), keys, vals);
	                            m_pHTTPWebConn.waitForServerResponse();
	                            
	                            if (m_pHTTPWebConn.getError() == WebError.NO_ERROR)
	                            {
	                                final String response = m_pHTTPWebConn.getResponseBody();
	                                
			                        UtilLog.d(TAG, "receivedResponse: " + response);
				        			UtilLog.i("RESPONSE", response);
	                                try
	                                {
	                                    // Parsing also runs SQL commands and sets the static
	                                    // tables, the size total, the temp folder and the update
	                                    // flag.
	                                    updateDB_JSONUpdate(new JSONObject(response));
	                                }
	                                catch (final JSONException e)
	                                {
	                                    UtilLog.d(TAG, "Response parsing failed.\n");
	                                    UtilLog.d(TAG, e.getStackTrace().toString());
	                                    LiveTuningUpdateManager.error("Download file error. Please retry.");
	                                    if (listener != null)
	                                    	listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
	                                    
	                                    m_bUpdating = false;
	                                    continue;
	                                }
	                                
	                                if (m_bUpdateAvailable)
	                                {
	                                	if (listener != null)
	                                		listener.onUpdateFound();
	                                	// Waits until the busy screen activity exists, so the
	                                	// progress calls below have a target.
	                                	while (BusyStateActivity.getActivity() == null) {}
	                                	
	                                	if (m_nTotalSize >= m_WifiThreshold)
	                                	{
	                                	}
	                                	BusyStateActivity.startProgress(true);
	                                	// The download progress maximum is the summed declared
	                                	// size, matched by the byte counts the connection listener
	                                	// adds.
	                                	BusyStateActivity.setMaxProgress(m_nTotalSize);
	                                }
	                                
	                                // No store could hold the temp files. On a first run this is
	                                // fatal; with a location already chosen, the player is shown
	                                // the shortfall, total minus that store's free space, so 80 MB
	                                // needed with 50 MB free shows 30 MB, and the service is told
	                                // to stop.
	                                if (m_bNoMemory)
	                                {
	                                	if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
	                                	{
		                                	LiveTuningUpdateManager.error("Not enough memory");
		                                	if (listener != null)
		                                		listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
		                                	while (BusyStateActivity.confirmOK == false) {}
		                                	m_bUpdating = false;
		                                	continue;
	                                	}
	                                	else
	                                	{
	                                		if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
	    		        					{
	                                			String s1 = Environment.getExternalStorageDirectory().getPath();
	    		        						StatFs statfsC = new StatFs(s1);
	    		        						long freeC = (long)statfsC.getAvailableBlocks() * (long)statfsC.getBlockSize();
						                		BusyStateActivity.confirmOK = false;
						                		BusyStateActivity.incomplete(m_nTotalSize - freeC, LocalizedStringManager.getLocalizedString("NLT_SD"));
	    		        					}
	    		        					else
	    		        					{
	    		        						String s2 = Environment.getDataDirectory().getPath();
	    		        						StatFs statfsM = new StatFs(s2);
	    		        						long freeM = (long)statfsM.getAvailableBlocks() * (long)statfsM.getBlockSize();
	    		        						BusyStateActivity.confirmOK = false;
						                		BusyStateActivity.incomplete(m_nTotalSize - freeM, LocalizedStringManager.getLocalizedString("NLT_MEM"));
	    		        					}
	    		        					while (BusyStateActivity.confirmOK == false) {}
	    		        					
	    		        					if (listener != null)
		                                		listener.onFailed(false);
	    		                            // stop() only clears bAlive; execution continues into
	    		                            // executeDB_JSONUpdate, whose download pass then
	    		                            // returns false at its first bAlive test, and the
	    		                            // failure branch below reports the memory error.
	    		                            LiveTuningUpdateManager.stop();
	                                	}
	                                	
	                                }

	                                // True covers success, no update and the skipped-install
	                                // shortage, so m_bNoMemory is tested again to tell them apart.
	                                if (executeDB_JSONUpdate())
	                                {
	                                    if (m_bNoMemory)
	                                    {
                                			if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
    		        					{
                                				String s1 = Environment.getExternalStorageDirectory().getPath();
    		        						StatFs statfsC = new StatFs(s1);
    		        						long freeC = (long)statfsC.getAvailableBlocks() * (long)statfsC.getBlockSize();
					                		BusyStateActivity.confirmOK = false;
					                		// This shortfall uses the install byte total instead
					                		// of the download total.
					                		BusyStateActivity.incomplete(m_nTotalUnzippedSize - freeC, LocalizedStringManager.getLocalizedString("NLT_SD"));
    		        					}
    		        					else
    		        					{
    		        						String s2 = Environment.getDataDirectory().getPath();
    		        						StatFs statfsM = new StatFs(s2);
    		        						long freeM = (long)statfsM.getAvailableBlocks() * (long)statfsM.getBlockSize();
    		        						BusyStateActivity.confirmOK = false;
					                		BusyStateActivity.incomplete(m_nTotalUnzippedSize - freeM, LocalizedStringManager.getLocalizedString("NLT_MEM"));
    		        					}
    		        					while (BusyStateActivity.confirmOK == false) {}
    		        					
    		        					if (listener != null)
	                                		listener.onFailed(false);
                                	}
	                                else
	                                {
                                		// When files were installed, the completion screen waits
                                		// for confirmation; otherwise the operation is marked
                                		// finished directly.
                                		if (m_nTotalUnzippedSize > 0)
                                		{
		                                	BusyStateActivity.confirmOK = false;
			                                BusyStateActivity.complete();
		                                	while (BusyStateActivity.confirmOK == false) {}
                                		}
                                		else
                                		{
			                                m_bStarted = true;
			                                m_bUpdating = false;
                                		}
	                                	if (listener != null)
	                                		listener.onSuccess();
	                                }
	                                // A finished update ends the service thread: the loop exits
	                                // once bAlive is false, and reset then runs.
	                                UtilLog.i("COMPLETE", "STOP");
	                                // Connectivity not required anymore, stop service
	                                LiveTuningUpdateManager.stop();
	                            }
	                            else
	                            {
		                        	// False comes from a stopped or failed download pass, or on a
		                        	// first run from no store fitting the install, which sets
		                        	// m_bNoMemory.
		                        	if (m_bNoMemory)
                                	{
		                        		LiveTuningUpdateManager.error("Not enough memory");
                                	}
		                        	else
		                        	{
		                        		LiveTuningUpdateManager.error("Pack download failed.");
		                        	}
		                        	if (listener != null)
		                        		listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
		                        	while (BusyStateActivity.confirmOK == false) {}
	                            }
	                            }
	                            else if (listener != null) // the connection's listener shows the error
	                            {
	                            	listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
	                            }
	                                // Ends the check, leaving the thread idling until stop() or
	                                // the next getAndExecuteCommands.
	                                m_bUpdating = false;
	                    	}
	                    	else
	                    	{
	    			            try
	    			            {
	    			                Thread.sleep(1000);
	    			            }
	    			            catch (InterruptedException e)
	    			            {
	    			            }
	                    	}
	                    }
	
	                    reset();
	                }
	            };
	            m_pDMServiceThread.setDaemon(true);
	            m_pDMServiceThread.start();
	        }
        }
    }

    private static void reset()
    {
        // Runs on the service thread as it exits. Setting bAlive back to true lets the next
        // service thread run, and nulling the config object reopens init and makes
        // getAndExecuteCommands create a fresh one. m_bStarted and the update flag keep their
        // values.
        m_pDMConfig = null;
        if (m_pHTTPWebConn != null)
        {
        	m_pHTTPWebConn.stopConnection();
        }
        bAlive = true;
        m_bUpdating = false;
        m_bNoMemory = false;
        m_nTotalSize = 0;
        m_nTotalUnzippedSize = 0;
        m_nCurrentSize = 0;
        m_nIcon = -1;
    }

    public static void stop()
    {
        // Tested between files in both passes and on each turn of the service loop, so work stops
        // at the next test, not immediately.
        bAlive = false;
    }

    public static void setListener(LiveTuningUpdateListener listener)
    {
        LiveTuningUpdateManager.listener = listener;
    }
    
    /**
     * Stores the busy screen settings that startBusyState applies and configures the screen at
     * once; it reads m_pLiveDirectoryName, so init must run first.
     */
    public static void setBusyStateProps(int orientation, String title, String actionText, boolean showNoConectivity, BusyStateActivity.BusyStateConfigInfo busyInfo)
    {
    	m_nOrientation = orientation;
    	m_strTitle = title;
    	m_strInfoText =  "NLT_DOWNLOAD";
    	m_strActionText = actionText;
    	// In error(), this decides whether failures on later runs are shown to the player or
    	// handled silently.
    	m_bShowNoConnectivity = showNoConectivity;
    	m_busyInfo = busyInfo;
    	
    	if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) == false)
        {
        	m_strInfoText = "NLT_UPDATE_CHECK";
        	BusyStateActivity.setState(BusyStateActivity.eNLTStates.CHECK_UPDATES);
        }
    	BusyStateActivity.init(orientation, title, m_strInfoText, actionText, busyInfo);
    }
    
    /**
     * Milliseconds allowed for the core to initialize before the service thread reports no
     * connectivity.
     */
    public static void setGlobalTimeout(int nTimeout)
    {
    	m_nGlobalTimeout = nTimeout;
    }
    
    /**
     * Routes a failure message to the busy screen. On a first run, with no location chosen, the
     * message is always shown and the screen cancelled. On later runs with showNoConnectivity off
     * it is shown only for a memory shortage and other errors just close the screen; once
     * m_bNoConnectivity is set it also stops the service, marks the operation done and sets
     * confirmOK so waiting loops go on.
     */
    private static void error(String error)
    {
        if (m_bNoConnectivity == true && m_bShowNoConnectivity == false && m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) == false)
        {
        	stop();
        	UtilLog.i("NO CONNECT", m_bStarted + " , " + m_bUpdating);
    		m_bStarted = true;
    		m_bUpdating = false;
    		BusyStateActivity.confirmOK = true;
    		BusyStateActivity.stop();
        }
        if (m_bShowNoConnectivity == false && m_bNoMemory == false && m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) == false)
        {
        	BusyStateActivity.stop();
        }
        else
        {
        	UtilLog.i("NO CONNECT", "FIRST TIME");
    		BusyStateActivity.setErrorMessage(error);
			BusyStateActivity.cancel();
        }
    }
    
    public static void stopBusyState()
    {
    	BusyStateActivity.stop();
    }
    /**
     * Abstract table representation.
     */
    static class Mock_FilesDB
    {
        static class Tables
        {
            /**
             * Packs by name, with "null" for loose files, filled by updateDB_JSONUpdate and read
             * by both passes. Apart from the "null" pack removed by the install pass, entries stay
             * between responses unless a new response reuses their keys.
             */
            static HashMap<String, PackSpec> Packs = new HashMap<String, PackSpec>();
            /**
             * File specs keyed by destination path, the same strings each PackSpec lists.
             */
            static HashMap<String, FileSpec> Files = new HashMap<String, FileSpec>();

        }
    }

    /**
     * One file entry from the response: Command is matched against COPY and DEL by the passes, CRC
     * is compared with both the downloaded data and the SQL record, and Size is the declared byte
     * count.
     */
    static class FileSpec
    {
        public String Command = null;
        public boolean Overwrite = false;
        public String Source = null;
        public long CRC = 0;
        public boolean Unzip = false;
        public long Size = 0;
    }

    /**
     * JSON keys of a file entry and its command values; COPY and DEL are matched ignoring case,
     * SQL exactly.
     */
    static final String CMD_COMMAND = "command";
    static final String CMD_COMMAND_COPY = "COPY";
    static final String CMD_COMMAND_SQL = "SQL";
    static final String CMD_COMMAND_DEL = "DEL";
    static final String CMD_OVERWRITE = "overwrite";
    static final String CMD_SOURCE = "source";
    static final String CMD_DESTINATION = "dest";

    static final String CMD_SQL_BODY = "body";

    /**
     * JSON keys of the response's "update" object and of each pack in it.
     */
    static final String UPD_UPDATE = "update";
    static final String UPD_APPVER = "appver";
    static final String UPD_PACK = "pack";
    static final String UPD_BODY = "body";
    static final String UPD_PACK_NAME = "name";
    static final String UPD_PACK_VERSION = "version";

    private static final String TAG = "LiveTuningUpdateManager";

    /**
     * Config key holding the live directory: the bare name until a location is chosen, then that
     * location's full path.
     */
    private static final String SAVE_DIR_NLT = "SaveDirNLT";
    
    private static long m_WifiThreshold = 5 * 1024 * 1024; // 5MB
    
    private static DataFile m_pDMConfig = null;
    private static Activity m_pMainActivity = null;
    /**
     * Current live directory; equal to m_pLiveDir, ignoring case, until a location is chosen,
     * which is the first-run test used across the class.
     */
    private static String m_pLiveDirectoryName = null;
    /**
     * Root for downloaded files, set per response to a "temp" folder on internal or external
     * storage.
     */
    private static String m_pTempDirectoryName = null;
    private static String m_pInternalDirectory = null;
    private static String m_pExternalDirectory = null;
    private static String m_pLiveDir = null;
    private static String strTrigger = null;
    
    
    private static WebConnection m_pHTTPWebConn = null;
    /**
     * Cleared by stop and by a cancel on the busy screen, set back to true by reset.
     */
    private static boolean bAlive = true;
    static LiveTuningUpdateListener listener = null;
    /**
     * True from getAndExecuteCommands until the check ends; the service thread idles while it is
     * false.
     */
    private static boolean m_bUpdating = false;
    private static boolean m_bStarted = false;
    private static boolean m_bNoMemory = false;
    private static boolean m_bNoConnectivity = false;
    private static Thread m_pDMServiceThread = null;
    /**
     * Declared download bytes of the last parsed response.
     */
    private static long m_nTotalSize = 0;
    /**
     * Bytes the install pass will write, summed by the download pass from archive uncompressed
     * sizes and plain file sizes.
     */
    private static long m_nTotalUnzippedSize = 0;
    /**
     * Progress counter shared by the connection callback and the extraction callbacks.
     */
    private static int m_nCurrentSize = 0;
    private static int m_nOrientation = 1;
    private static BusyStateActivity.BusyStateConfigInfo m_busyInfo = null;
    private static String m_strTitle = "";
    private static int m_nIcon = -1;
    private static String m_strInfoText = "";
    private static String m_strActionText = "";
    private static boolean m_bShowNoConnectivity = false;
    /**
     * Milliseconds; 60000 is one minute.
     */
    private static int m_nGlobalTimeout = 60000;
    private static volatile boolean waitForLiveTuneErrorDialog = false;
    
    private static boolean m_bUpdateAvailable = false;
    
    /**
     * Bound to the Looper of the thread that called init.
     */
    private static Handler BusyStateHandler;
    
    /**
     * Private data file holding the live directory and the app version from the last response.
     */
    private static final String CONFIG_FILE = "LiveTuningDM.CFG";
}
