// Stand-in for the desktop controller that runs in a user's desktop session: reports the user's logon and the screen lock over IPC.
package standin;

import static standin.ChildProgram.*;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import sun.misc.Signal;

/**
 * Started by the desktop daemon stand-in for each desktop it makes:
 * {@code standin.DesktopController DESKTOP_ID TOKEN DISPLAY USER}. It connects
 * with the tag DesktopController, the desktop id as its client id and the
 * desktop's IPC token as its magic, reports DesktopLogged for the user
 * (user@domain gives UserDomain) with DISPLAY in DesktopEnvs, and answers each
 * request of DesktopControllerIPCRequestFactory with a
 * {@code <Response id= name=><Result/></Response>}. LockScreen and
 * UnlockScreen are followed by DesktopLocked; after LogoutDesktop it exits,
 * which closes its IPC connection. The user locking or unlocking the screen
 * at the desktop is played with {@code kill -USR1 PID}: each signal turns the
 * lock over and reports DesktopLocked.
 */
public class DesktopController {
   public static final String TAG = "DesktopController";

   private static long desktopId;
   private static boolean locked = false;

   public static void main(String[] args) throws Exception {
      desktopId = Long.parseLong(args[0]);
      String user = args[3];
      connect(TAG, desktopId, args[1]);

      Element logged = notifyEvent("DesktopLogged", desktopId);
      logged.addElement("UserName").setText(user);
      logged.addElement("UserDomain").setText(user.contains("@") ? user.substring(user.indexOf('@') + 1) : "");
      logged.addElement("DesktopEnvs").addElement("DISPLAY").setText(args[2]);
      send(logged.getParent());
      Signal.handle(new Signal("USR1"), signal -> lock(!locked));

      String text;
      while ((text = client.receiveText(Long.MAX_VALUE / 2)) != null) {
         System.out.println("Request: " + text);
         Element request = DocumentHelper.parseText(text).getRootElement();
         String name = request.attributeValue("name");
         // the controller's requests carry no id: answer 0
         String id = request.attributeValue("id", "0");

         if (name.equals("LockScreen") || name.equals("UnlockScreen")) {
            respond(id, name, -1, null);
            lock(name.equals("LockScreen"));
         } else if (name.equals("LogoutDesktop")) {
            respond(id, name, -1, null);
            break;
         } else if (name.equals("StartProcess") || name.equals("StopProcess")) {
            respond(id, name, -1, null);
         } else {
            respond(id, name, -1, "Unknown request " + name);
         }
      }
      client.close();
   }

   private static synchronized void lock(boolean lock) {
      locked = lock;
      Element event = notifyEvent("DesktopLocked", desktopId);
      event.addElement("Locked").setText(String.valueOf(lock));
      try {
         send(event.getParent());
      } catch (Exception e) {
         System.out.println("DesktopLocked: " + e);
      }
   }
}
