/*
 * Turns the client's Displays.Topology string into a checked resolution and color depth, stored as
 * strings. Any missing, malformed, non-numeric or out-of-range input gives the defaults of
 * 1280x1024 at 24 bpp. parse is the only path that yields other values, and the private
 * constructor keeps creation inside the two static factory methods.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

public class DisplayTopology {
   
   private static Logger log = Logger.getLogger(DisplayTopology.class);
   public static final String CLIENT_INFO_DISPLAYS_TOPOLOGY = "Displays.Topology";
   public static final String DEFAULT_BPP = "24";
   public static final String DEFAULT_XRES = "1280";
   public static final String DEFAULT_YRES = "1024";
   public static final int MAX_BPP = 32;
   public static final int MAX_XRES = 4096;
   public static final int MAX_YRES = 2160;
   public static final int MIN_BPP = 8;
   public static final int MIN_XRES = 640;
   public static final int MIN_YRES = 480;
   
   public String bpp = DisplayTopology.DEFAULT_BPP;
   public String xres = DisplayTopology.DEFAULT_XRES;
   public String yres = DisplayTopology.DEFAULT_YRES;
   
   public static DisplayTopology defaultDisplayTopology() {
      return new DisplayTopology();
   }
   
   /**
    * Only the text between the first '{' and the next '}' is read, split on commas, and tokens 0,
    * 1 and 4 give width, height and bpp. For "{1920,1080,0,0,32}" the result is 1920x1080 at 32
    * bpp. "{800,400,0,0,16}" fails the height minimum of 480 and returns the defaults.
    */
   public static DisplayTopology parse(String displayToplogy) {
      if (displayToplogy == null) {
         log.warn("Displays.Topology not present in client info");
         return defaultDisplayTopology();
      }
      if (log.isDebugEnabled()) {
         log.debug("Displays.Topology=" + displayToplogy);
      }
      int start = displayToplogy.indexOf('{');
      if (start == -1) {
         log.warn("Badly formatted Displays.Topology, no '{' present");
         return defaultDisplayTopology();
      }
      
      int end = displayToplogy.indexOf('}', start);
      if (end == -1) {
         log.warn("Badly formatted Displays.Topology, no '}' present");
         return defaultDisplayTopology();
      }
      String part = displayToplogy.substring(start + 1, end);
      String[] sa = part.split(",");
      if (sa == null || sa.length < 5) {
         log.warn("Badly formatted Displays.Topology, not enough tokens found");
         return defaultDisplayTopology();
      }
      int xres_t = 0;
      int yres_t = 0;
      int bpp_t = 0;
      
      try {
         // Integer.parseInt does not trim, so a token such as " 1080" throws and the defaults are
         // returned.
         xres_t = Integer.parseInt(sa[0]);
         yres_t = Integer.parseInt(sa[1]);
         bpp_t = Integer.parseInt(sa[4]);
         
         // A bpp of 0 is treated as unspecified and becomes 24 before the range check, so
         // "{1024,768,0,0,0}" yields 1024x768 at 24 bpp.
         if (bpp_t == 0) {
            bpp_t = Integer.parseInt(DisplayTopology.DEFAULT_BPP);
         }
         if ((xres_t < DisplayTopology.MIN_XRES) || xres_t > DisplayTopology.MAX_XRES
               || (yres_t < DisplayTopology.MIN_YRES) || yres_t > DisplayTopology.MAX_YRES
               || (bpp_t < DisplayTopology.MIN_BPP) || bpp_t > DisplayTopology.MAX_BPP) {
            log.warn("Badly formatted Displays.Topology, the value is out of range");
            return defaultDisplayTopology();
         }
      } catch (NumberFormatException e) {
         log.warn("Badly formatted Displays.Topology, the value isn't an interger");
         return defaultDisplayTopology();
      }
      
      DisplayTopology dt = new DisplayTopology();
      dt.xres = String.valueOf(xres_t);
      dt.yres = String.valueOf(yres_t);
      dt.bpp = String.valueOf(bpp_t);
      return dt;
   }
   
   private DisplayTopology() {
   };
}
