/*
 * Works out a device identifier and keeps it, with a list of fixed-size records, in a binary store
 * that exists as two copies: the app-private file ".mssnDatabase" and a hidden file under external
 * storage. The identifier is taken from the first usable source in this order: the telephony
 * device id, the Wi-Fi MAC address, a shared-preferences value, and finally a random eight-digit
 * string. refresh loads the private copy first and falls back to the external one, and
 * onEntryChanged rewrites both copies. getFilteredId fills storedId on first use, which saves the
 * store, and ensureChecksum hashes that id once so that matches can compare against it.
 */
package com.fenlerel.msdict.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class DeviceIdentifier extends PersistentStore
{
   /**
    * A negative value means the hash is not computed yet; ensureChecksum computes it from the
    * filtered id.
    */
   private int checksum = -1;
   
   Context context;
   
   /**
    * Stays null until loadFromStream reads an id or getFilteredId looks one up; isPhoneId makes
    * saveToStream write the marker instead of the id.
    */
   private String storedId = null;  
   private boolean isPhoneId;

   public DeviceIdentifier(Context _context)
   {
      context = _context;
   }
   
   /**
    * Returns the telephony id only when the device has a phone type and the id holds at least one
    * digit, otherwise null; unlike lookupDeviceId, exceptions from getDeviceId reach the caller.
    */
   public static String readPhoneId(Context context)
   {
      String id = null;
      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
      {
         int type = tm.getPhoneType();
         
         if (type != TelephonyManager.PHONE_TYPE_NONE)
         {
            Log.v("OfficeSuite", "Device type is " + type);
            
            id = tm.getDeviceId();

            Log.v("OfficeSuite", "Device id from phone is |" + id + "|");
            
            if (id != null)
            {  
               // An id with no digit at all, such as "----", counts as absent, since getDeviceId
               // would reduce it to an empty string.
               if (keepDigits(id).length() == 0)
                  id = null;
            }
         }
      }
      
      return id;
   }

   /**
    * Keeps ASCII '0' to '9' in order, so "35-12 ab9" gives "35129"; an empty or digit-free input
    * gives "".
    */
   private static String keepDigits(String text)
   {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); ++i)
      {
         char ch = text.charAt(i);
         if (ch >= '0' && ch <= '9')
            sb.append(ch);
      }
      return sb.toString();
   }

   /**
    * Persists through onEntryChanged, which writes nothing while entries is still null.
    */
   private void setId(String id, boolean isPhoneId)
   {
      storedId = id;
      this.isPhoneId = isPhoneId;
      this.onEntryChanged();
   }
   
   /**
    * Always returns a pair, but its id may be null; the flag is true only when the telephony id
    * was used, and the MAC address is asked for only when there is none.
    */
   public static Pair<String, Boolean> lookupDeviceId(Context context)
   {
      String id = null;
      boolean isPhoneId = false;
      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
      {
         int type = tm.getPhoneType();
         
         if (type != TelephonyManager.PHONE_TYPE_NONE)
         {
            Log.v("OfficeSuite", "Device type is " + type);
            
            // Any Throwable here, such as a SecurityException without phone-state permission,
            // leaves id null so the Wi-Fi fallback runs.
            try
            {
               id = tm.getDeviceId();
            }
            catch (Throwable e)
            {
            }

            Log.v("OfficeSuite", "Device id from phone is |" + id + "|");
            
            if (id != null)
            {  
               if (keepDigits(id).length() == 0)
                  id = null;
            }

            if (id != null)
               isPhoneId = true;
         }
      }
      
      if (id == null)
      {
         WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
         if (wm != null)
         {
            try
            {
               Log.v("OfficeSuite", "Wifi manager found.");
               WifiInfo wi = wm.getConnectionInfo();
               if (wi != null)
               {
                  // The MAC address keeps its separators here; getDeviceId later strips it, so
                  // "00:1a:2b:3c:4d:5e" becomes "0012345".
                  id = wi.getMacAddress();
                  Log.v("OfficeSuite", "Mac address is |" + id + "|");
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }

      Log.v("OfficeSuite", "Device id is |" + id + "|");

      return new Pair<String, Boolean>(id, isPhoneId);
   }
   
   /**
    * Reduces the lookup result to digits, then falls back to the preferences value as stored, then
    * to a random id, so the returned id is never empty; the flag still comes from the lookup.
    */
   public static Pair<String, Boolean> getDeviceId(Context context)
   {
      String s = null;
      boolean isPhoneId = false;

      Pair<String, Boolean> lookup = lookupDeviceId(context);
      if (lookup != null)
      {
         s = lookup.a;
         isPhoneId = lookup.b;
      }

      if (s != null)
         s = keepDigits(s);
      
      // readPrefsId returns "" when the key is missing, which also leads on to the random id.
      if (s == null || s.length() == 0)
         s = readPrefsId(context);
      
      if (s == null || s.length() == 0)
         s = generateRandomId();
      
      return new Pair<String, Boolean>(s, isPhoneId);
   }

   private String getStoredId(Context context)
   {
      return storedId;
   }
   
   /**
    * Reads the "deviceId" string from a private preferences file and defaults to "" when the key
    * is absent.
    */
   private static String readPrefsId(Context context)
   {
      return context.getSharedPreferences("com.fenlerel.office.rs", 0).getString("deviceId", "");
   }

   /**
    * Builds <external storage>/Android/data/.<package name>/.nomedia; this file holds the store
    * itself, and onEntryChanged creates its parent directories before writing.
    */
   private final File getCacheFile()
   {
      File result = new File(Environment.getExternalStorageDirectory().getPath() +
            "/" + "Android" +
            "/" + "data" +
            "/" + "." + context.getPackageName() +
            "/" + ".nomedia");
      return result;
   }

   /**
    * Eight decimal digits from a generator seeded with the current time, so each call can give a
    * new id, possibly starting with zero.
    */
   private static String generateRandomId()
   {
      StringBuilder sb = new StringBuilder();
      Random r = new Random(System.currentTimeMillis());
      for (int i = 0;  i < 8; ++i)
         sb.append(r.nextInt(10));
      return sb.toString();
   }

   /**
    * Maps a signed byte to 0..255: byte -1 widens to short -1 and masking gives 255, while 0..127
    * stay as they are.
    */
   protected short unsignedByte (byte b)
   {
      short result = (short)b;
      
      if ((result & (short)0x80) != 0)
         result &= (short)0xFF;
      
      return result;
   }

   /**
    * Clears entries first, so a null afterwards means neither copy could be read; it locks on
    * this, like saving.
    */
   @Override
   void refresh()
   {
      synchronized (this)
      {
         entries = null;
         
         try
         {
            // A missing private file is ignored; loadFromStream also leaves entries null on a
            // corrupt file, which lets the external copy be tried.
            loadFromStream(context.openFileInput(".mssnDatabase"));
         }
         catch (FileNotFoundException e)
         {
         }
         
         if (entries == null)
         {
            File f = getCacheFile();

            if (f.exists())
            {
               try
               {
                  loadFromStream(new FileInputStream(f));
               }
               catch (FileNotFoundException e)
               {
               }
            }
         }
      }
   }
   
   /**
    * Reads an int count, count records of three flag bytes, four digest bytes and an int offset,
    * then an optional UTF id. It closes the stream in every case and leaves entries null on a
    * negative count or a short read.
    */
   void loadFromStream (FileInputStream inputStream)
   {
      entries = null;
      DataInputStream input = null;
      try
      {
         input = new DataInputStream (inputStream);
         
         try
         {
            // A negative count is rejected as corrupt; the capacity below is capped by the
            // remaining bytes, so count 1000 with 110 bytes left reserves 10 slots.
            int count = input.readInt();
            if (count < 0)
               throw new IOException();
            
            // each record takes 11 bytes in the file
            entries = new Vector<StoreRecord>(Math.min(count, input.available() / 11), 3);
            
            // The loop still tries count records; if the file ends early, readByte throws
            // EOFException, which drops entries.
            for (int i = 0; i < count; ++i)
            {
               StoreRecord rec = new StoreRecord();
               rec.kind = unsignedByte(input.readByte());
               rec.flags = unsignedByte(input.readByte());
               rec.version = unsignedByte(input.readByte());
               rec.digest.bytes[0] = unsignedByte(input.readByte());
               rec.digest.bytes[1] = unsignedByte(input.readByte());
               rec.digest.bytes[2] = unsignedByte(input.readByte());
               rec.digest.bytes[3] = unsignedByte(input.readByte());
               rec.offset = input.readInt();
               
               entries.addElement(rec);
            }
         
            // the marker "IMEI" stands for the device's own phone id
            try
            {
               storedId = input.readUTF();
               if (storedId != null)
               {
                  // For the marker, the id is worked out again from the device; otherwise the
                  // stored id is flagged as a phone id only if it equals the current telephony id.
                  if (storedId.equals("IMEI"))
                  {
                     Pair<String, Boolean> lookup = getDeviceId(context);
                     storedId = lookup.a;
                     isPhoneId = lookup.b;
                  }
                  else
                  {
                     String it = readPhoneId(context);
                     if (it != null && storedId.equals(it))
                        isPhoneId = true;
                  }
               }
            }
            catch (Exception e)
            {
            }
            
         }
         catch (FileNotFoundException e)
         {
            entries = null;
            return;
         }
         catch (IOException e)
         {
            entries = null;
            return;
         }
         finally
         {
            // Closing the DataInputStream closes inputStream too; the outer finally closes it
            // again and ignores any error.
            if (input != null)
            {
               try
               {
                  input.close();
               }
               catch (IOException e)
               {
                  // IGNORE
               }
            }
         }
      }
      finally
      {
         if (inputStream != null)
         {
            try
            {
               inputStream.close();
            }
            catch (IOException e)
            {
               // IGNORE
            }
         }
      }
   }
   
   /**
    * Writes the format loadFromStream reads and expects entries to be non-null, as onEntryChanged
    * ensures.
    */
   void saveToStream (FileOutputStream outputStream)
   {
      synchronized (this)
      {
         DataOutputStream output = null;

         try
         {
            output = new DataOutputStream(outputStream);

            // The count header precedes the records, so null slots are counted out first: [r1,
            // null, r2] writes 2, then r1 and r2.
            int n = 0;
            for (int i = 0; i < entries.size(); ++i)
               if (entries.elementAt(i) != null)
                  ++n;
            
            output.writeInt(n);

            for (int i = 0; i < entries.size(); ++i)
            {
               if (entries.elementAt(i) == null)
                  continue;
               
               StoreRecord rec = entries.elementAt(i);
               // Masking writes the low eight bits, matching the 0..255 values that unsignedByte
               // produced on load.
               output.writeByte(rec.kind & 0xFF);
               output.writeByte(rec.flags & 0xFF);
               output.writeByte(rec.version & 0xFF);

               output.writeByte(rec.digest.bytes[0] & 0xFF);
               output.writeByte(rec.digest.bytes[1] & 0xFF);
               output.writeByte(rec.digest.bytes[2] & 0xFF);
               output.writeByte(rec.digest.bytes[3] & 0xFF);
               output.writeInt(rec.offset);
            }
            
            // With no id nothing follows the records; on load readUTF then fails, and that failure
            // is swallowed, leaving storedId null.
            if (storedId != null)
            {
               // A phone-derived id is saved only as the marker and is read again from the device
               // on load.
               output.writeUTF(isPhoneId ? "IMEI" : storedId);
            }

            // Clearing output keeps the failure path below from closing it a second time.
            output.close();
            output = null;

            outputStream.close();
            return;
         }
         catch (IOException e)
         {
         }

         // on a write failure close what is left and drop the internal copy
         if (output != null)
         {
            try
            {
               output.close();
            }
            catch (IOException e)
            {
               // IGNORE
            }
         }

         if (outputStream != null)
         {
            try
            {
               outputStream.close();
            }
            catch (IOException e)
            {
               // IGNORE
            }
         }

         context.deleteFile(".mssnDatabase");
      }
   }
   
   /**
    * Compares against the hash of the filtered id; the first call may look up and save the id.
    */
   @Override
   boolean matches (int id)
   {
      ensureChecksum();
      return id == checksum;
   }
   
   /**
    * Writes the external copy first and then the private one, each failure ignored separately;
    * nothing is written before refresh has loaded entries.
    */
   @Override
   void onEntryChanged()
   {
      synchronized (this)
      {
         if (entries == null)
            return;
         
         File file = getCacheFile();

         // Creates the directory path and deletes any old file before a fresh stream is opened on
         // it.
         file.getParentFile().mkdirs();
         file.delete();

         try
         {
            saveToStream(new FileOutputStream(file));
         }
         catch (Throwable t)
         {
         }

         try
         {
            saveToStream (context.openFileOutput(".mssnDatabase", 0));
         }
         catch (Throwable t)
         {
         }
      }
   }

   /**
    * Returns the cached id when it is non-empty; otherwise it looks one up and stores it through
    * setId, which also saves the store.
    */
   public String getFilteredId(Context context)
   {
      String id = getStoredId(context);
      if (id == null || id.length() == 0)
      {
         Pair<String, Boolean> lookup = getDeviceId(context);
         id = lookup.a;
         setId(id, lookup.b);
         Log.v("OfficeSuite", "Filtered device Id is |" + id + "|");
      }
      return id;
   }
   
   public boolean hasStoredId()
   {
      return storedId != null;
   }
   
   @Override
   public String describe()
   {
       return getFilteredId(context);
   }

   /**
    * Computes the hash once, from the id that getFilteredId settles on.
    */
   void ensureChecksum()
   {
      if (checksum < 0)
      {
         String id = getFilteredId(context);
   
         if (id.length() <= 0)
            throw new DeviceIdException("Cannot access phone IMEI or MAC address. Please start your Wi-Fi.");
         
         checksum = HashUtil.hash(id);
      }
   }

   /**
    * Deletes both copies on disk but leaves entries and storedId in memory unchanged; failures are
    * ignored.
    */
   public void clearStore()
   {
      try
      {
         File file = getCacheFile();
         file.delete();
         context.deleteFile(".mssnDatabase");
      }
      catch (Throwable t)
      {
      }
   }

   /**
    * Unchecked, so matches and describe can throw it without declaring it.
    */
   @SuppressWarnings("serial")
   public static class DeviceIdException extends RuntimeException
   {
      DeviceIdException(String message)
      {
         super(message);
      }
   };
}
