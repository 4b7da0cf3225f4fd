/*
 * Opens a SQLite database either through a wrapped SQLiteOpenHelper or, when none is given, from a
 * file whose location UniteFiles resolves for a storage type. In file mode it caches one open
 * database, creates or upgrades it inside a transaction when its stored version differs from the
 * requested one, and falls back to read-only for reads. Subclasses supply onCreate and onUpgrade;
 * all three entry points are synchronized on the instance.
 */
package com.zenlelor.nusdk.livetuning;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.log.UtilLog;

import java.io.File;

abstract class SQLiteHelperEx {
    
    
    private static final String TAG = "SQLiteHelperEx";
    
    
    
    private int m_iVersion = 0;
    
    private int m_iStorageType = UniteFiles.FILES_PRIVATE;
    
    private Context m_pContext = null;
    
    private String m_pDBPath = null;
    
    /**
     * When non-null, every call delegates to it and the file-mode fields go unused.
     */
    private SQLiteOpenHelper m_pSQLHelper = null;
    
    /**
     * File-mode cache; replaced only after a fully successful open and cleared by close.
     */
    private SQLiteDatabase m_pDatabase = null;
    
    
    
    public abstract void onCreate(SQLiteDatabase db);
    
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    
    
    
    /**
     * Version must be at least 1 so that a stored 0 can mean "not created yet"; the storage-type
     * check accepts only values from FILES_PRIVATE to LIVE_TUNING_TEMP.
     */
    public SQLiteHelperEx(Context context, String dbPath, int version, int storageType) {
        
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        
        if (storageType < UniteFiles.FILES_PRIVATE || storageType > UniteFiles.LIVE_TUNING_TEMP) {
            throw new IllegalArgumentException("The specified storage type is undefined.");
        }
        
        m_pDBPath = dbPath;
        m_iVersion = version;
        m_iStorageType = storageType;
        m_pContext = context;
    }

	/**
	 * Leaves the file-mode fields at their defaults, since the path branches are never reached
	 * with a helper set.
	 */
	public SQLiteHelperEx(SQLiteOpenHelper helper) {
		m_pSQLHelper = helper;
	}
	
	/**
	 * A cached handle is reused only when open and writable, so a read-only cached one is
	 * replaced. Otherwise the file is opened and, if its version differs, onCreate (stored 0) or
	 * onUpgrade runs in a transaction; an exception skips setTransactionSuccessful, so
	 * endTransaction rolls back and the version stays unchanged.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase pDB = null;
		boolean bLock = false;
		
		if(m_pSQLHelper != null){
			pDB = m_pSQLHelper.getWritableDatabase();
		}else{
            if (null != m_pDatabase && m_pDatabase.isOpen() && !m_pDatabase.isReadOnly()) {
                return m_pDatabase;
            }
    
    
            try {
                final File pathDB = UniteFiles.createFile(m_pContext, m_pDBPath, m_iStorageType);

                
                pDB = SQLiteDatabase.openOrCreateDatabase(pathDB, null);

                final int version = pDB.getVersion();
                if (version != m_iVersion) {
                    pDB.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(pDB);
                        } else {
                            onUpgrade(pDB, version, m_iVersion);
                        }
                        pDB.setVersion(m_iVersion);
                        pDB.setTransactionSuccessful();
                    } finally {
                        pDB.endTransaction();
                    }
                }

                // bLock marks success: the finally block then keeps the new handle and closes the
                // previous cache; on any exception the new handle is closed and the cache kept.
                bLock = true;
                return pDB;
                
            } finally {
                // keep the opened database only when opening and versioning succeeded
                if (bLock) {
                    if (null != m_pDatabase) {
                        m_pDatabase.close();
                    }
                    m_pDatabase = pDB;
                } else if (null != pDB) {
                    pDB.close();
                }
            }
		}
		
		return pDB;
    }

    /**
     * Returns the cached handle even if read-only; otherwise it tries the writable path and, on
     * SQLiteException, opens read-only only when the stored version already matches, because a
     * read-only handle cannot be upgraded.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase pDB = null;
		
		if(m_pSQLHelper != null){
			pDB = m_pSQLHelper.getReadableDatabase();
		}else{
	        if (null != m_pDatabase && m_pDatabase.isOpen()) {
	            return m_pDatabase;
	        }
	
	        try {
	            return getWritableDatabase();
	        } catch (SQLiteException e) {
	            if (null == m_pDBPath) {
	                throw e;
	            }
	
	            UtilLog.e(TAG, "Couldn't open " + m_pDBPath + " for writing (will try read-only):" + e);
	            SQLiteDatabase pTemp = null;
	            try {
	            	final File pathDB = UniteFiles.createFile(m_pContext, m_pDBPath, m_iStorageType);

	                pTemp = SQLiteDatabase.openDatabase(pathDB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
	
	                if (pTemp.getVersion() != m_iVersion) {
	                    throw new SQLiteException("Can't upgrade read-only database from version "
	                            + pTemp.getVersion() + " to " + m_iVersion + ": " + pathDB.getName());
	                }
	
	                UtilLog.w(TAG, "Opened " + pathDB.getName() + " in read-only mode");
	                m_pDatabase = pTemp;
	                pDB = m_pDatabase;
	            } finally {
	                // The temporary handle is closed unless it became the cache, i.e. when the
	                // version check threw.
	                if (null != pTemp && pTemp != m_pDatabase) {
	                    pTemp.close();
	                }
	            }
	        }
		}
        
        return pDB;
    }

    /**
     * Releases both the cached handle and any wrapped helper; the next get call opens again.
     */
    public synchronized void close() {
        if (m_pDatabase != null) {
        	if(m_pDatabase.isOpen()) {
        		m_pDatabase.close();
        	}
            m_pDatabase = null;
        }
        
        if(m_pSQLHelper != null) {
        	m_pSQLHelper.close();
        }
    }

}
