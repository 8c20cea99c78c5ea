package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.commonobjects.InstalledApplication;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstalledAppManagerTest {
   @TempDir
   Path dir;

   private final InstalledAppManager appMgr = InstalledAppManager.getInstance();
   private String iconHash;

   /* The scanner's output where the agent's settings tell it to write, loaded as the agent does */
   @BeforeEach
   void scan() throws Exception {
      Path icons = Files.createDirectories(dir.resolve("icons"));
      ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", icons.resolve("edit.png").toFile());
      iconHash = DigestUtils.sha256Hex(Files.readAllBytes(icons.resolve("edit.png")));
      Files.writeString(dir.resolve("apps.xml"), "<Applications>"
            + "<Application><Name>Editor</Name><Path>/usr/bin/edit</Path><Icon>edit.png</Icon>"
            + "<Icon>missing.png</Icon></Application>"
            + "<Application><Name>Term</Name><Path>/usr/bin/term</Path></Application></Applications>");
      Path settings = dir.resolve("agent.conf");
      Files.writeString(settings, "MachineConfigFile=" + dir.resolve("machine.cfg") + "\nAppXmlFile="
            + dir.resolve("apps.xml") + "\nAppIconDir=" + icons);
      StandaloneAgentConfig config = new StandaloneAgentConfig();
      config.configure(settings.toString());
      assertTrue(config.load());
   }

   @Test
   void listReadsScannerXmlAndIcons() {
      List<InstalledApplication> apps = new ArrayList<InstalledApplication>();
      Map<String, Icon> icons = new HashMap<String, Icon>();
      appMgr.GetApplicationList(apps, icons);
      assertEquals(2, apps.size());
      assertEquals("/usr/bin/edit", apps.get(0).getExecutablePath());
      assertEquals(List.of(iconHash), apps.get(0).getIconHashes());
      assertEquals(16, icons.get(iconHash).getWidth());
      assertEquals(1, icons.size());
   }

   @Test
   void verifyAndIconLookupsUseTheList() {
      List<InstalledApplication> found = appMgr.verifyApplications(List.of("/usr/bin/term", "/usr/bin/none"));
      assertEquals(List.of("Term"), found.stream().map(InstalledApplication::getName).toList());
      assertEquals(1, appMgr.getIcons(List.of(iconHash, "unknown")).size());
      assertEquals(iconHash, appMgr.getIconsForFile("/usr/bin/edit").get(0).getHash());
      assertTrue(appMgr.getIconsForFile("/usr/bin/term").isEmpty());
   }
}
