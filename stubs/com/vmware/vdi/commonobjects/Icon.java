// Stand-in for the maker's common objects library: an application icon image, known by the hash of its data.
package com.vmware.vdi.commonobjects;

import java.util.Base64;

public class Icon {
   private final String hash;
   private final int width;
   private final int height;
   private final byte[] data;

   public Icon(String hash, int width, int height, byte[] data) {
      this.hash = hash;
      this.width = width;
      this.height = height;
      this.data = data;
   }

   public String getHash() {
      return hash;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public byte[] getData() {
      return data;
   }

   /* The image data in Base64, as messages carry it. */
   public String getDataBase64() {
      return data == null ? null : Base64.getEncoder().encodeToString(data);
   }

   @Override
   public String toString() {
      return "Icon[hash=" + hash + ", " + width + "x" + height + ", " + (data == null ? 0 : data.length) + " bytes]";
   }
}
