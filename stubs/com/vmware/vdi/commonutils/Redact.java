// Stand-in for the maker's common utilities library: Redact hides secret ids in log lines.
package com.vmware.vdi.commonutils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class Redact {

   /**
    * Renders an id (token, magic, SID, guid) for a log line: a short digest,
    * so the same id can be followed through the log without showing it.
    */
   public static String renderID(String id) {
      if (id == null) {
         return "null";
      }
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
         return "<redacted:" + Hex.encodeHexString(digest).substring(0, 8) + ">";
      } catch (NoSuchAlgorithmException e) {
         return "<redacted>";
      }
   }
}
