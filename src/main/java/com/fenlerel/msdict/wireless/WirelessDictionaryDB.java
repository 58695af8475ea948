/*
 * Serves dictionary records from a RecordCache and fetches missing ones from a DictionaryServer on
 * a background thread; a memory cache is used when none is given. A single static thread and lock
 * are shared by all instances, so at most one download runs at a time, and startDownload ignores
 * requests while one is running. A download makes sure the record count is known, fetches the
 * record's bytes, checks the server version against the cache name, then stores the record.
 * onDownloadFinished then clears the thread and tells the listener.
 */
package com.fenlerel.msdict.wireless;

import android.util.Log;

import com.fenlerel.debug.DebugLog;
import com.fenlerel.msdict.tree.DictionaryDB;
import com.fenlerel.msdict.tree.DictionaryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WirelessDictionaryDB implements DictionaryDB
{
  public static class DownloadException extends IOException
  {
    public DownloadException(String message)
    {
      super(message);
    }
  }

  /**
   * Cache access goes through this static lock, and so does the downloadThread slot.
   */
  static Object         lock           = new Object();
  static Thread         downloadThread = null;

  private RecordCache cache = null;

  private DictionaryServer server = null;
  boolean cancelled = false;
  DownloadListener listener;


  public WirelessDictionaryDB(String url, RecordCache cache, DownloadListener downloadListener)
  {
    server = new DictionaryServer(url);
    listener = downloadListener;

    this.cache = cache; 
    if (this.cache == null)
      this.cache = new MemoryRecordCache();
  }

  public static void cancelAndWait() {
    Thread thr;
    
    synchronized (lock)
    {
      thr = downloadThread;
      if ( downloadThread != null )
        downloadThread.interrupt();
    }
    
    // The join happens outside the lock because the finishing thread must take the lock in
    // onDownloadFinished, and holding it here would deadlock. An interrupt during the wait is
    // restored on the current thread.
    if ( thr != null ) {
      try {
        thr.join();
      } catch ( InterruptedException e ) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
      }
    }
    
  }

  @Override
  public int readRecord(int index, int offset, byte[] buffer) throws IOException
  {
    int result = 0;

    synchronized (lock)
    {
      DebugLog.log("[WirelessDictionaryDB] ", "Reading record #" + index + ".");

      DebugLog.check(cache.hasRecord(index));

      result = cache.readRecord(index, offset, buffer);

      DebugLog.log("[WirelessDictionaryDB] ", "Record #" + index + " is read with length " + result + ".");
    }

    return result;
  }

  class DownloadTask implements Runnable
  {
    int recordIndex;

    public DownloadTask(int index)
    {
      recordIndex = index;
    }

    private Runnable callback;
    
    private void setCallback(Runnable callback)
    {
      this.callback = callback;
    }

    public void fetchRecord() throws DictionaryException, IOException
    {
      {
        int count;
        synchronized (WirelessDictionaryDB.this)
        {
          count = cache.countRecords();
        }

        // A count of zero means nothing is cached yet, so the total is asked from the server and
        // saved in the cache.
        if (count == 0)
        {
          try
          {
            count = server.getRecordCount();
          }
          catch (IOException e)
          {
            e.printStackTrace();
            throw new DownloadException("Cannot get record count from server.");
          }
          synchronized (lock)
          {
            cache.setCount(count);
          }
        }
      }

      byte[] recordData;
      ByteArrayOutputStream baos = new ByteArrayOutputStream(0xFFFF);
      // The transfer runs without the lock, so reads of cached records are not blocked during
      // network I/O.
      try
      {
        server.downloadRecord(recordIndex, baos);
        recordData = baos.toByteArray();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        throw new DownloadException("Cannot load record from server.");
      }
      finally
      {
        baos.close();
      }

      String version = server.getVersion();

      synchronized (lock)
      {
        String s = cache.getName();
        // The first stored record stamps the cache with the server's version. A different version
        // clears the cache and throws the server's mismatch message, and the new record is not
        // written.
        if (s == null)
          cache.setName(version);
        else if (version.compareTo(s) != 0)
        {
          cache.clear();
          throw new DictionaryException(server.getMismatchMessage());
        }

        cache.writeRecord(recordIndex, recordData);
      }
    }

    @Override
    public void run()
    {
      // The callback runs only on success, after the listener has been told. Any exception is
      // passed to the listener instead.
      try
      {
        fetchRecord();
        onDownloadFinished(null);
        if (null != callback)
          callback.run();
      }
      catch (Exception e)
      {
        onDownloadFinished(e);
      }
    }
  }

  @Override
  public void startDownload(int recordIndex, Runnable callback)
  {
    synchronized ( lock ) {
      if ( downloadThread == null ) {
        DownloadTask task = new DownloadTask(recordIndex);
        if ( null != callback )
          task.setCallback(callback);
        downloadThread = new Thread(task);
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();
      }
    }
  }
  
  void onDownloadFinished(Throwable error) {
    synchronized (lock) {
      downloadThread = null;
      
      if ( error != null )
        Log.d("[WirelessDictionaryDB] ", "Download failed: " + error);
      
      // After cancel, a failure is still logged but the listener receives a null error.
      // downloadThread is cleared before the listener runs, so the listener can start another
      // download.
      if ( cancelled )
        error = null;
      
      listener.onDownloadFinished(this, error);
    }
    
  }

  @Override
  public boolean isDownloading() {
    synchronized ( lock ) {
      return downloadThread != null;
    }
  }
  
  @Override
  public boolean hasRecord(int index)
  {
    synchronized (lock)
    {
      return cache.hasRecord(index);
    }
  }
  
  @Override
  public void download(int index)
  {
    startDownload(index, null);
  }
  

  @Override
  public boolean isComplete() {
    int count;
    boolean result;
    synchronized ( lock ) {
      count = cache.countRecords();
      // With a FileRecordCache, the count is -1 until it is set, so the result is false until
      // then. With a MemoryRecordCache, both values are 1, so the result is true.
      result = count == cache.getCount();
    }
    return result; 
  }

  @Override
  public int getRecordSize(int recordIndex)
  {
    int result;
    synchronized(lock) {
      DebugLog.check(cache.hasRecord(recordIndex));
      result = cache.getRecordSize(recordIndex);
    }
    return result;
  }

  @Override
  public void cancel() {
    synchronized (lock) {
      cancelled = true;
    }
  }
}
