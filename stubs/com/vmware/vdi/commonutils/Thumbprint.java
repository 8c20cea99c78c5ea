// Stand-in for the maker's common utilities library: a certificate thumbprint and its digest algorithm.
package com.vmware.vdi.commonutils;

public class Thumbprint {

   public enum Algorithm {
      SHA_1("SHA-1"),
      SHA_256("SHA-256"),
      SHA_384("SHA-384"),
      SHA_512("SHA-512");

      private final String digestName;

      Algorithm(String digestName) {
         this.digestName = digestName;
      }

      public String getDigestName() {
         return digestName;
      }
   }

   private final Algorithm algorithm;
   private final String thumbprint;

   public Thumbprint(Algorithm algorithm, String thumbprint) {
      this.algorithm = algorithm;
      this.thumbprint = thumbprint;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   @Override
   public String toString() {
      return algorithm.getDigestName() + " " + thumbprint;
   }
}
