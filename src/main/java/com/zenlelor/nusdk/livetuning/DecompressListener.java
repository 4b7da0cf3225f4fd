package com.zenlelor.nusdk.livetuning;

/**
 * A listener for when a file is being decompressed.
 */
interface DecompressListener
{
    /**
     * @param buffer the buffer used to hold the decompressed bytes
     * @param size the number of bytes read into the buffer
     * @param zipTotalBytes the uncompressed size of the current entry
     */
    public void onProgressChanged(byte[] buffer, int size, long zipTotalBytes);
}
