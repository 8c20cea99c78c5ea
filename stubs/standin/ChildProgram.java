// Stand-in part shared by the agent's child programs (desktop daemon, Blast server): their IPC connection and the Response and Notify XML they send.
package standin;

import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

class ChildProgram {
   static IpcClient client;

   /* connects with the tag and client id (magic null: the public one), waiting until the agent's IPC server is up */
   static void connect(String tag, long clientId, String magic) throws Exception {
      client = new IpcClient(tag, clientId);
      while (true) {
         try {
            Properties info = IpcClient.readServerInfo(IpcClient.ipcDir());
            client.connect(info, magic == null ? info.getProperty("magic") : magic, 0);
            break;
         } catch (Exception e) {
            // the agent's IPC server is not up yet
            Thread.sleep(1000);
         }
      }
      System.out.println("Connected to the agent as " + tag);
   }

   /* a Response: Result true, or false with the error reason; desktopId -1 leaves DesktopId out */
   static void respond(String id, String name, long desktopId, String error) throws Exception {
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
   static Element notifyEvent(String event, long desktopId) {
      Element body = DocumentHelper.createElement("Notify").addAttribute("name", event).addElement(event);
      body.addElement("DesktopId").setText(String.valueOf(desktopId));
      return body;
   }

   static void send(Element root) throws Exception {
      System.out.println("Sent: " + root.asXML());
      client.send(root.asXML());
   }
}
