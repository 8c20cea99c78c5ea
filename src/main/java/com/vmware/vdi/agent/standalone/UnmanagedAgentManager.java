package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.common.Machine;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Registers an unmanaged agent in the broker's LDAP directory, either binding with a username and
 * password or running as a Kerberos subject.
 */
public class UnmanagedAgentManager {
   private static Logger log = Logger.getLogger(UnmanagedAgentManager.class);

   private final static String BASE_DN = "dc=vdi,dc=vmware,dc=int";
   private static String kerberosConfigPath = "//etc//vmware//viewagent-krb.conf";
   // broker attributes
   public static final String COMMON_GLOBAL_RDN = "cn=common,ou=global,ou=properties";
   private final static String[] brokerAttributesRequired = { "pae-MsgSecMode",
         "pae-MsgSecPublicKey" };
   // agent attributes
   private final static String[] agentAttributesRequired = { "distinguishedName",
         "pae-MsgSecIdentity", "pae-MemberDNOf",
         "pae-DisplayName" };

   /**
    * Broker settings are cached in static fields for the whole JVM, and every agent entry created
    * afterwards uses them.
    */
   private static boolean brokerConfigLoaded;
   private static String brokerPublicKey;
   private static String msgSecMode;

   /**
    * Returns true for a null context or a clean close, and false only when close throws.
    */
   public static boolean closeContext(DirContext ctx, boolean logWarn) {
      if (ctx != null) {
         try {
            ctx.close();
         } catch (NamingException e) {
            Throwable t = new Throwable();
            // Index 0 is this method, so index 1 is the method that called closeContext.
            StackTraceElement caller = t.getStackTrace()[1];
            if (logWarn)
               log.warn("Problem whilst closing LDAP context. Caller was "
                     + caller.getClassName() + "." + caller.getMethodName());
            log.debug("Unable to close LDAP context: ", e);
            return false;
         }
      }
      return true;
   }

   /**
    * Create the LDAP entry for the agent, returning an initialized agent
    * Machine.
    * 
    * @param ctx LDAP context to create the entry in
    * @param name agent name
    * @param osVersion agent OS version
    * @param broker broker domain name
    * @param isSingletonMode use sso or not
    * @return the created agent machine
    * @throws NamingException
    * @throws MessageSecurityException 
    */
   public static Machine createLdapEntry(DirContext ctx, String name, String osVersion,
         String broker, boolean isSingletonMode) throws NamingException, MessageSecurityException {
      // use a random guid to identify the unique agent.
      return createLdapEntry(ctx, UUID.randomUUID().toString(), name, osVersion, broker, isSingletonMode);
   }

