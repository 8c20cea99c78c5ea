// Stand-in for the agent's native IPC client programs: connects to the agent's IpcServer over TLS with a service tag.
package standin;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client side of the agent's IPC protocol.
 * <p>
 * Each message is an 8-byte header (type, data length; 32-bit little-endian
 * each) and the data, over TLS. Types: 1 client info (client to server: magic
 * 40 bytes, tag 40 bytes, client id 8 bytes, heartbeat timeout in seconds 4
 * bytes), 2 server signature, 4 message, 5 disconnect, 6 heartbeat, 7 client
 * ready. The client reads the server's port, public magic and certificate from
 * ipc-server.properties in the folder given by -Dipc.dir, env IPC_DIR or
 * /var/run/vmware/viewagent; it waits for the signature before it sends its
 * client info, and is registered when the ready message comes.
 * <p>
 * Usage: {@code java standin.IpcClient [-m MAGIC] [-w SECONDS] TAG CLIENT_ID [MESSAGE...]}
 * sends each message and prints every message that comes back until none came
 * for SECONDS (default 5).
 */
public class IpcClient implements Closeable {
   public static final int TYPE_CLIENT_INFO = 1;
   public static final int TYPE_SIGNATURE = 2;
   public static final int TYPE_MESSAGE = 4;
   public static final int TYPE_DISCONNECT = 5;
   public static final int TYPE_HEARTBEAT = 6;
   public static final int TYPE_CLIENT_READY = 7;

   public static final String SERVER_SIGNATURE = "StandaloneAgentIpcServer";
   public static final String INFO_FILE = "ipc-server.properties";

   private static final int CONNECT_TIMEOUT_MS = 10000;

   /** One message from the server. */
   public static class Msg {
      public final int type;
      public final byte[] data;

      public Msg(int type, byte[] data) {
         this.type = type;
         this.data = data;
      }

      public String text() {
         return new String(data, StandardCharsets.UTF_8);
      }
   }

   private final String tag;
   private final long clientId;
   private SSLSocket socket;
   private OutputStream out;
   private Timer heartbeatTimer;
   private volatile boolean connected;
   private final LinkedBlockingQueue<Msg> inbox = new LinkedBlockingQueue<Msg>();

   public IpcClient(String tag, long clientId) {
      this.tag = tag;
      this.clientId = clientId;
   }

   public static String ipcDir() {
      return System.getProperty("ipc.dir",
            System.getenv().getOrDefault("IPC_DIR", "/var/run/vmware/viewagent"));
   }

   /** Reads port, magic and certificate that the running server wrote. */
   public static Properties readServerInfo(String dir) throws IOException {
      Properties info = new Properties();
      try (Reader r = Files.newBufferedReader(Paths.get(dir, INFO_FILE), StandardCharsets.UTF_8)) {
         info.load(r);
      }
      return info;
   }

   /** Connects with the public magic and no heartbeat. */
   public void connect() throws Exception {
      Properties info = readServerInfo(ipcDir());
      connect(info, info.getProperty("magic"), 0);
   }

