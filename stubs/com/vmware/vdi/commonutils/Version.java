// Stand-in for the maker's common utilities library: Version reads the product version from the jar's manifest.
package com.vmware.vdi.commonutils;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class Version {
   private static final String UNKNOWN = "unknown";
   private static Attributes attributes;

   private static synchronized Attributes getAttributes() {
      if (attributes == null) {
         attributes = new Attributes();
         try {
            File jar = new File(Version.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (jar.isFile()) {
               try (JarFile jarFile = new JarFile(jar)) {
                  if (jarFile.getManifest() != null) {
                     attributes = jarFile.getManifest().getMainAttributes();
                  }
               }
            }
         } catch (Exception e) {
            // not run from a jar: version and build stay unknown
         }
      }
      return attributes;
   }

   /** Implementation-Version of the jar's manifest. */
   public static String getVersion() {
      String version = getAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
      return version == null ? UNKNOWN : version;
   }

   /** Implementation-Build of the jar's manifest. */
   public static String getBuild() {
      String build = getAttributes().getValue("Implementation-Build");
      return build == null ? UNKNOWN : build;
   }
}
