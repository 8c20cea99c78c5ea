/*
 * Gathers one desktop's session policy values (USB redirection, clipboard direction, CDR,
 * watermark layout and text, screen-capture blocking) in a Properties map. It writes them as a
 * UTF-8 key=value text file under NON_PERSISTENT_CONFIG_PATH, named after the desktop id. The
 * expected order is to construct with a desktop id, call the setters, then call store(). Setters
 * change only the in-memory map, so nothing reaches disk until store() runs. clean() later deletes
 * that desktop's file, while the static cleanUEMConfigFolder() deletes the files in the shared
 * directory and then the directory itself.
 */
package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

public class UEMNonPersistentConfig {

   private static Logger log = Logger.getLogger(UEMNonPersistentConfig.class);

   /**
    * Used to tag log lines and to build the file name; stays 0 with the no-argument constructor.
    */
   long desktopId = 0;
   private Properties parameters = null;
   
   private static String NON_PERSISTENT_CONFIG_PATH = "/var/vmware/nonPersistent";
   /**
    * Full path of this desktop's file; for example, desktop id 42 gives
    * /var/vmware/nonPersistent/uemconfig-42.
    */
   private String uemConfigFile = null;
   
   private final String PARAM_USB_ENABLE = "UsbRedirServer.enable";
   private final String PARAM_CDR_ENABLE = "cdrserver.enable";
   private final String PARAM_CDR_PERMISSION = "cdrserver.permissions";
   private final String PARAM_CLIPBOARD_DIRECTION = "Clipboard.Direction";
   private final String PARAM_WATERMARK_ENABLE = "rdeSvc.enableWatermark";
   private final String PARAM_WATERMARK_IMAGE_LAYOUT = "rdeSvc.watermark.fit";
   private final String PARAM_WATERMARK_TEXT_ROTATION = "rdeSvc.watermark.rotation";
   private final String PARAM_WATERMARK_OPACITY = "rdeSvc.watermark.opacity";
   private final String PARAM_WATERMARK_MARGIN = "rdeSvc.watermark.margin";
   private final String PARAM_WATERMART_TEXT = "rdeSvc.watermark.template";
   private final String PARAM_WATERMARK_FONT_NAME = "rdeSvc.watermark.font";
   private final String PARAM_WATERMARK_FONT_SIZE = "rdeSvc.watermark.fontSize";
   private final String PARAM_BLOCK_SCREEN_CAPTURE_ENABLE = "BlockScreenCapture.enable";
   
   public UEMNonPersistentConfig(long desktopId) {
      this.desktopId = desktopId;
      parameters = new Properties();
      uemConfigFile = NON_PERSISTENT_CONFIG_PATH + "/uemconfig-" + desktopId;
   }

   /**
    * Leaves desktopId at 0 and uemConfigFile null, so with no file path the settings held here
    * stay in memory only.
    */
   public UEMNonPersistentConfig(){
      parameters = new Properties();
   }
   
   /**
    * Returns true without touching disk when no setter has added a value, so an earlier file for
    * the same desktop is left as it is. Otherwise it creates the directory if needed, then writes
    * one key=value line per entry. It returns false when the directory cannot be created or the
    * write fails.
    */
   public boolean store() {
      if (parameters == null || parameters.isEmpty()) {
         log.info(Utils.logFormat(desktopId, "The non persistent parameter is empty, skip to create the non persistent config file"));
         return true;
      }
      
      File nonPersistentPath = new File(NON_PERSISTENT_CONFIG_PATH);
      if(nonPersistentPath.exists()) {
         log.info(Utils.logFormat(desktopId, "The non persistent config path exists already"));
      }else{
         if(!nonPersistentPath.mkdirs()){
            log.info(Utils.logFormat(desktopId, "Create the non persistent config path fail"));
            return false;
         }
      }
      
      // FileOutputStream truncates an existing file, so each store() replaces the whole content
      // rather than appending to it.
      try (BufferedWriter nonPersistentFile = new BufferedWriter(new OutputStreamWriter(
               new FileOutputStream(uemConfigFile), StandardCharsets.UTF_8))) {
         // Lines are written raw rather than through Properties.store, so no escaping or header is
         // added. Their order follows the set's iteration order, not the order the setters ran.
         // For example, setUSBEnable(true) then setCDREnable(false) gives the lines
         // UsbRedirServer.enable=true and cdrserver.enable=false, in either order.
         Set<String> keys = parameters.stringPropertyNames();
         for (String key : keys) {
            nonPersistentFile.write(key + "=" + parameters.getProperty(key));
            nonPersistentFile.newLine();
         }
         nonPersistentFile.flush();
         nonPersistentFile.close();
         
         log.info(Utils.logFormat(desktopId, "Store the DEM config to file " + uemConfigFile));
      } catch (Exception e) {
         log.error(Utils.logFormat(desktopId, "Failed to store non persistent config file: " + Utils.printExceptionStack(e)));
         return false;
      }
      
      return true;
   }
   
   /**
    * Returns true when the file is absent afterwards, including when it never existed. It returns
    * false when delete() fails or a SecurityException is raised.
    */
   public boolean clean(){
      try{
         File nonPersistentFile = new File(uemConfigFile);
         if (nonPersistentFile.exists()) {
            if(!nonPersistentFile.delete()){
               log.error(Utils.logFormat(desktopId, "Delete the non persistent config file failed"));
               return false;
            }else{
               log.info(Utils.logFormat(desktopId, "Delete the non persistent config file succeed"));
            }
         }
         
         return true;
      } catch(SecurityException e){
         log.info(Utils.logFormat(desktopId, "Clean non persistent config failed: " + Utils.printExceptionStack(e)));
      } 
      
      return false;
   }
   
