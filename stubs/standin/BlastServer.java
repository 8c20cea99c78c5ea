// Stand-in for the Blast server the agent starts (ProgramBlastServer): keeps the desktops' Blast sessions and reports them over IPC.
package standin;

import static standin.ChildProgram.*;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Connects to the agent's IPC server with the tag BlastServer (client id 0)
 * and answers each request of BlastIPCRequestFactory with a
 * {@code <Response id= name=><DesktopId/><Result/></Response>}, then sends
 * the event the request leads to: SessionReady (with the port it serves,
 * -t PORT, default 22443) after StartSession, RecordingSessionReady after
 * StartRecorderSession, a primary SessionDisconnected after TerminateSession
 * and SessionDestroyed after DestroySession. No client ever connects here, so
 * it never sends SessionConnected. It exits on ExitServer, after answering,
 * or when the agent goes away. The agent's other options are accepted and not used.
 */
public class BlastServer {
   public static final String TAG = "BlastServer";

   /* each desktop's session: its VAuth token */
   private static final Map<Long, String> sessions = new HashMap<Long, String>();

   public static void main(String[] args) throws Exception {
      String port = "22443";
      for (int i = 0; i < args.length - 1; i++) {
         if (args[i].equals("-t")) {
            port = args[i + 1];
         }
      }
      connect(TAG);

      String text;
      while ((text = client.receiveText(Long.MAX_VALUE / 2)) != null) {
         System.out.println("Request: " + text);
         Element request = DocumentHelper.parseText(text).getRootElement();
         String name = request.attributeValue("name");
         String id = request.attributeValue("id");
         Element body = request.element(name);
         long desktopId = body.element("DesktopId") == null ? -1 : Long.parseLong(body.elementText("DesktopId"));

         if (name.equals("StartSession")) {
            sessions.put(desktopId, body.elementText("VAuth"));
            respond(id, name, desktopId, null);
            Element ready = notifyEvent("SessionReady", desktopId);
            ready.addElement("TcpPort").setText(port);
            ready.addElement("UdpPort").setText(port);
            send(ready.getParent());
         } else if (name.equals("StartRecorderSession")) {
            respond(id, name, desktopId, null);
            Element ready = notifyEvent("RecordingSessionReady", desktopId);
            ready.addElement("VAuth").setText(body.elementText("VAuth"));
            ready.addElement("TcpPort").setText(port);
            send(ready.getParent());
         } else if (name.equals("TerminateSession")) {
            respond(id, name, desktopId, null);
            Element disconnected = notifyEvent("SessionDisconnected", desktopId);
            disconnected.addElement("ConnectionId").setText(body.elementText("ConnectionId"));
            disconnected.addElement("ConnectionType").setText("0");
            disconnected.addElement("VAuth").setText(sessions.getOrDefault(desktopId, ""));
            send(disconnected.getParent());
         } else if (name.equals("DestroySession")) {
            sessions.remove(desktopId);
            respond(id, name, desktopId, null);
            send(notifyEvent("SessionDestroyed", desktopId).getParent());
         } else if (name.equals("StartShadowSession") || name.equals("RevokeVAuth") || name.equals("AllowInput")
               || name.equals("SetLogLevel")) {
            respond(id, name, desktopId, null);
         } else if (name.equals("ExitServer")) {
            respond(id, name, desktopId, null);
            break;
         } else {
            respond(id, name, desktopId, "Unknown request " + name);
         }
      }
      client.close();
   }
}
