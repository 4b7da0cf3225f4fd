package com.zenlelor.nusdk.file;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenlelor.nusdk.core.NuCoreReflection;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.util.file.DataFile;
import com.zenlelor.util.net.WebConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * This class is responsible for downloading, accessing and storing program
 * data. It abstracts the actual storage method from the programmer,
 * allowing different storage methods to be used with the same function calls.
 */
public class UniteFiles
{
    // Cache storage
    public static final int CACHE_PRIVATE = 301;
    public static final int CACHE_PUBLIC = 302;

    // Public and Private storage
    public static final int FILES_PRIVATE = 299;
    public static final int FILES_PUBLIC = 300;

    //Live tuning storage
    public static final int LIVE_TUNING = 303;
    public static final int LIVE_TUNING_TEMP = 304;

    // Download cache status codes
    public static final int NO_ERROR = 0;
    public static final int FILE_NOT_FOUND_ERROR = 1;
    public static final int IO_EXCEPTION_ERROR = 2;

    // Download cache filename and only allow up to use 10KB of disk space
    private static final String DLD_CACHE_FILENAME = "DLD_CACHE.LST";
    /**
     * Computed on first use from the CRC32 of DLD_CACHE_FILENAME. Both the download and lookup
     * methods compute it, because either may run first.
     */
    private static String DLD_CACHE_FILENAME_HASHED = null;
    private static final int MAX_CACHE_LIMIT_BYTES = 10 * 1024;

    // Objects used for getting the hashed filename
    private static DataFile downloadCache = new DataFile();
    /**
     * Shared across calls and reset before each use, since CRC32 accumulates over every update.
     */
    private static CRC32 crc32CheckSum = new CRC32();

    /**
     *
     * @param dateFileMap - this map will contain the file date as a key and
     *                    the file handle as its value.
     * @param dir - the file/directory you wish to return its file size in bytes.
     * @return - the size of the input file/directory.
     */
    private static long getDirSizeInBytes(HashMap<Long, File> dateFileMap, File dir)
    {
        long result = 0;

        // A null directory counts as size 0.
        if (dir == null) // no external cache
        {
            return result;
        }
        else if (dir.isFile())
        {
            result = dir.length();
        }
        else
        {
            File[] files = dir.listFiles();

            // listFiles returns null if the path is not a readable directory.
            for(File f : files == null ? new File[0] : files)
            {
                // The download list file is not put in the map, so it is never chosen for
                // deletion. It falls through to the recursive call, which still adds its length to
                // the total. While DLD_CACHE_FILENAME_HASHED is still null, no name matches, so
                // every file is a candidate.
                if( f.isFile() && !f.getName().equals(DLD_CACHE_FILENAME_HASHED))
                {
                    result+= f.length();
                    // Files are keyed by modification time, so a file with the same time as an
                    // earlier one replaces it in the map. Both still count toward the size, but
                    // only the last one is a deletion candidate.
                    dateFileMap.put(new Long(f.lastModified()), f);
                }
                else
                {
                    // recursive call
                    result+= getDirSizeInBytes(dateFileMap, f);
                }
            }
        }

        return result;
    }

    /**
     * Cleans the internal cache by deleting the oldest files if the size of
     * the cache is larger than MAX_CACHE_LIMIT_BYTES.
     * @param context - the activity which called this method.
     * @return - true, if the cache was modified. False, if no modification
     * occured due to any reason.
     */
    public static boolean cleanInternalCache(Context context)
    {
        HashMap<Long, File> cachedFilesMap = new HashMap<Long, File>();

        // Each call builds a fresh map, because cleanDirByDate fills it while sizing the
        // directory.
        return cleanDirByDate(cachedFilesMap, context.getCacheDir());
    }

    /**
     * Cleans the external cache by deleting the oldest files if the size of
     * the cache is larger than MAX_CACHE_LIMIT_BYTES.
     * @param context
     * @return - true, if the cache was modified. False, if no modification
     * occured due to any reason.
     */
    public static boolean cleanExternalCache(Context context)
    {
        HashMap<Long, File> cachedFilesMap = new HashMap<Long, File>();
        File extCacheDir = NuCoreReflection.getExternalCacheDir(context);

        return cleanDirByDate(cachedFilesMap, extCacheDir);
    }

