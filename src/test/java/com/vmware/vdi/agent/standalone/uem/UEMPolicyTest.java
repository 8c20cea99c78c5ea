package com.vmware.vdi.agent.standalone.uem;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UEMPolicyTest {
   @TempDir
   Path share;

   @Test
   void brokenPolicyFileIsSkipped() throws Exception {
      Path horizon = Files.createDirectories(share.resolve("general/FlexRepository/Horizon"));
      Files.writeString(horizon.resolve("a-broken.xml"), "not xml");
      Files.writeString(horizon.resolve("b-usb.xml"), "<policy><conditions><os os=\"linux\"/>"
            + "<tsip a=\"10\" A=\"10\"/></conditions><setting usb=\"0\"/></policy>");
      UEMPolicy policy = new UEMPolicy(share.toString(), "10.1.2.3", null, null);
      assertTrue(policy.getDEMSettings());
      assertEquals("0", policy.getUSBPolicy());
   }
}
