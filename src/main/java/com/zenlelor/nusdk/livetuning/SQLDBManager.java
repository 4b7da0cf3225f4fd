/*
 * Stores per-pack file checksums, pack versions and queued events in one SQLite database reached
 * through a single static helper. createOrOpenDB must run first: it chooses between the app's
 * default database location and a file placed by UniteFiles, and every other query method goes
 * through the helper it sets. Each public method opens the database, runs its query or statement
 * with string-bound arguments, and usually closes the helper again, so no connection is kept
 * between calls. File rows point at packs through the pack id looked up from the pack name. Both
 * helper classes send schema creation to the shared static onCreate/onUpgrade pair.
 */
package com.zenlelor.nusdk.livetuning;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.log.UtilLog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SQLDBManager
{

    	
	public static final String DATABASE_NAME = "database.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TAG = "SQLDBManager";
	
	/**
	 * Gives both storage modes the same schema: the one-argument constructor wraps a standard open
	 * helper for the default database directory, the three-argument one lets the base class open
	 * the file itself, and both forward schema work to the static methods below.
	 */
	public static class DataStorageHelperEx extends SQLiteHelperEx {

		DataStorageHelperEx(Context context) {
			super(new DataStorageHelper(context));
		}
		
		DataStorageHelperEx(Context context, String strDBFileName, int iStorageType) {
			super(context, strDBFileName, DATABASE_VERSION, iStorageType);
		}
		
        @Override
        public void onCreate(SQLiteDatabase db) {
            SQLDBManager.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLDBManager.onUpgrade(db, oldVersion, newVersion);
        }
	}
	
	/**
	 * Standard open helper for DATABASE_NAME at DATABASE_VERSION in the app's default database
	 * directory.
	 */
	public static class DataStorageHelper extends SQLiteOpenHelper {
        public DataStorageHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            SQLDBManager.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLDBManager.onUpgrade(db, oldVersion, newVersion);
        }
    }
	

	/**
	 * Set by createOrOpenDB; every query method below dereferences it, so calling one before
	 * createOrOpenDB throws a NullPointerException.
	 */
	private static DataStorageHelperEx m_pSQLHelper = null;
	
	/**
	 * path is unique across the whole table, not per pack, so inserting a path already stored
	 * under another pack id breaks the UNIQUE constraint.
	 */
	private static final String FILES_TABLE_CREATE = "CREATE TABLE files( " 
		+ "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, " 
		+ "path TEXT UNIQUE NOT NULL, "
		+ "pack_id INTEGER, "
		+ "crc BIGINT NOT NULL " 
		+ ")";

	private static final String PACKS_TABLE_CREATE = "CREATE TABLE packs( " 
		+ "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, " 
		+ "pack_name TEXT UNIQUE NOT NULL, "
		+ "ver INTEGER NOT NULL " 
		+ ")";
	
	private static final String UNITE_EVENTS_TABLE_CREATE = "CREATE TABLE unite_events( " 
		+ "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, " 
		+ "eventID TEXT NOT NULL, "
		+ "type INT NOT NULL, "
		+ "message TEXT NOT NULL " 
		+ ")";
	
	/**
	 * Readers take columns by index from SELECT *, relying on the order id, path, pack_id, crc:
	 * index 1 is path and 3 is crc.
	 */
	private static final String FILES_TABLE_SELECT = "SELECT * FROM files WHERE path=? AND pack_id=?";
	private static final String PACK_FILES_SELECT = "SELECT path FROM files WHERE pack_id=?";
	
	private static final String PACKS_TABLE_SELECT = "SELECT * FROM packs WHERE pack_name=?";
	
	private static final String UNITE_EVENTS_TABLE_SELECT = "SELECT * FROM unite_events";
	
	private static final String FILES_TABLE_UPDATE = "UPDATE files SET crc=? WHERE path=? AND pack_id=?";
	
	private static final String PACKS_TABLE_UPDATE = "UPDATE packs SET ver=? WHERE pack_name=?";
	
	private static final String FILES_TABLE_DELETE = "DELETE FROM files WHERE path=? AND pack_id=?";
	
	private static final String UNITE_EVENTS_TABLE_DELETE = "DELETE FROM unite_events";
	
	private static final String FILES_TABLE_INSERT = "INSERT INTO files(path, pack_id, crc) VALUES (?, ?, ?)";
	
	private static final String PACKS_TABLE_INSERT = "INSERT INTO packs(pack_name, ver) VALUES (?, ?)";
	
	private static final String UNITE_EVENTS_TABLE_INSERT = "INSERT INTO unite_events(eventID, type, message) VALUES(?, ?, ?)";
	
	public static void createOrOpenDB(Context p_pContext) {
		createOrOpenDB(p_pContext, -1);
	}
	
	public static boolean removeDB(Context p_pContext) {
		return removeDB(p_pContext, -1);
	}
	
	/**
	 * bSD needs external storage mounted, the permission not denied and a storage type other than
	 * -1; bAsset is set for FILES_PRIVATE or CACHE_PRIVATE. Only when both stay false does the
	 * default-location helper get used; -1 never sets bSD.
	 */
	public static void createOrOpenDB(Context p_pContext, int iStorageType) {
		
		boolean bSD = false;
		boolean bAsset = false;
		
	    String sdStatus = Environment.getExternalStorageState();
	     
	    if (!UniteFiles.isPermissionDenied_SDCard(p_pContext) && android.os.Environment.MEDIA_MOUNTED.equals(sdStatus)) {
	        if(iStorageType != -1){
	            bSD = true;
	        }
	    }
	    if (iStorageType == UniteFiles.FILES_PRIVATE
		|| iStorageType == UniteFiles.CACHE_PRIVATE) {
		    bAsset = true;
		}
	    
	    if(bSD == false && bAsset == false){
			m_pSQLHelper = new DataStorageHelperEx(p_pContext);
			
		}else{
		
			m_pSQLHelper = new DataStorageHelperEx(p_pContext, DATABASE_NAME, iStorageType);
		}
	}
	
	/**
	 * Repeats the location choice of createOrOpenDB; in the file case it deletes the file
	 * UniteFiles resolves for DATABASE_NAME with FILES_PRIVATE, whatever iStorageType was. Returns
	 * File.delete's result, so false also when nothing was there.
	 */
	public static boolean removeDB(Context p_pContext, int iStorageType) {
		
		boolean bSD = false;
		boolean bAsset = false;
		
	    String sdStatus = Environment.getExternalStorageState();
	     
	    if (!UniteFiles.isPermissionDenied_SDCard(p_pContext) && android.os.Environment.MEDIA_MOUNTED.equals(sdStatus)) {
	        if(iStorageType != -1){
	            bSD = true;
	        }
	    }
	    if (iStorageType == UniteFiles.FILES_PRIVATE
		|| iStorageType == UniteFiles.CACHE_PRIVATE) {
		    bAsset = true;
		}
	    
	    if(bSD == false && bAsset == false){
		    return p_pContext.getDatabasePath(DATABASE_NAME).delete();
			
		}else{
		
			File pTarget = UniteFiles.createFile(p_pContext, DATABASE_NAME, UniteFiles.FILES_PRIVATE);
			return pTarget.delete();
		}
	}
	
	
	/**
	 * Upsert: the ver column is updated when a row with this pack name exists, otherwise a row is
	 * inserted. The version is bound as text, and the INTEGER column's affinity stores it as a
	 * number.
	 */
	public static void updatePacksTable(String p_strPackName, int p_iVersion) {
		
		Cursor pPacksTableCheck = m_pSQLHelper.getWritableDatabase().rawQuery(PACKS_TABLE_SELECT, new String[]{p_strPackName});
		if(pPacksTableCheck.getCount() > 0){
			m_pSQLHelper.getWritableDatabase().execSQL(PACKS_TABLE_UPDATE, new String[]{Integer.toString(p_iVersion), p_strPackName});
		}else{
			m_pSQLHelper.getWritableDatabase().execSQL(PACKS_TABLE_INSERT, new String[]{p_strPackName, Integer.toString(p_iVersion)});
		}
		pPacksTableCheck.close();
		m_pSQLHelper.close();
	}
	
	/**
	 * Returns null when no pack row matches; otherwise Version comes from column 2 (ver) and Files
	 * gets every path whose pack_id equals column 0 (id). Any exception while reading is
	 * swallowed, so a partly filled spec can be returned.
	 */
	public static PackSpec getPacksTable_PackSpec(String p_strPackname) {
		
		PackSpec pSpec = null;
		
		SQLiteDatabase pDB = m_pSQLHelper.getReadableDatabase();
		Cursor pCur = pDB.rawQuery(PACKS_TABLE_SELECT, new String[]{p_strPackname});
		
		if(pCur.getCount() == 0){
			pCur.close();
			m_pSQLHelper.close();
			return null;
		}
		
		pSpec = new PackSpec();
		
		pDB = m_pSQLHelper.getReadableDatabase();
		
		try{
			
			pCur.moveToNext();
			int iPackID = pCur.getInt(0);
			pSpec.Version = pCur.getInt(2);
			
			Cursor pCurFiles = pDB.rawQuery(PACK_FILES_SELECT, new String[]{Integer.toString(iPackID)});
			for(int i = 0; i < pCurFiles.getCount(); i++ ){
				pCurFiles.moveToNext();
				String strPath = pCurFiles.getString(0);
				
				pSpec.Files.add(strPath);
				UtilLog.d("C2DM_REGID", "FILE[" + i + "].path= " + strPath); 
			}
			
			pCurFiles.close();
			
		} catch (Exception e) {
		}

		pCur.close();
		m_pSQLHelper.close();
		
		return pSpec;
	}
	
	/**
	 * 0 is returned for a null name or an unknown pack; AUTOINCREMENT ids start at 1, so 0 never
	 * matches a pack row and file rows written with it belong to no pack.
	 */
	private static int getPacksTable_getID(String p_strPackname) {
		int iPackID = 0;
		if(p_strPackname != null){
			SQLiteDatabase pDB = m_pSQLHelper.getReadableDatabase();
			Cursor pCur = pDB.rawQuery(PACKS_TABLE_SELECT, new String[]{p_strPackname});
			if (pCur.moveToNext()) // else the pack has no row yet
				iPackID = pCur.getInt(0);
			
			pCur.close();
			m_pSQLHelper.close();
		}
		
		return iPackID;
	}
	
	
	/**
	 * Upserts the crc keyed by (path, pack id). The id lookup closes the helper, so
	 * getWritableDatabase reopens it here. A failed update or insert, such as a path already used
	 * by another pack, is printed and ignored.
	 */
	public static void updateFilesTable(String p_strPath, String p_strPackName, long p_longCRC) {
		int iPackID = getPacksTable_getID(p_strPackName);
		Cursor pFilesTableCheck = m_pSQLHelper.getWritableDatabase().rawQuery(FILES_TABLE_SELECT, new String[]{p_strPath, Integer.toString(iPackID)});
		
		try{
			if(pFilesTableCheck.getCount() > 0){
				m_pSQLHelper.getWritableDatabase().execSQL(FILES_TABLE_UPDATE, new String[]{Long.toString(p_longCRC), p_strPath, Integer.toString(iPackID)});
			}else{
				m_pSQLHelper.getWritableDatabase().execSQL(FILES_TABLE_INSERT, new String[]{p_strPath, Integer.toString(iPackID), Long.toString(p_longCRC)});
			}
		}catch(Exception p_pE){
			p_pE.printStackTrace();
		}
		pFilesTableCheck.close();
		m_pSQLHelper.close();
	}
	
	/**
	 * Only SQLException is caught; deleting a pair that has no row changes nothing.
	 */
	public static void deleteFromFilesTable(String p_strPath, String p_strPackName) {
		try{
			int iPackID = getPacksTable_getID(p_strPackName);
			m_pSQLHelper.getWritableDatabase().execSQL(FILES_TABLE_DELETE, new String[]{p_strPath, Integer.toString(iPackID)});
			m_pSQLHelper.close();
		}catch(SQLException p_pE){}
	}
	
	/**
	 * Returns 0 when no row matches (path, pack id), so a missing file and a stored crc of 0 give
	 * the same result.
	 */
	public static long getFilesDB_FileCRC(String p_strPath, String p_strPackName) {
		int iPackID = getPacksTable_getID(p_strPackName);
		SQLiteDatabase pDB = m_pSQLHelper.getReadableDatabase();
		Cursor pCur = pDB.rawQuery(FILES_TABLE_SELECT, new String[]{p_strPath, Integer.toString(iPackID)});
		
		if(pCur.getCount() == 0){
			pCur.close();
			m_pSQLHelper.close();
			return 0;
		}
		
		pCur.moveToNext();
		
		long lCRC = pCur.getLong(3);
		
		pCur.close();
		m_pSQLHelper.close();
		return lCRC;
		
	}
	
	
	/**
	 * Builds one array over all packs, e.g. a row with path "a/b.png" and crc 123 becomes
	 * {"file":"a/b.png","crc":"123"}. The map is reused for each row; JSONObject(Map) copies its
	 * entries, so clearing it afterwards leaves the added object intact.
	 */
	public static String generateFileStringJSON() {
		SQLiteDatabase pDB = m_pSQLHelper.getWritableDatabase();
		Cursor pCur = pDB.rawQuery("SELECT * FROM files", null);
		HashMap<String, String> FilesList = new HashMap<String, String>();
		JSONArray pJsonFiles = new JSONArray();
		
		while(pCur.moveToNext()){
			FilesList.put("file", pCur.getString(1));
			String strCRC = Long.toString(pCur.getLong(3));
			FilesList.put("crc", strCRC);
			JSONObject pObj = new JSONObject(FilesList);
			pJsonFiles.put(pObj);
			
			FilesList.clear();
		}
		
	    String strJSON = pJsonFiles.toString();
	    UtilLog.d(TAG, "generateFileJSON: " + strJSON);
	    
		pCur.close();
		// This closes the database object itself rather than the helper; in file mode the helper
		// keeps the closed handle, and its next call reopens because isOpen is false.
		pDB.close();
		
		return strJSON;
	}
	
	
	/**
	 * The type is bound as text into the INT column; enqueueUniteEvents reads it with getInt and
	 * acts only on 1 (plain message) and 0 (JSON object message).
	 */
	public static void insertUniteEvent(String p_strEventName, String p_strEventType, String p_strParameters) {
		m_pSQLHelper.getWritableDatabase().execSQL(UNITE_EVENTS_TABLE_INSERT, new String[]{p_strEventName, p_strEventType, p_strParameters});
		m_pSQLHelper.close();
	}
	
	/**
	 * Replays stored events: type 1 sends the message text as is; type 0 parses it as a JSON
	 * object and sends its keys with string values as a map, skipping that event if parsing fails.
	 */
	public static void enqueueUniteEvents() {
		SQLiteDatabase pDB = m_pSQLHelper.getReadableDatabase();
		Cursor pCur = pDB.rawQuery(UNITE_EVENTS_TABLE_SELECT, null);
		
		while(pCur.moveToNext()){
			int iType = pCur.getInt(2);
			if(iType == 1){
				UniteEventManager.sendCustomEvent(pCur.getString(1), pCur.getString(3));
				
			}else if(iType == 0){
				try {
					Map<String, String> pMessageMap = new HashMap<String, String>();

					JSONObject pObj = new JSONObject(pCur.getString(3));
					Iterator<String> pKeys = pObj.keys();
					while(pKeys.hasNext()) {
						String strKey = pKeys.next();
						pMessageMap.put(strKey, pObj.getString(strKey));
					}
					
					UniteEventManager.sendCustomEvent(pCur.getString(1), pMessageMap);
				} catch (JSONException e) {
				}
			}
		}
		
		pCur.close();
		pDB.close();
		// Runs only after every row has been read and the read handle closed; it removes all rows,
		// including ones skipped above.
		m_pSQLHelper.getWritableDatabase().execSQL(UNITE_EVENTS_TABLE_DELETE);
		m_pSQLHelper.close();
	}
	
	
	/**
	 * Runs any statement text; returns false only on SQLException and leaves the helper open.
	 */
	public static boolean executeSQL(String p_strSQL) {
		
		try{
			m_pSQLHelper.getWritableDatabase().execSQL(p_strSQL);
		}catch(SQLException p_pE){ return false; }
		
		return true;
	}
	
	
    /**
     * A new database counts as version 0, so creation runs through the same path as an upgrade.
     */
    private static void onCreate(SQLiteDatabase p_pDB) {
        onUpgrade(p_pDB, 0, DATABASE_VERSION);
    }
    
    /**
     * The only step is 0 to 1, which creates all three tables. Any other start leaves iVersion
     * unchanged; e.g. old 2, new 1 logs "from 2 to 1", while old 1, new 1 does nothing.
     */
    private static void onUpgrade(SQLiteDatabase p_pDB, int p_iOldVersion, int p_iNewVersion) {
    	int iVersion = p_iOldVersion;
    	
    	if (iVersion == 0) {
    		p_pDB.execSQL(FILES_TABLE_CREATE);
    		p_pDB.execSQL(PACKS_TABLE_CREATE);
    		p_pDB.execSQL(UNITE_EVENTS_TABLE_CREATE);
    		iVersion++;
        }
    	
        if (iVersion != p_iNewVersion) {
            UtilLog.d(TAG, String.format("Unable to upgrade DB from %d to %d.", iVersion, p_iNewVersion));
        }
    }
}
