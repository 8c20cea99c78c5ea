// Stand-in for the desktop daemon the agent starts (ProgramDesktopDaemon): makes desktops on request and reports them over IPC.
package standin;

import static standin.ChildProgram.*;

import java.io.File;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Connects to the agent's IPC server with the tag DesktopDaemon (client id 0)
 * and answers each request of DesktopDaemonIPCRequestFactory with a
 * {@code <Response id= name=><DesktopId/><Result/></Response>}. An SSO request
 * for a desktop it doesn't have yet makes one: a display number, an
 * Xauthority file and a 40-character IPC token, sent in a DesktopReady
 * notify, and starts the desktop's controller (standin.DesktopController) for the
 * user the request names, with the token as its magic; DestroyDesktop ends
 * the controller, removes the desktop and sends DesktopDestroyed. StartProcess
 * and StopProcess are acknowledged (there is no X desktop here to run them in).
 * It exits on ExitServer, after answering, or when the agent goes away. The
 * agent's options (-e -g -m -s) are accepted and not used.
 */
public class DesktopDaemon {
   public static final String TAG = "DesktopDaemon";

   private static class Desktop {
      String display;
      File xauthority;
      Process controller;
   }

   private static final Map<Long, Desktop> desktops = new HashMap<Long, Desktop>();
   private static int nextDisplay = 1;

   public static void main(String[] args) throws Exception {
      connect(TAG, 0, null);

      String text;
      while ((text = client.receiveText(Long.MAX_VALUE / 2)) != null) {
         System.out.println("Request: " + text);
         Element request = DocumentHelper.parseText(text).getRootElement();
         String name = request.attributeValue("name");
         String id = request.attributeValue("id");
         Element body = request.element(name);
         long desktopId = body.element("DesktopId") == null ? 0 : Long.parseLong(body.elementText("DesktopId"));

         if (name.equals("SSO")) {
            Desktop desktop = desktops.get(desktopId);
            respond(id, name, desktopId, null);
            if (desktop == null) {
               desktop = new Desktop();
               desktop.display = ":" + nextDisplay++;
               desktop.xauthority = File.createTempFile("xauth-" + desktop.display.substring(1) + "-", null);
               desktops.put(desktopId, desktop);
               byte[] token = new byte[20];
               new SecureRandom().nextBytes(token);
               Element ready = notifyEvent("DesktopReady", desktopId);
               ready.addElement("XDisplay").setText(desktop.display);
               ready.addElement("XAuthority").setText(desktop.xauthority.getPath());
               ready.addElement("Token").setText(HexFormat.of().formatHex(token));
               send(ready.getParent());
               desktop.controller = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                     "-cp", System.getProperty("java.class.path"), DesktopController.class.getName(),
                     String.valueOf(desktopId), ready.elementText("Token"), desktop.display, body.elementText("username"))
                     .inheritIO().start();
            }
         } else if (name.equals("DestroyDesktop")) {
            Desktop desktop = desktops.remove(desktopId);
            if (desktop == null) {
               respond(id, name, desktopId, "No desktop " + desktopId);
            } else {
               desktop.xauthority.delete();
               desktop.controller.destroy();
               respond(id, name, desktopId, null);
               send(notifyEvent("DesktopDestroyed", desktopId).getParent());
            }
         } else if (name.equals("StartProcess") || name.equals("StopProcess") || name.equals("SetLogLevel")) {
            respond(id, name, desktopId, null);
         } else if (name.equals("ExitServer")) {
            respond(id, name, -1, null);
            break;
         } else {
            respond(id, name, desktopId, "Unknown request " + name);
         }
      }
      for (Desktop desktop : desktops.values()) {
         desktop.xauthority.delete();
         desktop.controller.destroy();
      }
      client.close();
   }
}
