/*
 * Holds only the most recently written record in memory and reports one record with a count of
 * one. Writing any index replaces the held record. Reads of any other index fail with
 * EOFException. The name is only stored and returned. The count is ignored.
 */
package com.fenlerel.msdict.wireless;

import java.io.EOFException;

public class MemoryRecordCache implements RecordCache
{
  byte[] buffer = new byte[0xFFFF];
  int size = 0;
  int currentRecord = -1;
  String name = null;

  @Override
  public int countRecords()
  {
    return 1;
  }

  @Override
  public int readRecord(int index, int offset, byte[] b) throws EOFException
  {
    int length = 0;

    synchronized (this)
    {
      if (currentRecord != index)
        throw new EOFException();

      // Copies min(size - offset, b.length) bytes: with size 100, offset 40 and a 100-byte buffer,
      // 60 bytes are copied.
      if (offset >= size)
        throw new EOFException();

      length = size - offset;
      if (length > b.length)
        length = b.length;

      System.arraycopy(buffer, offset, b, 0, length);
    }

    return length;
  }

  @Override
  public void setCount(int count)
  {
    // NOP
  }

  @Override
  public void writeRecord(int index, byte[] b)
  {
    synchronized (this)
    {
      // The buffer grows to fit a larger record and never shrinks. A smaller record reuses it, and
      // size marks the valid part.
      if (b.length > buffer.length)
        buffer = new byte[b.length];
      System.arraycopy(b, 0, buffer, 0, b.length);
      this.currentRecord = index;
      this.size = b.length;
    }
  }

  @Override
  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public int getCount()
  {
    return 1;
  }

  @Override
  public boolean hasRecord(int index)
  {
    boolean result = false;

    synchronized (this)
    {
      result = index == currentRecord;
    }

    return result;
  }

  @Override
  public int getRecordSize(int index)
  {
    int result = 0;

    synchronized (this)
    {
      result = size;
    }

    return result;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public void clear()
  {
    size = 0;
    currentRecord = -1;
  }
}
