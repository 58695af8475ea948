/*
 * getArchive downloads the archive lazily under the object's lock and caches the reader, so only
 * the first successful call pays for the transfer. A failure leaves archive null and the next call
 * tries again. Record count, record bytes and version all go through it.
 */
package com.fenlerel.msdict.wireless;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the dictionary server: fetches the archive at url once into a temporary file and
 * reads its records from there.
 */
public class DictionaryServer
{
  private final String url;
  private ArchiveReader archive;

  public DictionaryServer(String url)
  {
    this.url = url;
  }

  synchronized ArchiveReader getArchive() throws IOException
  {
    if (archive != null)
      return archive;

    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try
    {
      // A non-200 answer throws before any temporary file is created.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("Server answered " + connection.getResponseCode() + " for " + url);

      File file = File.createTempFile("archive", ".dat");
      // The temporary file is removed when the JVM exits, not when this object is dropped.
      file.deleteOnExit();
      InputStream is = connection.getInputStream();
      OutputStream os = new FileOutputStream(file);
      try
      {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) > 0)
          os.write(buffer, 0, read);
      }
      finally
      {
        // The finally block closes both streams even when the copy fails partway.
        os.close();
        is.close();
      }
      archive = new ArchiveReader(file);
      return archive;
    }
    finally
    {
      // The connection is released on success and on failure alike.
      connection.disconnect();
    }
  }

  public int getRecordCount() throws IOException
  {
    return getArchive().entries.size();
  }

  public void downloadRecord(int index, OutputStream out) throws IOException
  {
    ArchiveReader reader = getArchive();
    // The buffer is sized to the entry's length, but only the count actually read is written out.
    byte[] data = new byte[reader.entryLength(index)];
    int length = reader.readFromEntry(index, 0, data);
    out.write(data, 0, length);
  }

  public String getVersion() throws IOException
  {
    return Integer.toString(getArchive().version);
  }

  public String getMismatchMessage()
  {
    return "The dictionary on the server has changed. Please download it again.";
  }
}
