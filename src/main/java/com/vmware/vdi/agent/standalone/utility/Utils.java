package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class Utils {
   private static Logger log = Logger.getLogger(Utils.class);

   private static final String RANDOM_CHARS =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
   private static final SecureRandom random = new SecureRandom();

   /** A log line of a desktop: the desktop id, then the message. */
   public static String logFormat(long desktopId, String message) {
      return "[desktop " + desktopId + "] " + message;
   }

   /** The throwable's stack trace as text, for a log line. */
   public static String printExceptionStack(Throwable t) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }

   public static void printSecurityProviderInfo() {
      for (Provider provider : Security.getProviders()) {
         log.info("Security provider: " + provider.getName() + " " + provider.getVersionStr()
               + " (" + provider.getInfo() + ")");
      }
   }

   /** A random string of letters and digits. */
   public static String generateRandomString(int length) {
      StringBuilder sb = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
         sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
      }
      return sb.toString();
   }

   /**
    * Compares two strings in a time that does not depend on where they differ.
    * @return true when both are non-null and equal
    */
   public static boolean constTimeStrEquals(String a, String b) {
      if (a == null || b == null) {
         return false;
      }
      return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
   }

   /** Milliseconds since the JVM started. */
   public static long getJVMUptime() {
      return ManagementFactory.getRuntimeMXBean().getUptime();
   }

   /**
    * Encrypts the text with AES-128 in CBC mode (PKCS5 padding).
    * @return the cipher text in Base64, or null on failure
    */
   public static String encryptAES128CBC(String plainText, String key, String iv) {
      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         cipher.init(Cipher.ENCRYPT_MODE,
               new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
               new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
         byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
         return java.util.Base64.getEncoder().encodeToString(encrypted);
      } catch (Exception e) {
         log.error("Failed to encrypt: " + e.getMessage());
         return null;
      }
   }

   /** The file's digest as lower-case hex. */
   public static String getChecksum(MessageDigest digest, File file) throws IOException {
      byte[] buffer = new byte[8192];
      try (InputStream in = Files.newInputStream(file.toPath())) {
         int n;
         while ((n = in.read(buffer)) > 0) {
            digest.update(buffer, 0, n);
         }
      }
      return Hex.encodeHexString(digest.digest());
   }

   public static String privateKeyToString(PrivateKey key) throws IOException {
      return toPem(key);
   }

   public static String certToString(Certificate cert) throws IOException {
      return toPem(cert);
   }

   private static String toPem(Object obj) throws IOException {
      StringWriter sw = new StringWriter();
      try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
         writer.writeObject(obj);
      }
      return sw.toString();
   }

   /**
    * Reads a text file (UTF-8).
    * @param limit the most bytes read, or a negative number for the whole file
    */
   public static String readTextFile(Path path, long limit) throws IOException {
      if (limit < 0) {
         return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
      }
      try (InputStream in = Files.newInputStream(path)) {
         return new String(in.readNBytes((int) Math.min(limit, Integer.MAX_VALUE)), StandardCharsets.UTF_8);
      }
   }

   /** Writes the text to the file (UTF-8), replacing what it held. */
   public static boolean writeTextFile(Path path, String content) {
      try {
         Files.write(path, content.getBytes(StandardCharsets.UTF_8));
         return true;
      } catch (IOException e) {
         log.error("Failed to write file " + path + ": " + e.getMessage());
         return false;
      }
   }

   public static boolean isFileExist(String fileName) {
      return new File(fileName).exists();
   }

   /** Deletes the directory with all it holds. */
   public static boolean deleteDirectory(File dir) {
      try {
         FileUtils.deleteDirectory(dir);
         return true;
      } catch (IOException e) {
         log.error("Failed to delete directory " + dir + ": " + e.getMessage());
         return false;
      }
   }

   /**
    * Sets the owner and group of the file.
    * @param owner the user name, or null to leave the owner as it is
    * @param group the group name, or null to leave the group as it is
    */
   public static boolean setOwnerForFile(Path path, String owner, String group) {
      try {
         UserPrincipalLookupService lookup = path.getFileSystem().getUserPrincipalLookupService();
         PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
         if (owner != null) {
            view.setOwner(lookup.lookupPrincipalByName(owner));
         }
         if (group != null) {
            view.setGroup(lookup.lookupPrincipalByGroupName(group));
         }
         return true;
      } catch (IOException e) {
         log.error("Failed to set owner " + owner + ":" + group + " for " + path + ": " + e.getMessage());
         return false;
      }
   }

   /** The dotted IPv4 address as a number, or null when it is not one. */
   public static Long ipv4ToLong(String ip) {
      if (ip == null) {
         return null;
      }
      String[] fields = ip.trim().split("\\.");
      if (fields.length != 4) {
         return null;
      }
      long result = 0;
      try {
         for (String field : fields) {
            long value = Long.parseLong(field);
            if (value < 0 || value > 255) {
               return null;
            }
            result = (result << 8) | value;
         }
      } catch (NumberFormatException e) {
         return null;
      }
      return result;
   }

   /**
    * The addresses of this machine's interfaces that are up, less loopback and
    * link-local ones, IPv6 (without the scope) or IPv4.
    */
   public static List<String> getValidAddresses(boolean ipv6) throws SocketException {
      List<String> addresses = new ArrayList<String>();
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
         if (!nif.isUp() || nif.isLoopback()) {
            continue;
         }
         for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
            if ((ipv6 ? addr instanceof Inet6Address : addr instanceof Inet4Address)
                  && !addr.isLinkLocalAddress()) {
               addresses.add(StringUtils.substringBefore(addr.getHostAddress(), "%"));
            }
         }
      }
      return addresses;
   }

   /**
    * This machine's address in the subnet (a single address or address/mask bits),
    * the first valid address when no subnet is given, or null when none matches.
    */
   public static String getFilteredIPAddress(String subnet, boolean ipv6) {
      try {
         IpAddressMatcher matcher = StringUtils.isEmpty(subnet) ? null : new IpAddressMatcher(subnet);
         for (String addr : getValidAddresses(ipv6)) {
            if (matcher == null || matcher.matches(addr)) {
               return addr;
            }
         }
         log.warn("No " + (ipv6 ? "IPv6" : "IPv4") + " address of this machine matches subnet " + subnet);
      } catch (SocketException e) {
         log.error("Failed to get network interfaces: " + e.getMessage());
      } catch (IllegalArgumentException e) {
         log.error("Invalid subnet " + subnet + ": " + e.getMessage());
      }
      return null;
   }
}
