/*
 * Reads an archive's 32-byte raw header, its version and count fields and nine 32-bit fields, then
 * walks a chain of index blocks to build a list of entry offsets. The constructor opens a buffered
 * stream, reads the whole index and closes it. After that, each entry read reopens the file, skips
 * to the entry's start and copies a bounded slice. The index is the only state the reads share,
 * and it is fixed once construction ends.
 */
package com.fenlerel.msdict.wireless;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ArchiveReader
{
  class IndexEntry
  {
    private int  length;
    private long offset;

    IndexEntry(int length, long offset)
    {
      this.offset = offset;
      this.length = length;
    }

    long getOffset() { return offset; }
  }

  byte header[] = new byte[32];
  
  int   version;
  int   count;
  long  baseOffset;
  long  indexOffset;
  long  dataOffset;
  long  wordCount;
  long  keyOffset;
  long  entryOffset;
  long  offsetTable;
  long  reserved;
  long  totalBytes;

  List<IndexEntry> entries = new ArrayList<IndexEntry>(100);

  File file;

  public ArchiveReader(File file) throws IOException
  {
    this.file = file;
    InputStream is = openStream();
    try
    {
      readIndex(is);
    }
    finally
    {
      is.close();
    }
  }

  /**
   * Big-endian: the first byte is the high one, so bytes 0x01, 0x02 give 258.
   */
  static int readUnsignedShort(InputStream is) throws IOException
  {
    int l;
    int h = is.read();
    if (h < 0)
      throw new EOFException();
    l = is.read();
    if (l < 0)
      throw new EOFException();
    return (h << 8) | l;
  }

  // accumulated as an int, so values above 0x7FFFFFFF come back sign-extended
  static long readUInt32(InputStream is) throws IOException
  {
    int result = 0;
    for (int i = 0; i < 4; i++)
    {
      result <<= 8;
      int h = is.read();
      if (h < 0)
        throw new EOFException();
      result |= h;
    }
    return result;
  }

  /**
   * An entry's length is the next entry's offset minus its own, and the last entry runs to the
   * stream's available byte count. For example, offsets 100 and 250 give entry 0 a length of 150.
   */
  int entryLength(int index) throws IOException
  {
    if (index >= entries.size())
      throw new IllegalArgumentException();

    InputStream is = openStream();
    long streamlen = is.available();

    IndexEntry e = entries.get(index);
    long length;
    if (index + 1 < entries.size())
      length = entries.get(index + 1).getOffset();
    else
      length = streamlen;

    is.close();
    return (int) (length - e.getOffset());
  }
  
  /**
   * The requested length is clipped to what remains of the entry: with an entry length of 150,
   * offset 100 and an 80-byte buffer, only 50 bytes are read. The loop repeats because read may
   * return fewer bytes than asked, and it stops early at end of stream.
   */
  int readFromEntry(int entry, int offset, byte[] b) throws IOException
  {
    IndexEntry e     = entries.get(entry);
    long       start = e.getOffset() + offset;

    InputStream is = openStream();
    is.skip(start);

    int result = 0;
    int length = b.length;
    int elen = entryLength(entry);
    if (offset + length > elen)
      length = elen - offset;

    while (length > result)
    {
      int read = is.read(b, result, length - result);
      if (read < 0)
        break;
      result += read;
    }

    is.close();
    return result;
  }
  
  InputStream openStream() throws FileNotFoundException
  {
    FileInputStream fis = new FileInputStream(file);
    return new BufferedInputStream(fis);
  }

  protected void readIndex(InputStream is) throws IOException
  {
    // Marking at position 0 with an unlimited read limit lets each later reset go back to the file
    // start, so block links are absolute file offsets.
    is.mark(Integer.MAX_VALUE);
    is.read(header);
    version = readUnsignedShort(is);
    count   = readUnsignedShort(is);
    baseOffset = readUInt32(is);
    indexOffset = readUInt32(is);
    dataOffset = readUInt32(is);
    wordCount = readUInt32(is);
    keyOffset = readUInt32(is);
    entryOffset = readUInt32(is);
    offsetTable = readUInt32(is);
    reserved = readUInt32(is);
    totalBytes = readUInt32(is);

    // Each index block starts with a 32-bit link to the next block and a 16-bit record count, then
    // holds that many records of 32-bit offset, 16-bit length and two skipped bytes.
    while (true)
    {
      long offset = readUInt32(is);
      int  count = readUnsignedShort(is);
      for (int i = 0; i < count; i++)
      {
        long entryOffset = readUInt32(is);
        int  entryLength = readUnsignedShort(is);
        is.skip(2);
        entries.add(new IndexEntry(entryLength, entryOffset));
      }

      // Entries are added before the link is tested, so the final block, whose link is 0, is still
      // read in full.
      if (offset == 0)
        break;
      
      is.reset();
      // skip answers only what is buffered, so it is called until the whole offset is passed
      for (long left = offset; left > 0; )
      {
        long skipped = is.skip(left);
        if (skipped <= 0)
          throw new EOFException();
        left -= skipped;
      }
    }
  }
}
