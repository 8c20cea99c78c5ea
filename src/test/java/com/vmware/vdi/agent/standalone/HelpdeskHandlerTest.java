package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/* A broker's helpdesk query about a session, answered by the helpdesk library that
 * bin/install-standins puts where HelpDeskNative loads it (as root, like CI). */
class HelpdeskHandlerTest {
   @Test
   void answersWithTheProcessesOfTheSessionsUser() throws Exception {
      assertEquals(0, new ProcessBuilder("bin/install-standins").inheritIO().start().waitFor(), "install-standins");
      HelpdeskHandler handler = new HelpdeskHandler();
      handler.setUserName(System.getProperty("user.name"));
      handler.setDisplay("1");
      handler.setClientInfo(Map.of("ClientName", "laptop"));

      String answer = handler.handleRequest(Map.of("SESSIONID", "1", "opcode", "GetProcessList"));
      assertTrue(answer.startsWith("<PROCESSES>")
            && answer.contains("<pid>" + ProcessHandle.current().pid() + "</pid>"), answer);
   }
}
