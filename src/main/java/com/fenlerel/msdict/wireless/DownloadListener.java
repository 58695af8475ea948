/*
 * Receives the outcome of a download as the database together with any Throwable that ended it.
 */
package com.fenlerel.msdict.wireless;

public interface DownloadListener {
    void onDownloadFinished(WirelessDictionaryDB db, Throwable error);
}
