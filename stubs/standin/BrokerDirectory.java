// Stand-in for the broker's directory that registration (-r) writes to (LDAP; with -k also its KDC).
package standin;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * The broker's directory for registration, on 127.0.0.1.
 * <p>
 * Usage: {@code java standin.BrokerDirectory [-p PORT] -l SEED.ldif [-k REALM]}. It serves the
 * base {@code dc=vdi,dc=vmware,dc=int} loaded from SEED.ldif on PORT (default 389, the agent's),
 * schema checking off. A SASL DIGEST-MD5 bind takes its password from the {@code userPassword} of
 * the entry whose {@code uid} is the bind name. With {@code -k REALM} a KDC of that realm listens on
 * port 88 (UDP and TCP), holding each seed entry with a {@code uid} and {@code userPassword} as a
 * principal and {@code ldap/localhost}, whose keytab the GSSAPI bind logs in with. Both binds
 * negotiate the {@code auth-conf} layer only; after the bind response the connection runs in it.
 * Each bind, search and add is printed on standard output.
 */
public class BrokerDirectory {
   public static final String BASE_DN = "dc=vdi,dc=vmware,dc=int";
   public static final String SERVICE = "ldap/localhost";

   public final InMemoryDirectoryServer server;
   private final SimpleKdcServer kdc;
   private Subject service;

   public static void main(String[] args) throws Exception {
      int port = 389;
      String seed = null;
      String realm = null;
      for (int i = 0; i + 1 < args.length; i += 2) {
         switch (args[i]) {
            case "-p": port = Integer.parseInt(args[i + 1]); break;
            case "-l": seed = args[i + 1]; break;
            case "-k": realm = args[i + 1]; break;
            default: seed = null; i = args.length;
         }
      }
      if (seed == null) {
         System.err.println("Usage: standin.BrokerDirectory [-p PORT] -l SEED.ldif [-k REALM]");
         System.exit(1);
      }
      new BrokerDirectory(port, seed, realm);
   }

   public BrokerDirectory(int port, String seed, String realm) throws Exception {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
      config.setSchema(null);
      config.setListenerConfigs(new InMemoryListenerConfig("ldap", InetAddress.getLoopbackAddress(), port,
            new LayerSocketFactory(), null, null));
      config.addSASLBindHandler(new SaslBind("DIGEST-MD5"));
      config.addSASLBindHandler(new SaslBind("GSSAPI"));
      config.addInMemoryOperationInterceptor(new Printer());
      server = new InMemoryDirectoryServer(config);
      server.importFromLDIF(true, new LDIFReader(seed));
      kdc = realm == null ? null : startKdc(realm);
      server.startListening();
      System.out.println("Broker directory " + BASE_DN + " listens on 127.0.0.1:" + port
            + (kdc == null ? "" : ", KDC of " + realm + " on 127.0.0.1:88"));
   }

   /* A KDC holding the seed's users and the LDAP service, and the service's keytab login */
   private SimpleKdcServer startKdc(String realm) throws Exception {
      File dir = Files.createTempDirectory("broker-kdc").toFile();
      File keytab = new File(dir, "ldap.keytab");
      for (File f : new File[] { dir, new File(dir, "krb5.conf"), keytab }) {
         f.deleteOnExit();
      }
      SimpleKdcServer k = new SimpleKdcServer();
      k.setWorkDir(dir);
      k.setKdcRealm(realm);
      k.setKdcHost("127.0.0.1");
      k.setKdcTcpPort(88);
      k.setKdcUdpPort(88);
      k.init();
      k.start();
      String users = "(&(uid=*)(userPassword=*))";
      for (SearchResultEntry e : server.search(BASE_DN, SearchScope.SUB, users).getSearchEntries()) {
         k.createPrincipal(e.getAttributeValue("uid"), e.getAttributeValue("userPassword"));
      }
      k.createPrincipal(SERVICE);
      k.exportPrincipal(SERVICE, keytab);

      Map<String, String> options = new HashMap<String, String>();
      options.put("useKeyTab", "true");
      options.put("keyTab", keytab.getPath());
      options.put("storeKey", "true");
      options.put("isInitiator", "false");
      options.put("principal", SERVICE + "@" + realm);
      AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
      LoginContext login = new LoginContext("BrokerDirectory", null, null, new Configuration() {
         @Override
         public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return new AppConfigurationEntry[] { entry };
         }
      });
      login.login();
      service = login.getSubject();
      return k;
   }

   public void stop() throws Exception {
      server.shutDown(true);
      if (kdc != null) {
         kdc.stop();
      }
   }

   /* A multi-step SASL bind through the JDK's SaslServer, kept in the connection's state between steps */
   private class SaslBind extends InMemorySASLBindHandler {
      private final String mechanism;

      SaslBind(String mechanism) {
         this.mechanism = mechanism;
      }

      @Override
      public String getSASLMechanismName() {
         return mechanism;
      }

      @Override
      public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
            ASN1OctetString credentials, List<Control> controls) {
         Map<String, Object> state = handler.getConnectionState();
         try {
            SaslServer sasl = (SaslServer) state.get(mechanism);
            if (sasl == null) {
               sasl = asService(() -> newServer(handler));
               state.put(mechanism, sasl);
            }
            SaslServer s = sasl;
            byte[] in = credentials == null ? new byte[0] : credentials.getValue();
            byte[] out = asService(() -> s.evaluateResponse(in));
            ASN1OctetString challenge = out == null ? null : new ASN1OctetString(out);
            if (!sasl.isComplete()) {
               return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null, challenge);
            }
            state.remove(mechanism);
            ReadOnlyEntry user = user(handler, sasl.getAuthorizationID());
            if (user != null) {
               handler.setAuthenticatedDN(user.getParsedDN());
            }
            ((LayerSocket) handler.getClientConnection().getSocket()).layerAfterNextWrite(sasl);
            System.out.println("bind " + sasl.getAuthorizationID() + " (" + mechanism + "): success");
            return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, challenge);
         } catch (Exception e) {
            state.remove(mechanism);
            System.out.println("bind (" + mechanism + "): invalid credentials: " + e.getMessage());
            return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.getMessage(), null, null, null);
         }
      }

      private <T> T asService(PrivilegedExceptionAction<T> action) throws Exception {
         try {
            return service == null ? action.run() : Subject.doAs(service, action);
         } catch (PrivilegedActionException e) {
            throw e.getException();
         }
      }

      /* No server name: any host the client names (digest-uri, service principal in the keytab) */
      private SaslServer newServer(InMemoryRequestHandler handler) throws Exception {
         Map<String, String> props = new HashMap<String, String>();
         props.put(Sasl.QOP, "auth-conf");
         props.put("com.sun.security.sasl.digest.realm", "vdi.vmware.int");
         ReadOnlyEntry[] user = new ReadOnlyEntry[1];
         return Sasl.createSaslServer(mechanism, "ldap", null, props, callbacks -> {
            for (Callback c : callbacks) {
               if (c instanceof NameCallback) {
                  user[0] = user(handler, ((NameCallback) c).getDefaultName());
               } else if (c instanceof PasswordCallback && user[0] != null
                     && user[0].hasAttribute("userPassword")) {
                  ((PasswordCallback) c).setPassword(user[0].getAttributeValue("userPassword").toCharArray());
               } else if (c instanceof RealmCallback) {
                  ((RealmCallback) c).setText(((RealmCallback) c).getDefaultText());
               } else if (c instanceof AuthorizeCallback) {
                  AuthorizeCallback a = (AuthorizeCallback) c;
                  a.setAuthorized(a.getAuthenticationID().equals(a.getAuthorizationID()));
               }
            }
         });
      }
   }

   /* The entry whose uid is the name (a Kerberos name without its realm), or null */
   private static ReadOnlyEntry user(InMemoryRequestHandler handler, String name) {
      try {
         List<ReadOnlyEntry> found = handler.search(BASE_DN, SearchScope.SUB,
               Filter.createEqualityFilter("uid", name.replaceFirst("@.*", "")));
         return found.isEmpty() ? null : found.get(0);
      } catch (Exception e) {
         return null;
      }
   }

   private static class Printer extends InMemoryOperationInterceptor {
      @Override
      public void processSearchResult(InMemoryInterceptedSearchResult r) {
         System.out.println("search " + r.getRequest().getBaseDN() + " " + r.getRequest().getFilter() + ": "
               + r.getResult().getResultCode());
      }

      @Override
      public void processAddResult(InMemoryInterceptedAddResult r) {
         System.out.println("add " + r.getRequest().getDN() + ": " + r.getResult().getResultCode());
      }
   }

   private static class LayerSocketFactory extends ServerSocketFactory {
      @Override
      public ServerSocket createServerSocket(int port) throws IOException {
         return createServerSocket(port, 50, null);
      }

      @Override
      public ServerSocket createServerSocket(int port, int backlog) throws IOException {
         return createServerSocket(port, backlog, null);
      }

      @Override
      public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
         return new ServerSocket(port, backlog, address) {
            @Override
            public Socket accept() throws IOException {
               Socket s = new LayerSocket();
               implAccept(s);
               return s;
            }
         };
      }
   }

   /*
    * A connection that switches to the SASL security layer (RFC 4422: each buffer is sent as a
    * 4-byte length and the wrapped bytes) once the response of a completed bind is written.
    */
   private static class LayerSocket extends Socket {
      private volatile SaslServer pending;
      private volatile SaslServer layer;
      private byte[] plain = new byte[0];
      private int pos;

      void layerAfterNextWrite(SaslServer sasl) {
         pending = sasl;
      }

      @Override
      public InputStream getInputStream() throws IOException {
         DataInputStream raw = new DataInputStream(super.getInputStream());
         return new InputStream() {
            @Override
            public int read() throws IOException {
               byte[] b = new byte[1];
               return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
               if (layer == null) {
                  return raw.read(b, off, len);
               }
               while (pos == plain.length) {
                  byte[] wrapped;
                  try {
                     wrapped = new byte[raw.readInt()];
                  } catch (EOFException e) {
                     return -1;
                  }
                  raw.readFully(wrapped);
                  plain = layer.unwrap(wrapped, 0, wrapped.length);
                  pos = 0;
               }
               int n = Math.min(len, plain.length - pos);
               System.arraycopy(plain, pos, b, off, n);
               pos += n;
               return n;
            }
         };
      }

      @Override
      public OutputStream getOutputStream() throws IOException {
         DataOutputStream raw = new DataOutputStream(super.getOutputStream());
         return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
               write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
               if (layer == null) {
                  raw.write(b, off, len);
                  layer = pending;
                  return;
               }
               int max = Integer.parseInt((String) layer.getNegotiatedProperty(Sasl.RAW_SEND_SIZE));
               for (int i = off; i < off + len; i += max) {
                  byte[] wrapped = layer.wrap(b, i, Math.min(max, off + len - i));
                  raw.writeInt(wrapped.length);
                  raw.write(wrapped);
               }
            }
         };
      }
   }
}
