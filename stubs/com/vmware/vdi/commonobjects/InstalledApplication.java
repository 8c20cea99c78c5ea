// Stand-in for the maker's common objects library: an application installed on the machine that the broker can publish.
package com.vmware.vdi.commonobjects;

import java.util.ArrayList;
import java.util.List;

public class InstalledApplication {
   private final String name;
   private final String executablePath;
   private final String arguments;
   private final String version;
   private final String publisher;
   private final List<String> iconHashes;

   /* iconHashes: the hashes of the application's icons (see Icon.getHash()). */
   public InstalledApplication(String name, String executablePath, String arguments, String version,
         String publisher, List<String> iconHashes) {
      this.name = name;
      this.executablePath = executablePath;
      this.arguments = arguments;
      this.version = version;
      this.publisher = publisher;
      this.iconHashes = iconHashes == null ? new ArrayList<String>() : new ArrayList<String>(iconHashes);
   }

   public String getName() {
      return name;
   }

   public String getExecutablePath() {
      return executablePath;
   }

   public String getArguments() {
      return arguments;
   }

   public String getVersion() {
      return version;
   }

   public String getPublisher() {
      return publisher;
   }

   public List<String> getIconHashes() {
      return iconHashes;
   }

   @Override
   public String toString() {
      return "InstalledApplication[name=" + name + ", executablePath=" + executablePath + ", arguments=" + arguments
            + ", version=" + version + ", publisher=" + publisher + ", iconHashes=" + iconHashes + "]";
   }
}
