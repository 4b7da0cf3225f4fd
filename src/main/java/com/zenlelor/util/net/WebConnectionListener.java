/*
 * Receives downloaded bytes with length and resource id, or an error id.
 */
package com.zenlelor.util.net;

public interface WebConnectionListener {
    void onDownloadedData(WebConnection connection, byte[] data, int length, long resourceId);
    void onError(int errorId);
}