   /**
    * The guid names the entry and the message-security identity. For example, guid "abc" gives rdn
    * "cn=abc,ou=Servers", dn "cn=abc,ou=Servers,dc=vdi,dc=vmware,dc=int" and identity "agent/abc".
    */
   public static Machine createLdapEntry(DirContext ctx, String guid, String name, String osVersion,
         String broker, boolean isSingletonMode) throws NamingException, MessageSecurityException {

      // Must run before the Machine is built, because the broker public key and mode are passed
      // into it.
      loadBrokerConfig(ctx, false);

      String msg = "Creating LDAP entry for agent " + name;
      log.debug(msg);
      System.out.println(msg);

      // base identity, required
      String identity = "agent/" + guid;
      // Only the public key goes into the directory entry. The private key is returned solely
      // inside the Machine.
      KeyPair keys = JMSMessageSecurity.makeKeyPair();
      String pubKey = JMSMessageSecurity.keyToString(keys.getPublic());
      String privKey = JMSMessageSecurity.keyToString(keys.getPrivate());

      String rdn = "cn=" + guid + ",ou=Servers"; // location relative to base DN
      String dn = rdn + "," + BASE_DN; // full location

      // Define entry to be added
      Attributes attrs = new BasicAttributes();

      // add the common attributes
      BasicAttribute oc = new BasicAttribute("objectClass", "pae-PM");
      // In singleton mode the entry is a plain pae-PM. Otherwise it also gets pae-RDSHost.
      if (!isSingletonMode) {
         log.info("Register as a RDSH.");
         oc.add("pae-RDSHost");
      }
      attrs.put(oc);

      attrs.put(new BasicAttribute("cn", guid));
      attrs.put(new BasicAttribute("name", guid));
      // The agent name is stored in three attributes. The guid, not the name, is the entry's cn.
      attrs.put(new BasicAttribute("ipHostNumber", name));
      attrs.put(new BasicAttribute("description", name));
      attrs.put(new BasicAttribute("pae-DisplayName", name));
      attrs.put(new BasicAttribute("pae-ThinProto", "XP_RDP"));
      attrs.put(new BasicAttribute("pae-OSVersion", osVersion));
      attrs.put(new BasicAttribute("pae-MsgSecIdentity", identity));
      attrs.put(new BasicAttribute("pae-MsgSecPublicKey", pubKey));

      // Create the entry
      ctx.createSubcontext(rdn, attrs);

      // Make a representation and return it
      Machine pm = new Machine(name, dn, identity, privKey, pubKey, "", brokerPublicKey, msgSecMode,
            150);
      pm.setBrokers(broker);
      // leave other fields blank

      return pm;
   }