   /**
    * Connects to the server the info names, presenting the magic; with
    * heartbeatTimeout > 0 the server drops the client when no heartbeat comes
    * for that many seconds, and this client sends one every third of it.
    */
   public void connect(Properties info, String magic, int heartbeatTimeout) throws Exception {
      byte[] der = Base64.getDecoder().decode(info.getProperty("certificate"));
      KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
      trust.load(null, null);
      trust.setCertificateEntry("ipc", CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der)));
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trust);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);

      socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(),
            Integer.parseInt(info.getProperty("port")));
      socket.startHandshake();
      out = socket.getOutputStream();
      connected = true;
      Thread reader = new Thread(this::readLoop, "IpcClient-" + tag + "-" + clientId);
      reader.setDaemon(true);
      reader.start();

      Msg sig = receive(TYPE_SIGNATURE, CONNECT_TIMEOUT_MS);
      if (sig == null || !SERVER_SIGNATURE.equals(sig.text())) {
         close();
         throw new IOException("No server signature from the IPC server");
      }
      ByteBuffer ci = ByteBuffer.allocate(40 + 40 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
      ci.put(fixed(magic)).put(fixed(tag)).putLong(clientId).putInt(heartbeatTimeout);
      send(TYPE_CLIENT_INFO, ci.array());
      if (receive(TYPE_CLIENT_READY, CONNECT_TIMEOUT_MS) == null) {
         close();
         throw new IOException("IPC server did not accept client " + tag + "/" + clientId);
      }
      if (heartbeatTimeout > 0) {
         heartbeatTimer = new Timer(true);
         heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               try {
                  send(TYPE_HEARTBEAT, new byte[4]);
               } catch (IOException e) {
                  cancel();
               }
            }
         }, 0L, heartbeatTimeout * 1000L / 3);
      }
   }

   /* a string in a 40-byte field, padded with zero bytes */
   private static byte[] fixed(String s) {
      byte[] field = new byte[40];
      byte[] b = s.getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(b, 0, field, 0, Math.min(b.length, field.length));
      return field;
   }

   /** A message as it goes on the wire (inside TLS): header and data. */
   public static byte[] frame(int type, byte[] data) {
      ByteBuffer f = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
      f.putInt(type).putInt(data.length).put(data);
      return f.array();
   }

   /** Writes bytes as they are, e.g. part of a frame. */
   public synchronized void writeRaw(byte[] bytes) throws IOException {
      out.write(bytes);
      out.flush();
   }

   public void send(int type, byte[] data) throws IOException {
      writeRaw(frame(type, data));
   }

   /** Sends a message (type 4) to the service's handler. */
   public void send(String text) throws IOException {
      send(TYPE_MESSAGE, text.getBytes(StandardCharsets.UTF_8));
   }

   /** Next message of any type, or null when none comes in time or the connection is closed. */
   public Msg receive(long timeoutMs) throws InterruptedException {
      if (!connected && inbox.isEmpty()) {
         return null;
      }
      Msg m = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
      return (m == null || m.type == 0) ? null : m;
   }

   /** Next message of the type, skipping others, or null. */
   public Msg receive(int type, long timeoutMs) throws InterruptedException {
      long deadline = System.currentTimeMillis() + timeoutMs;
      long left;
      while ((left = deadline - System.currentTimeMillis()) > 0) {
         Msg m = receive(left);
         if (m == null) {
            return null;
         }
         if (m.type == type) {
            return m;
         }
      }
      return null;
   }

   /** Text of the next message (type 4), or null. */
   public String receiveText(long timeoutMs) throws InterruptedException {
      Msg m = receive(TYPE_MESSAGE, timeoutMs);
      return m == null ? null : m.text();
   }

   public boolean isConnected() {
      return connected;
   }

   private void readLoop() {
      try {
         DataInputStream in = new DataInputStream(socket.getInputStream());
         byte[] header = new byte[8];
         while (true) {
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int type = h.getInt();
            byte[] data = new byte[h.getInt()];
            in.readFully(data);
            inbox.put(new Msg(type, data));
         }
      } catch (Exception e) {
         // end of stream or closed socket: the connection is over
      }
      connected = false;
      // wake up a waiting receive
      inbox.offer(new Msg(0, new byte[0]));
   }

   /** Tells the server the client leaves (type 5) and closes the socket. */
   @Override
   public void close() {
      if (heartbeatTimer != null) {
         heartbeatTimer.cancel();
      }
      try {
         if (connected) {
            send(TYPE_DISCONNECT, new byte[4]);
         }
      } catch (IOException e) {
         // already gone
      }
      try {
         if (socket != null) {
            socket.close();
         }
      } catch (IOException e) {
         // already gone
      }
      connected = false;
   }

   public static void main(String[] args) throws Exception {
      String magic = null;
      long waitMs = 5000;
      List<String> rest = new ArrayList<String>();
      for (int i = 0; i < args.length; i++) {
         if (args[i].equals("-m")) {
            magic = args[++i];
         } else if (args[i].equals("-w")) {
            waitMs = Long.parseLong(args[++i]) * 1000;
         } else {
            rest.add(args[i]);
         }
      }
      if (rest.size() < 2) {
         System.err.println("Usage: IpcClient [-m MAGIC] [-w SECONDS] TAG CLIENT_ID [MESSAGE...]");
         System.exit(2);
      }
      Properties info = readServerInfo(ipcDir());
      IpcClient client = new IpcClient(rest.get(0), Long.parseLong(rest.get(1)));
      client.connect(info, magic != null ? magic : info.getProperty("magic"), 0);
      System.out.println("Connected to IPC server on port " + info.getProperty("port") + " as "
            + rest.get(0) + "/" + rest.get(1));
      for (String msg : rest.subList(2, rest.size())) {
         client.send(msg);
      }
      String text;
      while ((text = client.receiveText(waitMs)) != null) {
         System.out.println(text);
      }
      client.close();
   }
}
