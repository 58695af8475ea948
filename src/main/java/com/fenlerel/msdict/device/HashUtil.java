package com.fenlerel.msdict.device;

import com.fenlerel.LongHolder;

public class HashUtil
{
   /**
    * The four digest bytes of a store record, one per short.
    */
   public static class Result
   {
      public short bytes[] = new short[4];
   }

   /**
    * The device value a digest carries for the given device id: 12 bits.
    */
   public static int hash(String id)
   {
      int h = 0;
      for (int i = 0; i < id.length(); ++i)
         h = h * 31 + id.charAt(i);
      return h & 0xFFF;
   }

   /**
    * Reads the digest as one big-endian 32-bit value: bits 31-24 hold x, 23-20 y, 19-16 z,
    * 15-12 the flags and 11-0 the device value. An empty (all zero) digest gives false.
    */
   public static boolean unpack(Result r, LongHolder x, LongHolder y, LongHolder z,
         LongHolder flags, LongHolder userData)
   {
      long v = 0;
      for (int i = 0; i < 4; ++i)
         v = (v << 8) | (r.bytes[i] & 0xFF);
      if (v == 0)
         return false;
      x.value = (v >> 24) & 0xFF;
      y.value = (v >> 20) & 0xF;
      z.value = (v >> 16) & 0xF;
      flags.value = (v >> 12) & 0xF;
      userData.value = v & 0xFFF;
      return true;
   }
}
