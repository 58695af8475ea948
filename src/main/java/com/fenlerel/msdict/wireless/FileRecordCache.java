/*
 * Stores downloaded records on disk, one file named REC_ plus the index per record, in a directory
 * derived from the dictionary name. A HEADER file in the same directory keeps the expected record
 * count, an optional name and flags. The constructor loads that header, and setCount and setName
 * rewrite it whole. The fields currentRecord and recordSize remember the last record written or
 * sized, so hasRecord and getRecordSize can answer without touching disk. Most methods lock on the
 * instance, but clear does not.
 */
package com.fenlerel.msdict.wireless;

import android.util.Log;

import com.fenlerel.debug.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileRecordCache implements RecordCache
{
  File dir;
  int recordSize;
  /**
   * Index of the record whose size is held in recordSize, or -1 when none is held.
   */
  int currentRecord = -1;

  /**
   * -1 means the expected total is unknown until a header is loaded or setCount is called.
   */
  int count = -1;
  String name = null;
  int flags;

  public FileRecordCache(String dictionaryName, String cacheUri)
  {
    String dir = toDirectoryName(dictionaryName);
    this.dir = new File(cacheUri + dir);
    loadHeader();
  }

  /**
   * Waits for any running download thread to stop first, so files are not deleted while records
   * are still being written into them.
   */
  protected static void deleteRecursive(File fileOrDirectory)
  {
    WirelessDictionaryDB.cancelAndWait();
    
    if (fileOrDirectory.isDirectory())
    {
      File[] files = fileOrDirectory.listFiles();
      if (files != null)
      {
        for (int i = 0; i < files.length; i++)
        {
          deleteRecursive(files[i]);
        }
      }
    }

    if (!fileOrDirectory.delete())
      Log.d("MSDict", String.format("Can't delete '%s'", fileOrDirectory.getPath()));
  }

  public static String toDirectoryName(String str)
  {
    int apos = str.indexOf(":");
    if (apos >= 0) {
      do {
        apos++;      
      } while (str.charAt(apos) == '/');

      str = str.substring(apos);
    }
    
    str = str.replace('/', '.');
    str = str.replace('?', '.');
    str = "/" + str + "/";
    
    return str;
  }
  
  /**
   * Renaming to ".old" frees the original path right away, before the slow recursive delete runs.
   * If the rename fails, the directory is deleted where it stands.
   */
  public static void moveAsideAndDelete(String name)
  {
    File dir = new File(name);
    if (dir.exists()) {
      File oldDir = new File(dir.getPath() + ".old");

      if (!dir.renameTo(oldDir))
        oldDir = dir;

      deleteRecursive(oldDir);
    }
  }

  @Override
  public int countRecords()
  {
    synchronized (this)
    {
      int result = 0;
      if (dir.exists())
      {
        FilenameFilter filter = new FilenameFilter()
        {
          @Override
          public boolean accept(File dir, String filename)
          {
            return filename.startsWith("REC_");
          }
        };
        // Only REC_ files are counted, so HEADER is not. The result is 0 when the directory does
        // not exist yet.
        String[] files = dir.list(filter);
        result = files.length;
      }
      return result;
    }
  }

  /**
   * Does a single read into b, so the result can be shorter than b.length, or -1 when offset is at
   * or past the end of the file. A missing record surfaces as FileNotFoundException.
   */
  @Override
  public int readRecord(int index, int offset, byte[] b) throws IOException
  {
    int length = 0;

    synchronized (this)
    {
      File file = new File(dir, recordFileName(index));
      FileInputStream fis;
      fis = new FileInputStream(file);

      try
      {
        long bytesToSkip = offset;
        fis.skip(bytesToSkip);
        length = fis.read(b);
      }
      finally
      {
        fis.close();
      }
    }

    return length;
  }

  @Override
  public void setCount(int count) throws IOException
  {
    synchronized (this)
    {
      this.count = count;
      flushHeader();
    }
  }

  @Override
  public void writeRecord(int index, byte[] b) throws IOException
  {
    synchronized (this)
    {

      // The directory is created on the first write. An existing file for the same index is
      // overwritten.
      dir.mkdirs();

      File file = new File(dir, recordFileName(index));
      file.createNewFile();

      FileOutputStream fos = new FileOutputStream(file);

      try
      {
        fos.write(b);
        currentRecord = index;
        recordSize = b.length;
      }
      finally
      {
        fos.close();
      }
    }
  }

  @Override
  public void setName(String name) throws IOException
  {
    synchronized (this)
    {
      this.name = name;
      flushHeader();
    }
  }

  @Override
  public int getCount()
  {
    synchronized (this)
    {
      return count;
    }

  }

  @Override
  public boolean hasRecord(int index)
  {
    synchronized (this)
    {
    	if (index == currentRecord)
    	    return true;
      File file = new File(dir, recordFileName(index));
      return file.exists();
    }
  }

  /**
   * The size comes from the file's length and is remembered for the next call with the same index.
   * File.length gives 0 for a file that does not exist.
   */
  @Override
  public int getRecordSize(int index)
  {
    int result = 0;
    synchronized (this)
    {
      if (index != currentRecord)
      {
        currentRecord = -1;
        File file = new File(dir, recordFileName(index));
        result = recordSize = (int) file.length();
        currentRecord = index;
      }
      else
        result = recordSize;
    }
    return result;
  }

  @Override
  public String getName()
  {
    synchronized (this)
    {
      return name;
    }
  }

  String recordFileName(int index)
  {
    String filename = "REC_" + Integer.toString(index);
    return filename;
  }

  @Override
  public void clear()
  {
    // Removes the whole directory, HEADER included, and puts the in-memory header fields back to
    // their defaults.
    deleteRecursive(dir);
    currentRecord = -1;
    count = -1;
    name = null;
  }

  /**
   * Field order is int version 1, int count, boolean hasName, UTF name only when present, then int
   * flags. loadHeader reads them in this same order, so the two must change together.
   */
  void flushHeader() throws IOException
  {
    DebugLog.log("[FileSystemCache] ", "flushHeader()");

    dir.mkdirs();
    File file = new File(dir, "HEADER");
    if (!file.exists())
      file.createNewFile();

    FileOutputStream fos = new FileOutputStream(file);
    
    try
    {
      DataOutputStream dos = new DataOutputStream(fos);

      try
      {
        int version = 1;
        dos.writeInt(version);

        dos.writeInt(count);
        boolean hasName = name != null;
        dos.writeBoolean(hasName);
        if (hasName)
          dos.writeUTF(name);

        dos.writeInt(flags);
      }
      finally
      {
        dos.close();
      }

    }
    finally
    {
      fos.close();
    }
  }

  void loadHeader()
  {
    synchronized (this)
    {
      DebugLog.log("[FileSystemCache] ", "loadHeader()");

      FileInputStream fis;
      try
      {
        fis = new FileInputStream(new File(dir, "HEADER"));

        try
        {
          DataInputStream dis = new DataInputStream(fis);

          try
          {
            // The version is read only to advance the stream. Fields read before a failure keep
            // the values just read.
            dis.readInt(); // version

            count = dis.readInt();
            name = null;
            boolean hasName = dis.readBoolean();
            if (hasName)
              name = dis.readUTF();
            flags = dis.readInt();
          }
          finally
          {
            dis.close();
          }
        }
        finally
        {
          fis.close();
        }
      }
      catch (IOException e)
      {
        // a missing or unreadable header leaves the defaults in place
      }
    }
  }
  
  
}
