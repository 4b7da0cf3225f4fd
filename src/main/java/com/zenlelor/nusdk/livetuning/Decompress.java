/*
 * Extracts a zip archive into an output directory in one of two ways. unzip2 reads entries in
 * stream order with ZipInputStream and reports no progress. unzip walks the ZipFile entry list
 * and, when a listener has been set through setListener, reports each chunk it writes.
 * getUncompressedTotalSize adds up the declared sizes of the file entries, which gives a total to
 * measure that progress against. Both extraction methods skip any entry whose resolved path would
 * land outside the output directory.
 */
package com.zenlelor.nusdk.livetuning;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

class Decompress
{
    private DecompressListener listener;
    private String  strZipFilePath;
    private String  strOutputDirPath;

    public Decompress( String zipFile, String location )
    {
        super();

        strZipFilePath    = zipFile;
        strOutputDirPath  = location;

        // Later paths are built by string concatenation, so the separator must already be there:
        // "out" plus "a.txt" gives "out/a.txt", not "outa.txt".
        if( ! location.endsWith("/") )
        {
            strOutputDirPath  += "/";
        }

        // With an empty name, dirChecker creates the output directory itself before any extraction
        // runs.
        dirChecker("");
    }

    /**
     * Returns true only after every entry has been handled. Any FileNotFoundException or
     * IOException prints a trace and returns false, and files already written stay on disk.
     */
    public boolean unzip2()
    {
        try
        {
            final int BUFFER_SIZE = 1024;
            FileInputStream  fileInputStream = new FileInputStream(strZipFilePath);
            ZipInputStream   zipInputStream  = new ZipInputStream(fileInputStream);

            ZipEntry  zipEntry;

            while( (zipEntry = zipInputStream.getNextEntry()) != null  )
            {
                String zipEntryName = zipEntry.getName();

                File file = new File( strOutputDirPath + zipEntryName );

                // Skip entries that would be written outside the output directory.
                if( ! isInsideOutputDir(file) )
                {
                    continue;
                }

                if( zipEntry.isDirectory() )
                {
                    file.mkdirs();
                }
                else
                {
                    byte[]             buffer = new byte[BUFFER_SIZE];
                    // A file entry can appear before its directory entry, or with no directory
                    // entry at all, so its parent directories are created here.
                    file.getParentFile().mkdirs();
                    FileOutputStream   fileOutputStream = new FileOutputStream(file);
                    BufferedOutputStream buffOutStream  = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);
                    int count;

                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry's bytes.
                    while( (count =zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1 )
                    {
                        buffOutStream.write(buffer, 0, count);
                    }

                    buffOutStream.flush();
                    buffOutStream.close();
                }
            }

            zipInputStream.close();
            fileInputStream.close();
            return true;
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Visits entries in the order of the archive's central directory. Unlike unzip2, it reports
     * progress to the listener after each chunk it writes.
     */
    public boolean unzip()
    {
        try
        {
            ZipFile  zipFile = new ZipFile(strZipFilePath);
            Enumeration<?>     entries = zipFile.entries();

            while( entries.hasMoreElements() )
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                // Skip entries that would be written outside the output directory.
                if( ! isInsideOutputDir(new File(strOutputDirPath + entry.getName())) )
                {
                    continue;
                }

                if( entry.isDirectory() )
                {
                    dirChecker(entry.getName());
                }
                else
                {
                    new File(strOutputDirPath + entry.getName()).getParentFile().mkdirs();
                    BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));

                    byte[]             buffer = new byte[8192];
                    FileOutputStream   fos = new FileOutputStream(strOutputDirPath + entry.getName());
                    BufferedOutputStream bos  = new BufferedOutputStream(fos, buffer.length);

                    int size = -1;

                    while( (size = bis.read(buffer, 0, buffer.length)) != -1 )
                    {
                        bos.write(buffer, 0, size);

                        // Update the listener on the progress.
                        if( listener != null )
                        {
                            // Only the first size bytes of buffer are valid. The third argument is
                            // the declared uncompressed size of this entry, not of the whole
                            // archive.
                            listener.onProgressChanged(buffer, size, entry.getSize());
                        }

                        bos.flush();
                    }

                    bos.flush();
                    bos.close();
                    fos.close();
                    bis.close();
                }
            }
            zipFile.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If an IOException occurs, returns whatever was summed before it, or 0 if the archive could
     * not be opened.
     */
    public long getUncompressedTotalSize()
    {
        long size  = 0;

        try
        {
            ZipFile  zipFile = new ZipFile(strZipFilePath);
            Enumeration<?>     entries = zipFile.entries();

            while( entries.hasMoreElements() )
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                if( ! entry.isDirectory() )
                {
                    size+= entry.getSize();
                }
            }
            zipFile.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return size;
    }

    private void dirChecker(String dir)
    {
        File f = new File(strOutputDirPath + dir);

        if(!f.isDirectory())
        {
            f.mkdirs();
        }
    }

    /**
     * Canonical paths resolve ".." and links before the prefix check. The trailing separator stops
     * a sibling such as "/data/out2" from matching "/data/out". For example, an entry "../x" under
     * "/data/out/" resolves to "/data/x" and is skipped. An IOException thrown here ends the
     * caller's extraction with false.
     */
    private boolean isInsideOutputDir(File file) throws IOException
    {
        String outputDir = new File(strOutputDirPath).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(outputDir);
    }

    /**
     * Only unzip reads the listener. Setting it to null turns off progress callbacks.
     */
    public void setListener(DecompressListener listener)
    {
        this.listener = listener;
    }
}
