/*
 * Parses an ampersand-separated query of name or name=value parameters into the inherited fields
 * type, mode, lang, kind, index and text. The parameters are read in a fixed order: an optional
 * type selector, an optional mode selector, an optional lang, then idx or txt. splitParam takes
 * one parameter per call and returns the rest, and decodePercent turns a txt value from
 * percent-escapes into UTF-8 text.
 */
package com.fenlerel.msdict.query;

public class QueryParser extends QueryBase
{
   /**
    * Splits at the first '&' and then at the first '=': "lang=en&txt=a" sets name "lang" and value
    * "en" and returns "txt=a", and "a=b=c" gives value "b=c". The last parameter returns null, a
    * parameter without '=' leaves the value empty, and any null argument returns param with the
    * buffers untouched.
    */
   static String splitParam(String param, StringBuffer pname, StringBuffer pvalue)
   {
      if (param == null || pname == null || pvalue == null)
         return param;
      
      String next = null;
      pname.setLength(0);
      pvalue.setLength(0);
      
      int idx = param.indexOf('&');
      if (idx >= 0)
      {
         next = param.substring(idx + 1);
         param = param.substring(0, idx);      
      }
      
      idx = param.indexOf('=');
      
      if (idx >= 0)
      {
         pvalue.append(param.substring(idx + 1));
         param = param.substring(0, idx);
      }
      
      pname.append(param);

      return next;
   }
   
   /**
    * These characters are accepted literally in a value; only an unescaped '&' ends it.
    */
   static boolean isReserved(char ch)
   {
      switch (ch)
      {
      case ';': // reserved
      case '/': // reserved
      case '?': // reserved
      case ':': // reserved
      case '@': // reserved
      case '&': // reserved
      case '=': // reserved
      case '+': // reserved
      case '$': // reserved
      case ',': // reserved
         return true;      
      }

      return false;
   }

   static boolean isMark(char ch)
   {
      switch (ch)
      {
      case '-':
      case '_':
      case '.':
      case '!':
      case '~':
      case '*':
      case '\'':
      case '(':
      case ')':
         return true;  
      }

      return false;
   }
   
   /**
    * Also returns true for reserved characters; Character.isDigit accepts non-ASCII digits as
    * well.
    */
   static boolean isUnreserved(char ch)
   {
      if (Character.isDigit(ch))
         return true;

      if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' )
         return true;

      if (isReserved(ch) || isMark(ch))
         return true;

      return false;
   }
   
   /**
    * "042" gives 42 and "" gives 0; any other character, '-' included, throws.
    */
   protected static int parseDecimal(String txt)
   {
      int result = 0;

      for (int i = 0; i < txt.length(); i++)
      {
         char ch = txt.charAt(i);

         if (ch < '0' || ch > '9')
            throw new RuntimeException("Invalid MSDict query");

         result = result * 10 + (ch - '0');
      }

      return result;
   }

