package com.vmware.vdi.agent.standalone.collaboration;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.standalone.DesktopHandler;
import com.vmware.vdi.agent.standalone.DesktopManager;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.StandaloneAgentConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollabIPCHandlerTest {
   /* The running agent and its desktop manager, as StandaloneAgent.start() leaves them. */
   static class Agent extends StandaloneAgent {
      Manager manager;

      Agent(StandaloneAgentConfig cfg) {
         config = cfg;
         desktopManager = manager = new Manager(this);
      }
   }

   static class Manager extends DesktopManager {
      Manager(StandaloneAgent agent) {
         super(agent);
      }

      void add(DesktopHandler desktop) {
         desktopHandlers.add(desktop);
      }
   }

   @Test
   void addUsersMessageReachesTheDesktopsCollabHandler(@TempDir Path tmp) throws Exception {
      Path file = Files.writeString(tmp.resolve("agent.cfg"),
            "CollabInst=true\nMachineConfigFile=" + tmp.resolve("machine.cfg") + "\n");
      StandaloneAgentConfig cfg = new StandaloneAgentConfig();
      cfg.configure(file.toString());
      assertTrue(cfg.load());
      Agent agent = new Agent(cfg);
      Field instance = StandaloneAgent.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, agent);

      Session primary = new Session("", "", "alice", "", "", null, "dom", null, null, null, null, null, 0,
            null, null, null, null, null, null, "pod1", false);
      DesktopHandler desktop = new DesktopHandler(agent.manager, cfg, new Timer(true)) {
         @Override
         public Session getCurrentSession() {
            return primary;
         }
      };
      desktop.getCollabHandler().setAllowCollaboration(true);
      agent.manager.add(desktop);
      agent.manager.start();
      try {
         byte[] msg = ("<ADDCOLLABORATIVEUSERS><SHADOWSESSIONID>ss-42</SHADOWSESSIONID>"
               + "<USERSID>S-1-5-21-7;S-1-5-21-8</USERSID></ADDCOLLABORATIVEUSERS>").getBytes(UTF_8);
         new CollabIPCHandler().onInvokeMsg(msg, msg.length, desktop.getDesktopId());
         long deadline = System.currentTimeMillis() + 5000;
         while (primary.getShadowSessionId() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
         }
         assertEquals("pod1/ss-42", primary.getShadowSessionId());
         // allow input for a sid that has no shadow session is skipped
         assertDoesNotThrow(() -> desktop.getCollabHandler().handleUIAllowInput("S-1-5-21-9", true));
      } finally {
         agent.manager.stop();
      }
   }
}
