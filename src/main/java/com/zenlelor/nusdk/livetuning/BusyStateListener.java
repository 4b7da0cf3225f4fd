package com.zenlelor.nusdk.livetuning;

/**
 * Allows the closing of or canceling of live tuning.
 */
interface BusyStateListener
{
    /**
     * Causes the BusyStateActivity to return immediately.
     */
    public void onClose();

    /**
     * Alerts the BusyStateActivity to cancel its operation, but not return immediately.
     */
    public void onCancel();
}
