/*
 * Static helpers for string checks, reading system values through reflection, SHA-1 hashing and
 * gzip-plus-Base64 encoding. They keep no shared state, and each call stands alone. Failures are
 * caught and turned into a fallback: the caller's default, null or "". isBlank is the common
 * guard, used by isNotBlank, sha1Hex and gzipBase64.
 */
package com.alipay.security.mobile.module.a;

import android.os.Environment;
import android.util.Base64;

import com.alipay.security.mobile.module.a.a.a;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class Utils {
   // Calls an Environment method resolved by reflection; null on any failure.
   public static File getExternalStorageDir() {
      try {
         return (File)Environment.class.getMethod(new String(a.a(""))).invoke(null);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * A null map and a missing or null-valued key both give defaultString, but a stored empty
    * string is returned as it is.
    */
   public static String getMapValue(Map<String, String> params, String key, String defaultString) {
      if (params == null) {
         return defaultString;
      } else {
         String value = params.get(key);
         return value == null ? defaultString : value;
      }
   }

   /**
    * throwable must be non-null, or printStackTrace throws NullPointerException.
    */
   public static String getStackTrace(Throwable throwable) {
      StringWriter sw = new StringWriter();
      throwable.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }

   // Reads a system property through the hidden android.os.SystemProperties API.
   public static String getSystemProperty(String propName, String defaultValue) {
      try {
         return (String)Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class).invoke(null, propName, defaultValue);
      } catch (Exception e) {
         return defaultValue;
      }
   }

   /**
    * True for null, for empty and for text made only of Character.isWhitespace chars; for example
    * " \t" gives true and " a " gives false.
    */
   public static boolean isBlank(String string) {
      if (string != null && string.length() != 0) {
         int l = string.length();

         for(int i = 0; i < l; ++i) {
            if (!Character.isWhitespace(string.charAt(i))) {
               return false;
            }
         }
      }

      return true;
   }

   public static boolean isNotBlank(String string) {
      return !isBlank(string);
   }

   /**
    * Checks the bytes in the platform default charset, and a byte from 0 to 31 or equal to 127
    * gives false; for example "a\tb" fails on the tab (9). A null string throws.
    */
   public static boolean isPrintable(String string) {
      byte[] bytes = string.getBytes();
      int length = bytes.length;

      for(int i = 0; i < length; ++i) {
         byte c = bytes[i];
         if (c >= 0 && c <= 31 || c >= 127) {
            return false;
         }
      }

      return true;
   }

   public static String nullToEmpty(String string) {
      return string == null ? "" : string;
   }

   public static boolean equalsNullSafe(String expected, String result) {
      return expected == null ? result == null : expected.equals(result);
   }

   /**
    * Blank input returns null before any hashing, and any exception from the digest or the
    * encoding also gives null.
    */
   public static String sha1Hex(String string) {
      try {
         return isBlank(string) ? null : sha1Hex(string, "UTF-8");
      } catch (Exception e) {
         return null;
      }
   }

   private static String sha1Hex(String string, String encoding) throws Exception {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(string.getBytes(encoding));
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();

      // SHA-1 always yields 20 digest bytes, so this loop runs 20 times.
      for(int i = 0; i < digest.length; ++i) {
         sb.append(String.format("", digest[i]));
      }

      return sb.toString();
   }

   // Base64 (URL-safe) of a 4-byte little-endian length prefix followed by the gzipped input.
   public static String gzipBase64Prefixed(String input) {
      try {
         // The prefix stores input.length(), which counts UTF-16 chars, while the gzip body holds
         // UTF-8 bytes; for "é" the prefix is 1 but 2 bytes are compressed.
         byte[] sizeBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(input.length()).array();
         ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length());
         GZIPOutputStream gzip = new GZIPOutputStream(bos);
         gzip.write(input.getBytes("UTF-8"));
         // gzip must be closed before bos is read so that the gzip trailer is written.
         gzip.close();
         bos.close();
         // The layout is bytes 0 to 3 for the little-endian length and the gzip data from offset
         // 4. URL_SAFE alone keeps Android's default line wrapping, while gzipBase64 uses NO_WRAP.
         byte[] sizeAndGzipData = new byte[bos.toByteArray().length + 4];
         System.arraycopy(sizeBytes, 0, sizeAndGzipData, 0, 4);
         System.arraycopy(bos.toByteArray(), 0, sizeAndGzipData, 4, bos.toByteArray().length);
         return Base64.encodeToString(sizeAndGzipData, Base64.URL_SAFE);
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Blank input gives "" without compressing. Otherwise the UTF-8 bytes are copied through a
    * 1024-byte buffer, and the result is one line of standard Base64.
    */
   public static String gzipBase64(String input) {
      if (isBlank(input)) {
         return "";
      } else {
         try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes("utf-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(out);

            byte[] buf = new byte[1024];
            while (true) {
               int len = inputStream.read(buf, 0, buf.length);
               if (len == -1) {
                  break;
               }
               gzout.write(buf, 0, len);
            }

            gzout.flush();
            // Closing finishes the gzip stream, so the toByteArray on the next line sees the
            // complete data.
            gzout.close();
            buf = out.toByteArray();
            out.flush();
            out.close();
            inputStream.close();
            return new String(Base64.encode(buf, Base64.NO_WRAP));
         } catch (Exception e) {
            return "";
         }
      }
   }

}