   /**
    * Each %XY becomes one byte value, literal characters are kept, and an unescaped '&' stops
    * decoding; the bytes are then read as UTF-8, so "caf%C3%A9" gives "café".
    */
   public static String decodePercent(String txt) throws java.io.UnsupportedEncodingException
   {
      StringBuffer sb = new StringBuffer();

      int i = 0;
      final int n = txt.length();
      while (i < n)
      {
         char ch = txt.charAt(i);

         if (ch == '%')
         {
            // Both hex digits must exist, so a trailing "%4" throws.
            if (n - i < 3)
               throw new java.io.UnsupportedEncodingException();

            char ch1 = txt.charAt(i + 1);

            int x1;

            if (ch1 >= 'a' && ch1 <= 'f')
               x1 = 10 + ch1 - 'a';
            else if (ch1 >= 'A' && ch1 <= 'F')
               x1 = 10 + ch1 - 'A';
            else if (ch1 >= '0' && ch1 <= '9')
               x1 = ch1 - '0';
            else
               throw new java.io.UnsupportedEncodingException();

            // The first digit is the high nibble: "%C3" gives 12*16 + 3 = 195.
            x1 *= 16;
            
            ch1 = txt.charAt(i + 2);

            int x2;

            if (ch1 >= 'a' && ch1 <= 'f')
               x2 = 10 + ch1 - 'a';
            else if (ch1 >= 'A' && ch1 <= 'F')
               x2 = 10 + ch1 - 'A';
            else if (ch1 >= '0' && ch1 <= '9')
               x2 = ch1 - '0';
            else
               throw new java.io.UnsupportedEncodingException();

            i += 3;
            sb.append((char)(x1 + x2));
         }
         else 
         {
            // an unescaped '&' ends the value
            if (txt.charAt(i) == '&')
               break;

            if (!isUnreserved(txt.charAt(i)))
               throw new java.io.UnsupportedEncodingException();
            
            sb.append(txt.charAt(i++));
         }
      }

      // Casting keeps the low eight bits, so 195 becomes byte -61, which the UTF-8 decoder pairs
      // with the byte after it.
      byte[] buffer = new byte[sb.length()];

      for (int ii = 0; ii < sb.length(); ii++)
         buffer[ii] = (byte)sb.charAt(ii);

      return new String(buffer, "utf8");
   }

   /**
    * "special&locate&lang=en&txt=abc" sets type 1, mode 0, lang "en", kind 1 and text "abc"; the
    * last split returns null, so the result is true.
    */
   public boolean parseQuery(String query)
   {
      StringBuffer pname = new StringBuffer();
      StringBuffer pvalue = new StringBuffer();

      query = splitParam(query, pname, pvalue);

      // These defaults hold when no type or mode selector is given.
      type = 0;
      mode = 1;
      
      String name = pname.toString();

      // "article" and "open" are consumed without changing the defaults.
      if (name.equals("article")) // ignored
         query = splitParam(query, pname, pvalue);
      else
      if (name.equals("hidden"))
      {
         type = 4;
         query = splitParam(query, pname, pvalue);
      }
      else
      if (name.equals("special"))
      {
         type = 1;
         query = splitParam(query, pname, pvalue);
      }
      else
      if (name.equals("data"))
      {
         type = 2;
         query = splitParam(query, pname, pvalue);
      }
      else
      if (name.equals("audio"))
      {
         type = 3;
         query = splitParam(query, pname, pvalue);
      }

      name = pname.toString();

      if (name.equals("open")) // ignored
         query = splitParam(query, pname, pvalue);
      else
      if (name.equals("locate"))
      {
         mode = 0;
         query = splitParam(query, pname, pvalue);
      }
      else
      if (name.equals("variants"))
      {
         mode = 2;
         query = splitParam(query, pname, pvalue);
      }
      else
      if (name.equals("variant-list"))
      {
         mode = 3;
         query = splitParam(query, pname, pvalue);
      }
      else
      if (name.equals("cache-index"))
         mode = 4;
      else
      if (name.equals("cache-1st-record"))
         mode = 5;
   
      // After cache-index or cache-1st-record, pname is not advanced, so the lang, idx and txt
      // checks below see that name and fail.
      lang = null;
      
      name = pname.toString();
      if (name.equals("lang"))
      {
         lang = pvalue.toString();
         query = splitParam(query, pname, pvalue);
      }
      
      kind = 0;

      name = pname.toString();

      if (name.equals("idx"))
      {
         kind = 2;
         // Non-digits throw a RuntimeException here instead of returning false.
         index = parseDecimal(pvalue.toString());
      }
      else
      if (name.equals("txt"))
      {
         kind = 1;
         try
         {
            text = decodePercent(pvalue.toString());
         }
         catch (java.io.UnsupportedEncodingException e)
         {
            // Fields set before this point keep their new values.
            return false;
         }
      }

      // query holds the text after the parameter now in pname, and it is null when that parameter
      // was the last, recognised or not: "locate&foo=1" gives true with kind 0, and "foo=1&bar"
      // gives false.
      return query == null;
   }
}
