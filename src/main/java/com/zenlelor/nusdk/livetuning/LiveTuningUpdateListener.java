package com.zenlelor.nusdk.livetuning;

/**
 * Methods that notify an outside object on the status of a live tuning process.
 */
public interface LiveTuningUpdateListener
{
    /**
     * The update has failed or was stopped.
     *
     * @param closeActivity
     *            - true, if the activity should be closed.
     */
    public void onFailed(boolean closeActivity);

    /**
     * Nlt has exited, but the updates have all been done successfully.
     */
    public void onSuccess();

    /**
     * Updating/Downloading has started.
     */
    public void onStart();

    /**
     * Nlt is busy extracting files/downloading files.
     *
     * @param totalBytes
     *            the total amount of bytes downloaded/extracted from nlt.
     */
    public void onProgressChange(long totalBytes);

    /**
     * NLT has found files to update.
     */
    public void onUpdateFound();

    /**
     * When there is a change in the state of the NLT operation.
     *
     * @param state
     *            the new state for the NLT operation.
     */
    public void onStateChange( BusyStateActivity.eNLTStates state);
}