   /**
    * Deletes each entry in the directory, then the directory itself. A failed delete is only
    * logged, so the result is true unless a SecurityException occurs. Entries are not deleted
    * recursively, so a non-empty subdirectory makes removing the directory fail.
    */
   public static boolean cleanUEMConfigFolder() {
      try{
         File nonPersistentPath = new File(NON_PERSISTENT_CONFIG_PATH);
         if (nonPersistentPath.exists()) {
            File[] files = nonPersistentPath.listFiles();
            for(File f : files) {
               if(!f.delete()) {
                  log.error("Delete the non persistent config failed " + f.getName());
               }
            }
            if(!nonPersistentPath.delete()) {
               log.error("Delete the non persistent config path failed");
            }else{
               log.debug("Delete the non persistent config path succeed");
            }
         }
         
         return true;
      } catch(SecurityException e){
         log.info("Clean non persistent config failed: " + Utils.printExceptionStack(e));
      } 
      
      return false;
   }
   
   
   /**
    * Booleans are stored as the text true or false, and a later call for the same key replaces the
    * earlier value.
    */
   public void setUSBEnable(boolean usbEnable){
      log.info(Utils.logFormat(desktopId, "The USB is " + (usbEnable ? "true" : "false")));
      parameters.setProperty(PARAM_USB_ENABLE, String.valueOf(usbEnable));
   }
   
   /**
    * Null or empty input is ignored, keeping whatever direction was set before; any other value is
    * stored unchecked.
    */
   public void setClipboardDirection(String clipboardDireciton){
      if (clipboardDireciton == null || clipboardDireciton.isEmpty()) {
         log.info(Utils.logFormat(desktopId, "The Clipboard direction is empty, skip it"));
         return;
      }
      log.info(Utils.logFormat(desktopId, "The Clipboard direction is " + clipboardDireciton));
      parameters.setProperty(PARAM_CLIPBOARD_DIRECTION, clipboardDireciton);
   }
   
   public void setCDREnable(boolean cdrEnable){
      log.info(Utils.logFormat(desktopId, "The CDR is " + (cdrEnable ? "enabled" : "disabled")));
      parameters.setProperty(PARAM_CDR_ENABLE, String.valueOf(cdrEnable));
   }
   
   /**
    * Follows the same skip rule as setClipboardDirection, so a null or empty value leaves the
    * previous permission in place.
    */
   public void setCDRPermission(String cdrPermission){
      if (cdrPermission == null || cdrPermission.isEmpty()) {
         log.info(Utils.logFormat(desktopId, "The CDR permission is empty, skip it"));
         return;
      }
      log.info(Utils.logFormat(desktopId, "The CDR permission is " + cdrPermission));
      parameters.setProperty(PARAM_CDR_PERMISSION, cdrPermission);
   }
   
   public void setWatermarkEnable(boolean watermarkEnable){
      log.info(Utils.logFormat(desktopId, "The watermark is " + (watermarkEnable ? "enabled" : "disabled")));
      parameters.setProperty(PARAM_WATERMARK_ENABLE, String.valueOf(watermarkEnable));
   }
   
   /**
    * The watermark setters store values as given; Properties rejects null values, so each needs a
    * non-null argument or it throws NullPointerException.
    */
   public void setWatermarkImageLayout(String imageLayout){
      log.info(Utils.logFormat(desktopId, "The watermark fit is " + imageLayout));
      parameters.setProperty(PARAM_WATERMARK_IMAGE_LAYOUT, imageLayout);
   }
   
   public void setWatermarkTextRotation(String textRotation){
      log.info(Utils.logFormat(desktopId, "The watermark text rotation is " + textRotation));
      parameters.setProperty(PARAM_WATERMARK_TEXT_ROTATION, textRotation);
   }
   
   public void setWatermarkOpacity(String opacity){
      log.info(Utils.logFormat(desktopId, "The watermark opacity is " + opacity));
      parameters.setProperty(PARAM_WATERMARK_OPACITY, opacity);
   }
   
   public void setWatermarkMargin(String margin){
      log.info(Utils.logFormat(desktopId, "The watermark margin is " + margin));
      parameters.setProperty(PARAM_WATERMARK_MARGIN, margin);
   }
   
   public void setWatermarkText(String text){
      log.info(Utils.logFormat(desktopId, "The watermark template text is " + text));
      parameters.setProperty(PARAM_WATERMART_TEXT, text);
   }
   
   public void setWatermarkFontName(String fontName){
      log.info(Utils.logFormat(desktopId, "The watermark font name is " + fontName));
      parameters.setProperty(PARAM_WATERMARK_FONT_NAME, fontName);
   }
   
   public void setWatermarkFontSize(String fontSize){
      log.info(Utils.logFormat(desktopId, "The watermark font size is " + fontSize));
      parameters.setProperty(PARAM_WATERMARK_FONT_SIZE, fontSize);
   }
   
   public void setBlockScreenCaptureEnable(boolean blockScreenCaptureEnable){
      log.info(Utils.logFormat(desktopId, "The BlockScreenCapture is " + (blockScreenCaptureEnable ? "enabled" : "disabled")));
      parameters.setProperty(PARAM_BLOCK_SCREEN_CAPTURE_ENABLE, String.valueOf(blockScreenCaptureEnable));
   }

   public String getUEMConfigFile() {
      return uemConfigFile;
   }
}
