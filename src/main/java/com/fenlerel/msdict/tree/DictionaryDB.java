/*
 * Contract for a record store that reads records into caller buffers, downloads missing records,
 * and reports progress, completion or cancellation.
 */
package com.fenlerel.msdict.tree;

import java.io.IOException;

public interface DictionaryDB {
    int readRecord(int index, int offset, byte[] buffer) throws IOException;

    void startDownload(int recordIndex, Runnable callback);

    boolean isDownloading();

    boolean hasRecord(int index);

    void download(int index);

    boolean isComplete();

    int getRecordSize(int recordIndex);

    void cancel();
}
