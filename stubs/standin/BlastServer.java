// Stand-in for the Blast server the agent starts (ProgramBlastServer): keeps the desktops' Blast sessions and reports them over IPC.
package standin;

import static standin.ChildProgram.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Connects to the agent's IPC server with the tag BlastServer (client id 0)
 * and answers each request of BlastIPCRequestFactory with a
 * {@code <Response id= name=><DesktopId/><Result/></Response>}, then sends
 * the event the request leads to: SessionReady (with the port it serves,
 * -t PORT, default 22443) after StartSession, RecordingSessionReady after
 * StartRecorderSession, SessionDisconnected after TerminateSession and
 * SessionDestroyed after DestroySession. It serves that port on 127.0.0.1 for
 * the clients: a client sends one line, the VAuth of a StartSession,
 * StartShadowSession or StartRecorderSession (the authToken of its
 * StartSessionResponse), gets a connection id and a SessionConnected with the
 * connection type of that kind of session (0 primary, 1 collaboration,
 * 2 recording); an unknown token is closed at once. A client that closes its
 * connection, or one TerminateSession closes, gives SessionDisconnected;
 * RevokeVAuth forgets the token. It exits on ExitServer, after answering, or
 * when the agent goes away. The agent's other options are accepted and not used.
 */
public class BlastServer {
   public static final String TAG = "BlastServer";

   /* a VAuth token the agent handed out, or a client connected with one */
   private static class Token {
      long desktopId;
      int connectionType;
      String vauth;
      Socket socket;

      Token(long desktopId, int connectionType, String vauth) {
         this.desktopId = desktopId;
         this.connectionType = connectionType;
         this.vauth = vauth;
      }
   }

   /* each desktop's primary VAuth token */
   private static final Map<Long, String> sessions = new ConcurrentHashMap<Long, String>();
   private static final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
   /* the clients connected, by connection id */
   private static final Map<Long, Token> connections = new ConcurrentHashMap<Long, Token>();
   private static final AtomicLong nextConnectionId = new AtomicLong(1);

   public static void main(String[] args) throws Exception {
      String port = "22443";
      for (int i = 0; i < args.length - 1; i++) {
         if (args[i].equals("-t")) {
            port = args[i + 1];
         }
      }
      connect(TAG, 0, null);
      ServerSocket listener = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
      Thread acceptor = new Thread(() -> {
         while (true) {
            try {
               Socket socket = listener.accept();
               new Thread(() -> serveClient(socket)).start();
            } catch (Exception e) {
               return;
            }
         }
      }, "accept");
      acceptor.setDaemon(true);
      acceptor.start();

      String text;
      while ((text = client.receiveText(Long.MAX_VALUE / 2)) != null) {
         System.out.println("Request: " + text);
         Element request = DocumentHelper.parseText(text).getRootElement();
         String name = request.attributeValue("name");
         String id = request.attributeValue("id");
         Element body = request.element(name);
         long desktopId = body.element("DesktopId") == null ? -1 : Long.parseLong(body.elementText("DesktopId"));

         if (name.startsWith("Start") && body.element("VAuth") != null) {
            int type = name.equals("StartSession") ? 0 : name.equals("StartShadowSession") ? 1 : 2;
            tokens.put(body.elementText("VAuth"), new Token(desktopId, type, body.elementText("VAuth")));
         }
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
            long connectionId = Long.parseLong(body.elementText("ConnectionId"));
            Token connection = connections.remove(connectionId);
            if (connection != null) {
               connection.socket.close();
               disconnected(connectionId, connection);
            } else {
               disconnected(connectionId, new Token(desktopId, 0, sessions.getOrDefault(desktopId, "")));
            }
         } else if (name.equals("DestroySession")) {
            sessions.remove(desktopId);
            respond(id, name, desktopId, null);
            send(notifyEvent("SessionDestroyed", desktopId).getParent());
         } else if (name.equals("RevokeVAuth")) {
            tokens.remove(body.elementText("VAuth"));
            respond(id, name, desktopId, null);
         } else if (name.equals("StartShadowSession") || name.equals("AllowInput")
               || name.equals("SetLogLevel")) {
            respond(id, name, desktopId, null);
         } else if (name.equals("ExitServer")) {
            respond(id, name, desktopId, null);
            break;
         } else {
            respond(id, name, desktopId, "Unknown request " + name);
         }
      }
      listener.close();
      client.close();
   }

   /* a client of the Blast port: its token line, then it stays until either side closes */
   private static void serveClient(Socket socket) {
      try {
         String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
               .readLine();
         Token token = line == null ? null : tokens.get(line.trim());
         if (token == null) {
            System.out.println("Client with an unknown token, closed");
            socket.close();
            return;
         }
         Token connection = new Token(token.desktopId, token.connectionType, token.vauth);
         connection.socket = socket;
         long connectionId = nextConnectionId.getAndIncrement();
         connections.put(connectionId, connection);
         Element connected = notifyEvent("SessionConnected", token.desktopId);
         connected.addElement("ConnectionId").setText(String.valueOf(connectionId));
         connected.addElement("ConnectionType").setText(String.valueOf(token.connectionType));
         connected.addElement("VAuth").setText(token.vauth);
         send(connected.getParent());
         try {
            while (socket.getInputStream().read() >= 0) {
               // the client's data isn't used here
            }
         } catch (IOException e) {
            // reset by the client, or closed after TerminateSession
         }
         if (connections.remove(connectionId) != null) {
            disconnected(connectionId, connection);
         }
      } catch (Exception e) {
         System.out.println("Client: " + e);
      }
   }

   private static void disconnected(long connectionId, Token connection) throws Exception {
      Element disconnected = notifyEvent("SessionDisconnected", connection.desktopId);
      disconnected.addElement("ConnectionId").setText(String.valueOf(connectionId));
      disconnected.addElement("ConnectionType").setText(String.valueOf(connection.connectionType));
      disconnected.addElement("VAuth").setText(connection.vauth);
      send(disconnected.getParent());
   }
}
