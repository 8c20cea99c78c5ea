package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.commonobjects.InstalledApplication;
import com.vmware.vdi.logger.Logger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/*
 * The applications the app scanner found on this machine. The scanner
 * (config.getScriptRunAppScanner() -d APP_ICON_DIR -f APP_XML_FILE) writes:
 *
 * <Applications>
 *   <Application>
 *     <Name>Text Editor</Name>
 *     <Path>/usr/bin/gedit</Path>
 *     <Arguments>--new-window</Arguments>
 *     <Version>3.38</Version>
 *     <Publisher>GNOME</Publisher>
 *     <Icon>gedit.png</Icon>          (one per icon; relative paths are in APP_ICON_DIR)
 *   </Application>
 * </Applications>
 *
 * An icon is known by the SHA-256 (hex) of its file's data.
 */
public class InstalledAppManager {
   private static Logger log = Logger.getLogger(InstalledAppManager.class);
   private static final InstalledAppManager instance = new InstalledAppManager();

   public static final String APP_XML_FILE = "/var/vmware/viewagent/appScanner/appList.xml";
   public static final String APP_ICON_DIR = "/var/vmware/viewagent/appScanner/icons";

   private volatile String appXmlFile = APP_XML_FILE;
   private volatile String appIconDir = APP_ICON_DIR;

   public static InstalledAppManager getInstance() {
      return instance;
   }

   /* Where the scanner writes: StandaloneAgentConfig.load() hands on getAppXmlFile()/getAppIconDir() */
   public void setAppFiles(String appXmlFile, String appIconDir) {
      this.appXmlFile = appXmlFile;
      this.appIconDir = appIconDir;
   }

   /* Fills appList with the installed applications and iconList with their icons by hash. */
   public synchronized void GetApplicationList(List<InstalledApplication> appList, Map<String, Icon> iconList) {
      Element root = readAppXml();
      if (root == null) {
         return;
      }
      for (Element app : root.elements("Application")) {
         List<String> iconHashes = new ArrayList<String>();
         for (Element iconElement : app.elements("Icon")) {
            Icon icon = readIcon(iconElement.getTextTrim());
            if (icon != null) {
               iconHashes.add(icon.getHash());
               iconList.put(icon.getHash(), icon);
            }
         }
         appList.add(new InstalledApplication(app.elementTextTrim("Name"), app.elementTextTrim("Path"),
               app.elementTextTrim("Arguments"), app.elementTextTrim("Version"),
               app.elementTextTrim("Publisher"), iconHashes));
      }
   }

   /* The installed applications among the executables. */
   public List<InstalledApplication> verifyApplications(List<String> applicationExecutables) {
      List<InstalledApplication> found = new ArrayList<InstalledApplication>();
      if (applicationExecutables == null) {
         return found;
      }
      List<InstalledApplication> appList = new ArrayList<InstalledApplication>();
      GetApplicationList(appList, new HashMap<String, Icon>());
      for (InstalledApplication app : appList) {
         if (applicationExecutables.contains(app.getExecutablePath())) {
            found.add(app);
         }
      }
      return found;
   }

   /* The icons of the hashes that are known. */
   public List<Icon> getIcons(List<String> iconHashes) {
      List<Icon> icons = new ArrayList<Icon>();
      if (iconHashes == null) {
         return icons;
      }
      Map<String, Icon> iconList = new HashMap<String, Icon>();
      GetApplicationList(new ArrayList<InstalledApplication>(), iconList);
      for (String hash : iconHashes) {
         Icon icon = iconList.get(hash);
         if (icon != null) {
            icons.add(icon);
         } else {
            log.warn("No icon for hash " + hash);
         }
      }
      return icons;
   }

   /* The icons of the applications whose executable is the file. */
   public List<Icon> getIconsForFile(String path) {
      List<InstalledApplication> appList = new ArrayList<InstalledApplication>();
      Map<String, Icon> iconList = new HashMap<String, Icon>();
      GetApplicationList(appList, iconList);
      Map<String, Icon> icons = new LinkedHashMap<String, Icon>();
      for (InstalledApplication app : appList) {
         if (app.getExecutablePath() != null && app.getExecutablePath().equals(path)) {
            for (String hash : app.getIconHashes()) {
               icons.put(hash, iconList.get(hash));
            }
         }
      }
      return new ArrayList<Icon>(icons.values());
   }

   private Element readAppXml() {
      File xmlFile = new File(appXmlFile);
      if (!xmlFile.exists()) {
         log.warn("No application list " + appXmlFile + ", has the app scanner run?");
         return null;
      }
      try {
         return new SAXReader().read(xmlFile).getRootElement();
      } catch (Exception e) {
         log.error("Failed to read application list " + appXmlFile + ": " + Utils.printExceptionStack(e));
         return null;
      }
   }

   private Icon readIcon(String iconPath) {
      File iconFile = new File(iconPath);
      if (!iconFile.isAbsolute()) {
         iconFile = new File(appIconDir, iconPath);
      }
      try {
         byte[] data = Files.readAllBytes(iconFile.toPath());
         BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
         return new Icon(DigestUtils.sha256Hex(data), image == null ? 0 : image.getWidth(),
               image == null ? 0 : image.getHeight(), data);
      } catch (Exception e) {
         log.warn("Failed to read icon " + iconFile + ": " + e.getMessage());
         return null;
      }
   }
}
