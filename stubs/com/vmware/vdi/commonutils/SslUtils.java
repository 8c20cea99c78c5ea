// Stand-in for the maker's common utilities library: SslUtils makes certificate thumbprints.
package com.vmware.vdi.commonutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Set;

public class SslUtils {

   /** The thumbprint algorithms in use: all that Thumbprint knows. */
   public static Set<Thumbprint.Algorithm> getThumbprintAlgorithms() {
      return EnumSet.allOf(Thumbprint.Algorithm.class);
   }

   /** The digest of the certificate's DER form, as colon-separated lower-case hex pairs. */
   public static Thumbprint generateThumbprint(X509Certificate cert, Thumbprint.Algorithm algorithm)
         throws NoSuchAlgorithmException, CertificateEncodingException {
      byte[] digest = MessageDigest.getInstance(algorithm.getDigestName()).digest(cert.getEncoded());
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02x", b & 0xff));
      }
      return new Thumbprint(algorithm, sb.toString());
   }
}
