// Stand-in for the Blast server the agent starts (ProgramBlastServer): keeps the desktops' Blast sessions and reports them over IPC.
package standin;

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
   private static IpcClient client;

   public static void main(String[] args) throws Exception {
      String port = "22443";
      for (int i = 0; i < args.length - 1; i++) {
         if (args[i].equals("-t")) {
            port = args[i + 1];
         }
      }
      client = new IpcClient(TAG, 0);
      while (true) {
         try {
            client.connect();
            break;
         } catch (Exception e) {
            // the agent's IPC server is not up yet
            Thread.sleep(1000);
         }
      }
      System.out.println("Connected to the agent as " + TAG);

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
            Element ready = notify("SessionReady", desktopId);
            ready.addElement("TcpPort").setText(port);
            ready.addElement("UdpPort").setText(port);
            send(ready.getParent());
         } else if (name.equals("StartRecorderSession")) {
            respond(id, name, desktopId, null);
            Element ready = notify("RecordingSessionReady", desktopId);
            ready.addElement("VAuth").setText(body.elementText("VAuth"));
            ready.addElement("TcpPort").setText(port);
            send(ready.getParent());
         } else if (name.equals("TerminateSession")) {
            respond(id, name, desktopId, null);
            Element disconnected = notify("SessionDisconnected", desktopId);
            disconnected.addElement("ConnectionId").setText(body.elementText("ConnectionId"));
            disconnected.addElement("ConnectionType").setText("0");
            disconnected.addElement("VAuth").setText(sessions.getOrDefault(desktopId, ""));
            send(disconnected.getParent());
         } else if (name.equals("DestroySession")) {
            sessions.remove(desktopId);
            respond(id, name, desktopId, null);
            send(notify("SessionDestroyed", desktopId).getParent());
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

   /* a Response: Result true, or false with the error reason; desktopId -1 leaves DesktopId out */
   private static void respond(String id, String name, long desktopId, String error) throws Exception {
      Element response = DocumentHelper.createElement("Response");
      response.addAttribute("id", id);
      response.addAttribute("name", name);
      if (desktopId != -1) {
         response.addElement("DesktopId").setText(String.valueOf(desktopId));
      }
      response.addElement("Result").setText(String.valueOf(error == null));
      if (error != null) {
         response.addElement("ErrorReason").setText(error);
      }
      send(response);
   }

   /* the body of a Notify event, holding the DesktopId */
   private static Element notify(String event, long desktopId) {
      Element body = DocumentHelper.createElement("Notify").addAttribute("name", event).addElement(event);
      body.addElement("DesktopId").setText(String.valueOf(desktopId));
      return body;
   }

   private static void send(Element root) throws Exception {
      System.out.println("Sent: " + root.asXML());
      client.send(root.asXML());
   }
}