    /**
     *
     * @param fileMap - contains a map of files and their dates as keys
     * @param target - the directory you wish to sort and delete files from.
     * @return - true, if at least one file was deleted. False,
     * otherwise.
     */
    private static boolean cleanDirByDate(HashMap<Long, File> fileMap, File target)
    {
        long totalCacheSize = getDirSizeInBytes(fileMap, target);
        boolean result = false;

        // Nothing is sorted or deleted while the total is within the limit.
        if( totalCacheSize > MAX_CACHE_LIMIT_BYTES)
        {
            SortedSet<Long> sortedset = new TreeSet<Long>(fileMap.keySet());
            Iterator<Long> it = sortedset.iterator();

            // Deletes oldest first, by ascending modification time, until the total is within the
            // limit or candidates run out. For example, 12288 bytes with a 3072-byte oldest file
            // drops to 9216 bytes, which is at most 10240, so deletion stops.
            while( it.hasNext() && totalCacheSize > MAX_CACHE_LIMIT_BYTES )
            {
                File fileToDel = fileMap.get(it.next());
                long fileSize = fileToDel.length();
                boolean delSuccess = fileToDel.delete();

                // True once any single delete succeeds, even if the total stays over the limit.
                result |=  delSuccess;

                if( delSuccess )
                {
                    // Only a successful delete lowers the running total. A failed delete moves on
                    // to the next oldest file.
                    totalCacheSize -= fileSize;
                }
            }
        }

        return result;
    }

