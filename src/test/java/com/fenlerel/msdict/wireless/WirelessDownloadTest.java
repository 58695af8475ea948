/*
 * Runs WirelessDictionaryDB against a local HTTP server that serves a small archive built by
 * writeArchive, and checks a record download, the file cache it fills and the errors the listener
 * receives. Downloads finish on another thread: the listener puts "ok" or the error into finished,
 * and download waits up to 20 seconds for that result. A new server and archive are set up before
 * each test and the server is stopped after it.
 */
package com.fenlerel.msdict.wireless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.tree.DictionaryException;
import com.fenlerel.stubs.DictionaryFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WirelessDownloadTest {
    static final String[] RECORDS = { "alpha", "beta!", "gamma" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    DictionaryFileServer server;
    File served;
    /**
     * Holds at most 4 results; add throws IllegalStateException once it is full.
     */
    final BlockingQueue<Object> finished = new ArrayBlockingQueue<Object>(4);
    final DownloadListener listener = (db, error) -> finished.add(error == null ? "ok" : error);

    /** Writes an archive whose index spans two blocks: records 0-1, then, past 8 KB, record 2. */
    static void writeArchive(File file, int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A zeroed 32-byte head comes before the version and the record count, followed by 36 more
        // zero bytes.
        out.write(new byte[32]);
        out.writeShort(version);
        out.writeShort(RECORDS.length);
        out.write(new byte[36]);
        // The second index block is written at byte 20000. Data starts after that block's 6-byte
        // head and its single 8-byte entry, at 20014.
        int second = 20000;
        int data = second + 6 + 8;
        // The first block's head holds 20000, where the second block is written, and its entry
        // count 2; the second block's head holds 0 and count 1.
        out.writeInt(second);
        out.writeShort(2);
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                // Pads with zeros up to byte 20000 so that the third entry opens the second block.
                out.write(new byte[second - out.size()]);
                out.writeInt(0);
                out.writeShort(1);
            }
            // Each entry holds a data offset, length 5 and a zero short, so the records sit at
            // 20014, 20019 and 20024, one after another.
            out.writeInt(data + 5 * i);
            out.writeShort(5);
            out.writeShort(0);
        }
        for (String record : RECORDS)
            out.writeBytes(record);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes.toByteArray());
        }
    }

    @Before
    public void startServer() throws IOException {
        File folder = tmp.newFolder("www");
        served = new File(folder, "dict.bin");
        // The archive starts at version 3, which the file cache later takes as its name.
        writeArchive(served, 3);
        server = new DictionaryFileServer(folder);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Object download(WirelessDictionaryDB db, int index) throws InterruptedException {
        db.download(index);
        Object result = finished.poll(20, TimeUnit.SECONDS);
        // Checked only after a result arrives or the wait times out; poll returns null on timeout.
        assertFalse(db.isDownloading());
        return result;
    }

    @Test
    public void downloadsRecordAndDropsCacheWhenVersionChanges() throws Exception {
        String cacheDir = tmp.newFolder("cache").getPath();
        String url = server.urlOf("dict.bin");
        FileRecordCache cache = new FileRecordCache(url, cacheDir);
        WirelessDictionaryDB db = new WirelessDictionaryDB(url, cache, listener);

        assertEquals("ok", download(db, 2));
        byte[] buffer = new byte[16];
        assertEquals(5, db.readRecord(2, 0, buffer));
        assertEquals("gamma", new String(buffer, 0, 5));
        // Fetching record 2 leaves the cache holding 3 records and named "3", after the archive
        // version.
        assertEquals(3, cache.getCount());
        assertEquals("3", cache.getName());

        // The archive is rewritten as version 4. The reopened cache still carries the old name,
        // the download fails with DictionaryException, and the cache then drops record 2 and its
        // name.
        writeArchive(served, 4);
        FileRecordCache reopened = new FileRecordCache(url, cacheDir);
        assertEquals("3", reopened.getName());
        Object error = download(new WirelessDictionaryDB(url, reopened, listener), 1);
        assertTrue(error instanceof DictionaryException);
        assertFalse(reopened.hasRecord(2));
        assertNull(reopened.getName());
    }

    @Test
    public void serverDownReportsDownloadException() throws Exception {
        String url = server.urlOf("dict.bin");
        // Stopping the server before the download makes the connection fail, which must be
        // reported as DownloadException rather than DictionaryException.
        server.stop();
        FileRecordCache cache = new FileRecordCache(url, tmp.newFolder("cache").getPath());
        Object error = download(new WirelessDictionaryDB(url, cache, listener), 0);
        assertTrue(error instanceof WirelessDictionaryDB.DownloadException);
    }

    @Test
    public void memoryCacheKeepsOnlyLastRecord() throws Exception {
        MemoryRecordCache cache = new MemoryRecordCache();
        // Writing record 1 evicts record 0, so reading 0 throws EOFException while record 1 fills
        // the 2-byte buffer.
        cache.writeRecord(0, "alpha".getBytes());
        cache.writeRecord(1, "be".getBytes());
        assertFalse(cache.hasRecord(0));
        byte[] buffer = new byte[2];
        assertThrows(EOFException.class, () -> cache.readRecord(0, 0, buffer));
        assertEquals(2, cache.readRecord(1, 0, buffer));
        assertArrayEquals("be".getBytes(), buffer);
    }
}
