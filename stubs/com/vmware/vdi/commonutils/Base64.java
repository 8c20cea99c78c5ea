// Stand-in for the maker's common utilities library: Base64 helpers over java.util.Base64.
package com.vmware.vdi.commonutils;

import java.nio.charset.StandardCharsets;

public class Base64 {

   public static byte[] decode(String data) {
      return java.util.Base64.getDecoder().decode(data);
   }

   public static byte[] decodeFromString(String data) {
      return decode(data);
   }

   public static String encode(String data) {
      return java.util.Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
   }
}