   /**
    * Binds on port 389 with DIGEST-MD5. The SASL properties below make the bind fail unless the
    * server authenticates itself and the connection gets a confidentiality layer.
    */
   public static DirContext getLdapContext(String host, String ldapUsername, String ldapPassword)
         throws NamingException {
      Properties env = new Properties();
      env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.setProperty(Context.PROVIDER_URL, "ldap://" + host + ":389/" + BASE_DN);

      env.setProperty(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
      env.setProperty(Context.SECURITY_PRINCIPAL, ldapUsername);
      env.setProperty(Context.SECURITY_CREDENTIALS, ldapPassword);
      // require server authentication and an encrypted SASL channel
      env.setProperty("javax.security.sasl.server.authentication", "true");
      env.setProperty("javax.security.sasl.qop", "auth-conf");

      return new InitialDirContext(env);
   }

   private static class ViewRealm {
      final String kdc;
      final String domain;

      ViewRealm(String kdc, String domain) {
         this.kdc = kdc;
         this.domain = domain;
      }
   }

   /**
    * register and get broker configuration via KDC authorization
    * 
    * @param host name of the broker to use
    * @param kdc IP address of KDC to use
    * @param domain the domain to use
    * @param ldapUserName user name on the account KDC
    * @param ldapPassword password for user name
    * @param name this agent name
    * @param osVersion this machine OS version
    * @param brokerKdc broker login KDC IP
    * @param brokerDomain broker login domain
    * @param isSingletonMode use sso or not for rdfp
    * @return the registered machine, or null if parameters are missing or login fails
    */
   public static Machine registerAgentViaKDC(String host, String kdc, String domain,
         String ldapUserName, String ldapPassword, String name, String osVersion, String brokerKdc,
         String brokerDomain, boolean isSingletonMode) {
      Machine machine = null;
      boolean loginDone = false;
      // brokerKdc and brokerDomain are optional. All other parameters are required.
      if (null == domain || null == host || null == kdc || null == ldapUserName
            || null == ldapPassword || null == name || null == osVersion) {
         log.error("parameter error.");
         return null;
      }
      String domainName = domain.toUpperCase();

      // The JAAS login config is read from the process working directory.
      String authLoginConfig = System.getProperty("user.dir") + "/kdcAuthLogin.conf";
      // construct a realm
      List<ViewRealm> realms = new ArrayList<ViewRealm>();
      ViewRealm accountRealm = new ViewRealm(kdc, domain);
      realms.add(accountRealm);
      // deal with the broker login info
      if (null != brokerKdc && !brokerKdc.isEmpty() && null != brokerDomain
            && !brokerDomain.isEmpty()) {
         ViewRealm brokerRealm = new ViewRealm(brokerKdc, brokerDomain);
         realms.add(brokerRealm);
      }

      // write kerberos config to file.
      if (!writeKrbConfig(realms)) {
         return null;
      }

      LoginContext lc = null;
      UserInfoCallbackHandler callback = new UserInfoCallbackHandler(ldapUserName, ldapPassword);
      // These are JVM-wide properties, so they also affect any other JAAS or Kerberos use in the
      // process.
      System.setProperty("java.security.auth.login.config", authLoginConfig);
      System.setProperty("java.security.krb5.conf", kerberosConfigPath);
      log.info("Set kdc property: realm: " + domainName + " kdc: " + kdc + " config: "
            + authLoginConfig);

      // KDC auth
      try {
         // The login entry name is this class's fully qualified name, so kdcAuthLogin.conf must
         // define an entry with that name.
         lc = new LoginContext(UnmanagedAgentManager.class.getName(), callback);

         // do login
         lc.login();
         loginDone = true;
         log.info("Login kdc successful.");
      } catch (LoginException e) {
         String msg = "Failed to Login KDC: " + e.getMessage();
         log.error(msg);
         log.debug(msg, e);
         return machine;
      }

      // add the LDAP entry as the logged-in subject
      if (loginDone) {
         AddLDAPEntryAction action = new AddLDAPEntryAction(host, name, osVersion, isSingletonMode);
         // Running as the logged-in subject lets the GSSAPI bind use that subject's Kerberos
         // credentials. The result is null if the LDAP work fails.
         machine = Subject.doAs(lc.getSubject(), action);
      }

      return machine;
   }

   /*
    * Creates the agent's LDAP entry on the broker, run as the Kerberos subject
    * logged in by registerAgentViaKDC.
    */
   private static class AddLDAPEntryAction implements java.security.PrivilegedAction<Machine> {
      private final String host;
      private final String name;
      private final String osVersion;
      private final boolean isSingletonMode;

      AddLDAPEntryAction(String host, String name, String osVersion, boolean isSingletonMode) {
         this.host = host;
         this.name = name;
         this.osVersion = osVersion;
         this.isSingletonMode = isSingletonMode;
      }

      @Override
      public Machine run() {
         Properties env = new Properties();
         env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
         env.setProperty(Context.PROVIDER_URL, "ldap://" + host + ":389/" + BASE_DN);
         env.setProperty(Context.SECURITY_AUTHENTICATION, "GSSAPI");
         env.setProperty("javax.security.sasl.server.authentication", "true");
         env.setProperty("javax.security.sasl.qop", "auth-conf");

         DirContext ctx = null;
         try {
            ctx = new InitialDirContext(env);
            return createLdapEntry(ctx, name, osVersion, host, isSingletonMode);
         } catch (NamingException | MessageSecurityException e) {
            String msg = "Failed to create LDAP entry via KDC: " + e.getMessage();
            log.error(msg);
            log.debug(msg, e);
            return null;
         } finally {
            closeContext(ctx, true);
         }
      }
   }

   /**
    * Once loaded, the cache is reused unless force is true. The flag is set only after the
    * attribute read succeeds, so a failed load is retried on the next call.
    */
   private static void loadBrokerConfig(DirContext ctx, boolean force) throws NamingException {
      if (brokerConfigLoaded && !force)
         return;

      // common properties/attributes
      Attributes attrs = ctx.getAttributes(COMMON_GLOBAL_RDN, brokerAttributesRequired);

      brokerPublicKey = processStringAttr(attrs, null, "pae-MsgSecPublicKey",
            true);
      msgSecMode = processStringAttr(attrs, null, "pae-MsgSecMode", true);
      
      String msg = "Got common params: pae-MsgSecPublicKey=" + brokerPublicKey + " pae-MsgSecMode=" + msgSecMode;
      log.debug(msg);
      System.out.println(msg);

      // all done
      brokerConfigLoaded = true;
   }

   /**
    * Obtain a named attribute as a String from the supplied attributes. Various
    * checks are made.
    * 
    * @param attributes entire set of attributes
    * @param entryName DN of LDAP entry from which attribute is coming (for debugging
    *           only)
    * @param attrName name of the attribute we want
    * @param expected if false, don't log significant errors in absence of attr
    * @return single String value of that attr
    */
   public static String processStringAttr(Attributes attributes, String entryName,
         String attrName, boolean expected) {
      Attribute attr = attributes.get(attrName);
      if (null == attr) {
         if (expected) {
            if (entryName != null)
               log.debug("Attribute " + attrName + " missing for entry: " + entryName);
            else
               log.debug("Attribute " + attrName + " missing");
         }
         return null;
      }
      if (attr.size() != 1 && expected) {
         if (entryName != null)
            log.debug("Attribute " + attrName + " is size " + attr.size() + " for entry "
                  + entryName + ", expected single value.");
         else
            log.debug("Attribute " + attrName + " is size " + attr.size()
                  + ", expected single value.");
      }
      try {
         return (String) attr.get();
      } catch (NamingException e) {
         if (entryName != null)
            log.warn("Error retrieving value for attribute " + attrName + " for entry: "
                  + entryName + ". Error: " + e.toString());
         else
            log.warn("Error retrieving value for attribute " + attrName + ". Error: "
                  + e.toString());
      }
      return null;
   }

   /**
    * Writes to a temp file and then copies it over kerberosConfigPath, replacing any existing
    * file. The first realm in the list becomes default_realm, so the list must not be empty.
    */
   private static boolean writeKrbConfig(List<ViewRealm> realms) {
      File file = null;
      PrintWriter writer;
      try {
         file = File.createTempFile("agent-kerberos", ".conf");
         writer = null;
      } catch (IOException e) {
         log.error("Fail to create temp files for kerberos config: " + e.getMessage());
         return false;
      }
      try {
         writer = new PrintWriter(file, "UTF-8");
      } catch (IOException e) {
         log.error("Fail to create PrintWriter: " + e.getMessage());
         return false;
      }
      log.info("Write the kerberos config file: " + kerberosConfigPath);

      try {
         writer.println();
         ViewRealm firstRealm = realms.get(0);
         // define the default realm
         writer.println("[libdefaults]");
         // For example, domain "example.com" gives "default_realm = EXAMPLE.COM", and in
         // [domain_realm] it gives ".example.com=EXAMPLE.COM".
         writer.println("    default_realm = " + firstRealm.domain.toUpperCase());

         writer.println();

         writer.println("[realms]");
         for (ViewRealm realm : realms) {
            // realm
            writer.println(realm.domain.toUpperCase() + " = {");
            // kdc server.
            writer.println("    kdc=" + realm.kdc);
            writer.println("}");
         }

         writer.println();

         writer.println("[domain_realm]");
         for (ViewRealm realm : realms) {
            writer.println("." + realm.domain + "=" + realm.domain.toUpperCase());
         }
         log.info("Done kerberos config file in tmp file.");
      } catch (Exception e) {
         log.error("Writting the kerberos config occurs error: " + e.getMessage());
      } finally {
         log.info("write kerberos config file finish.");
         writer.close();
      }

      File source = new File(file.getAbsolutePath());
      File dest = new File(kerberosConfigPath);
      try {
         Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
         return true;
      } catch (IOException e) {
         log.error("Faild to copy the kerberos config file ." + e.getMessage());
         return false;
      } finally {
         // The temp file is removed whether or not the copy succeeded.
         source.delete();
      }
   }
}
