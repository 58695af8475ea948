/*
 * Stores numbered records under a name and a count: readRecord fills a caller's buffer starting
 * from an offset, and writeRecord stores a whole record by index.
 */
package com.fenlerel.msdict.wireless;

import java.io.IOException;

public interface RecordCache {
    int countRecords();

    int readRecord(int index, int offset, byte[] b) throws IOException;

    void setCount(int count) throws IOException;

    void writeRecord(int index, byte[] b) throws IOException;

    void setName(String name) throws IOException;

    int getCount();

    boolean hasRecord(int index);

    int getRecordSize(int index);

    String getName();

    void clear();
}