    /**
     * Downloads a file and saves it with a filename you specify to the cache.
     * @param context - the activity which called this method.
     * @param fileURL - the URL of the file you wish to download.
     * @param filename - the name you wish to store the file as.
     * @param cacheStorageType - if UniteFiles.CACHE_PUBLIC is selected, you MUST have the WRITE_EXTERNAL_STORAGE
     *                         permission.
     * @return - true, if the file was downloaded and saved into the cache successfully. False, if
     * there is an error.
     */
    public static boolean downloadToCache(Context context, String fileURL, String filename, int cacheStorageType)
    {
        // Downloads may only go to one of the two cache locations.
        if( cacheStorageType != CACHE_PRIVATE && cacheStorageType != CACHE_PUBLIC )
        {
            throw new IllegalArgumentException("This method only supports the following cache storage loactions: CACHE_PRIVATE, CACHE_PUBLIC");
        }

        if( DLD_CACHE_FILENAME_HASHED == null )
        {
            crc32CheckSum.reset();
            crc32CheckSum.update(DLD_CACHE_FILENAME.getBytes());
            DLD_CACHE_FILENAME_HASHED = Long.toString(crc32CheckSum.getValue());
        }

        boolean result = true;
        String filenameHashed = null;

        try
        {
            // Update the file hash
            crc32CheckSum.reset();
            // The file is stored under the decimal CRC32 of the requested name. The list maps the
            // requested name to this stored name.
            crc32CheckSum.update(filename.getBytes());
            filenameHashed = Long.toString(crc32CheckSum.getValue());

            // Create the file we want to store the download.
            FileOutputStream fos = createFileOutputStream(context, filenameHashed, cacheStorageType,false);

            WebConnection webConn = new WebConnection();

            // Download and wait for the file.
            result = webConn.downloadFile(fileURL, fos);
            if( result )
            {
                // Wait only if the download was started.
                webConn.waitForServerResponse();
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        // The list is updated only after a successful download. A failure to save the list is
        // printed but does not change the result.
        if( result )
        {
            // Load the file list
            downloadCache.loadDataFilePrivate(context, DLD_CACHE_FILENAME_HASHED);

            // Add the new file to the list
            HashMap<String,String> hashMap = downloadCache.readHash();

            // With no map the new entry is not recorded, but the list is still saved.
            if( hashMap != null)
            {
                downloadCache.readHash().put(filename, filenameHashed);
            }

            // Save the file list
            try
            {
                downloadCache.saveDataFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Gets an input stream to a specified file if it was cached. If a cached file
     * does exist, then a stream to that file will be returned else null is return.
      * @param context - the activity which called this method.
     * @param filename - the name you wish to read in from. This should be the same
     *                 name used in the downloadToCache(...) method.
     * @param cacheStorageType - the location you wish to search for files in. If CACHE_PUBLIC
     *                         is used, you MUST have android.permission.WRITE_EXTERNAL_STORAGE enabled.
     * @return - an input stream to the cached file. If the file does not exist, then null
     * will be returned.
     */
    public static FileInputStream getDownloadedFileFromCache(Context context, String filename, int cacheStorageType)
    {
        if( cacheStorageType != CACHE_PRIVATE && cacheStorageType != CACHE_PUBLIC )
        {
            throw new IllegalArgumentException("The specified storage is undefined");
        }

        FileInputStream stream = null;

        try
        {
            if( DLD_CACHE_FILENAME_HASHED == null )
            {
                crc32CheckSum.reset();
                crc32CheckSum.update(DLD_CACHE_FILENAME.getBytes());
                DLD_CACHE_FILENAME_HASHED = Long.toString(crc32CheckSum.getValue());
            }

            // Load the file list
            downloadCache.loadDataFilePrivate(context, DLD_CACHE_FILENAME_HASHED);

            // Look up the hashed name of the file in the list
            HashMap<String,String> hashMap = downloadCache.readHash();

            if( hashMap != null)
            {
                // This is null when filename was never recorded by a successful download.
                // createFile then throws on the null name, and the catch below returns null. The
                // lookup uses the storage type passed here, so it must match the one used when
                // downloading.
                String fileNameHashed = hashMap.get(filename);

                // Create the stream to the file using the hashed name. Note: the stream stays null
                // if the file is not found.
                stream = createFileInputStream(context, fileNameHashed, cacheStorageType);
            }
        }
        catch (Exception e) {}

        return stream;
    }

    /**
     * Deletes a file and if it is not deleted, it will be flagged to be
     * deleted when the virtual machine exits.
     *
     * @param f - the File/Directory you wish to delete.
     * @return - true, if the file was deleted. False, if the file could
     * not be deleted at the time and is added to the deleteOnExit list.
     */
    public static boolean deleteFileOrDeleteOnExit(File f)
    {
        boolean result;

        try
        {
            result = f.delete();

            // deleteOnExit runs only at VM exit, so false is returned even though deletion is
            // scheduled.
            if( ! result )
            {
                f.deleteOnExit();
            }
        }
        catch(SecurityException e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Creates a handle to a file. For FILES_PUBLIC, LIVE_TUNING and LIVE_TUNING_TEMP
     * the parent directories of the filename are appended to the storage directory.
     * @param context - the activity which called this method.
     * @param filename - the name you wish to store your file as.
     * @param storageType - use FILES_PRIVATE for files located in the storage of
     * the app, FILES_PUBLIC for files located on the external storage. Note that you MUST have the
     * WRITE_EXTERNAL_STORAGE permission before using FILES_PUBLIC or CACHE_PUBLIC else the app's own
     * files or cache directory is used.
     * @return - a file handle.
     */
    public static File createFile(Context context, String filename, int storageType)
    {
        // This check relies on the storage constants running without gaps from 299 to 304. A new
        // type outside that range would be rejected.
        if( storageType < FILES_PRIVATE || storageType > LIVE_TUNING_TEMP)
        {
            throw new IllegalArgumentException("The specified storage is undefined");
        }

        String liveDir = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
        String tempDir = LiveTuningUpdateManager.getTempDirAbsolutePath();

        // External storage is used only when the live tuning download directory lies under this
        // path and the write permission is granted.
        boolean onSDCard = liveDir.contains("mnt/sdcard");
        File dataDirectory = null;
        File tempFile = new File(filename);
        // Only FILES_PUBLIC and the live tuning types keep the subdirectories of filename. For
        // example, "maps/a.bin" with LIVE_TUNING becomes liveDir/maps/a.bin, while FILES_PRIVATE
        // gives filesDir/a.bin.
        String dirPathAppend = tempFile.getParent();

        if( dirPathAppend == null )
        {
            dirPathAppend = "";
        }

        switch( storageType )
        {
            case LIVE_TUNING:
                dataDirectory = new File( liveDir +"/"+dirPathAppend);
                dataDirectory.mkdirs();
                break;
            case LIVE_TUNING_TEMP:
                dataDirectory = new File( tempDir +"/"+dirPathAppend);
                dataDirectory.mkdirs();
                break;
            case FILES_PRIVATE:
                dataDirectory = context.getFilesDir();
                break;
            case FILES_PUBLIC:
            // CACHE_PUBLIC ignores the subdirectories of filename and uses the external cache
            // root.
            case CACHE_PUBLIC:

            if( onSDCard && !isPermissionDenied_SDCard(context) )
            {
                if( storageType == FILES_PUBLIC )
                {
                    dataDirectory = NuCoreReflection.getExternalFilesDir(context, dirPathAppend);
                }

                if( storageType == CACHE_PUBLIC )
                {
                    dataDirectory = NuCoreReflection.getExternalCacheDir(context);
                }
            }

            // No external directory was chosen or available, so this falls back to the app's own
            // files or cache directory.
            if( dataDirectory == null ) // no external storage to use: the app's own storage of that kind
            {
                dataDirectory = storageType == FILES_PUBLIC ? context.getFilesDir() : context.getCacheDir();
            }

            dataDirectory.mkdirs();
                break;
            case CACHE_PRIVATE:
                dataDirectory = context.getCacheDir();
                break;
        }

        return new File(dataDirectory,  tempFile.getName());
    }

    /**
     * Creates a file stream handle. It is essentially a combination of the
     * method createFile(...) and a constructor call to new FileOutputStream(file, append).
     * @param context - the activity which called this method.
     * @param filename - the name you wish to store your file as.
     * @param storageType - use FILES_PRIVATE for files located in the storage of
     * the app, FILES_PUBLIC for files located on the external storage. Note that you MUST have the
     * WRITE_EXTERNAL_STORAGE permission before using FILES_PUBLIC or CACHE_PUBLIC else the app's own
     * files or cache directory is used.
     * @param append - when true, bytes will be written at the end of the file
     * @return - a FileOutputStream handle.
     * @throws FileNotFoundException thrown when the file can not be created or accessed.
     */
    public static FileOutputStream createFileOutputStream(Context context, String filename, int storageType, boolean append)
    throws FileNotFoundException
    {
        if( storageType < FILES_PRIVATE || storageType > LIVE_TUNING_TEMP)
        {
            throw new IllegalArgumentException("The specified storage is undefined");
        }

        FileOutputStream stream;

        // openFileOutput takes a plain file name only, so filename must have no subdirectories for
        // FILES_PRIVATE.
        if( storageType == FILES_PRIVATE )
        {
            int mode = Context.MODE_PRIVATE;

            if( append )
            {
                mode |= Context.MODE_APPEND;
            }

            stream = context.openFileOutput(filename,mode );
        }
        else
        {
            File storageFile = createFile(context, filename, storageType);

            stream = ( storageFile != null ) ? new FileOutputStream(storageFile,append) : null;
        }

        return stream;
    }

    /**
     * Creates a file stream handle. It is essentially a combination of the
     * method createFile(...) and a constructor call to new FileInputStream(file).
     * @param context - the activity which called this method.
     * @param filename - the name you wish to read your file from.
     * @param storageType - use FILES_PRIVATE for files located in the storage of
     * the app, FILES_PUBLIC for files located on the external storage. Note that you MUST have the
     * WRITE_EXTERNAL_STORAGE permission before using FILES_PUBLIC or CACHE_PUBLIC else the app's own
     * files or cache directory is used.
     * @return - a FileInputStream handle.
     * @throws FileNotFoundException thrown when the file can not be created or accessed.
     */
    public static FileInputStream createFileInputStream(Context context, String filename, int storageType)
    throws FileNotFoundException
    {
        if( storageType < FILES_PRIVATE || storageType > LIVE_TUNING_TEMP)
        {
            throw new IllegalArgumentException("The specified storage is undefined");
        }

        return ( storageType == FILES_PRIVATE ) ? context.openFileInput(filename) : new FileInputStream(createFile(context,filename, storageType));
    }

    /**
     * Check if a user has enabled a specific permission by passing the target
     * permission and the application's Context object.
     * @param permission - the permission you wish to check. This must be listed in the
     * projects android manifest.
     * @param context - the application's Context object.
     * @return - true if the permission is denied, false if it is enabled.
     */
    public static boolean isPermissionDenied(String permission, Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Checks the permission for this app's own package.
        return PackageManager.PERMISSION_DENIED == pm.checkPermission(permission, context.getPackageName());
    }

    /**
     * Check if WRITE_EXTERNAL_STORAGE is granted for the SDCard.
     * @param context - the application's Context object.
     * @return - true if the permission is denied, false if it is enabled.
     */
    public static boolean isPermissionDenied_SDCard(Context context)
    {
        return isPermissionDenied(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, context);
    }

    /**
     * Calculates the CRC32 value for the specified file.
     * @param file source data file to calculate the CRC on
     * @return returns the CRC32 value if successful, or -1 on failure
     */
    public static long CRC_calc32_File(File file)
    {
        CheckedInputStream cis = null;
        // -1 marks failure. A real CRC32 value is never negative.
        long checksum = -1;


        try
        {
            cis = new CheckedInputStream( new FileInputStream(file), new CRC32());
        }
        catch (FileNotFoundException e)
        {
            return checksum;
        }
        catch (IOException e)
        {
            return checksum;
        }

        try
        {
            // Read the entire file
            byte[] buf = new byte[128];
            while(cis.read(buf) >= 0);

            // If a read fails, checksum stays -1.
            checksum = cis.getChecksum().getValue();
        }
        catch (IOException e)
        {}
        try { cis.close(); } catch (IOException e) { }

        return checksum;
    }
}
