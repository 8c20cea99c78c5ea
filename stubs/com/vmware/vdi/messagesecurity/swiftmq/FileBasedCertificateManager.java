// Stand-in for the maker's message security library: the broker connection's keystore, read from and written to a directory.
package com.vmware.vdi.messagesecurity.swiftmq;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/*
 * The keystore is the file KEYSTORE_FILE in the directory, read through the
 * ICertificateUtils the agent sets and written back with the same password.
 */
public class FileBasedCertificateManager {
   private static Logger log = Logger.getLogger(FileBasedCertificateManager.class);

   public static final String KEYSTORE_FILE = "jms-keystore.bcfks";

   private static final FileBasedCertificateManager instance = new FileBasedCertificateManager();

   public interface ICertificateUtils {
      Certificate[] getCertificatesFromKeystore(KeyStore ks, String alias) throws KeyStoreException;

      KeyPair getKeyPairFromKeyStore(KeyStore ks, String alias, KeyStore.PasswordProtection keyStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException;

      boolean hasCertificate(KeyStore ks, String alias) throws KeyStoreException;

      KeyStore readKeyStoreFromFile(Path path, KeyStore.PasswordProtection keyStorePassword)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException;
   }

   private ICertificateUtils certificateUtils;
   private KeyStore.PasswordProtection password;
   private KeyStore keyStore;

   public static FileBasedCertificateManager getInstance() {
      return instance;
   }

   public synchronized void setCertificateUtils(ICertificateUtils certificateUtils) {
      this.certificateUtils = certificateUtils;
   }

   /* Forgets any keystore read before; the password opens the next one. */
   public synchronized void initialise(KeyStore.PasswordProtection password) {
      this.password = password;
      this.keyStore = null;
   }

   /* Reads the keystore of the directory; a directory without one leaves it empty. */
   public synchronized void readFromDirectory(String directory) throws Exception {
      Path path = Paths.get(directory, KEYSTORE_FILE);
      if (!Files.isRegularFile(path)) {
         log.debug("No JMS keystore at " + path);
         return;
      }
      keyStore = certificateUtils.readKeyStoreFromFile(path, password);
      log.debug("Read JMS keystore " + path + " with " + keyStore.size() + " entries");
   }

   /* Writes the keystore, when one was read, to the directory. */
   public synchronized void writeToDirectory(String directory) throws Exception {
      if (keyStore == null) {
         log.debug("No JMS keystore to write");
         return;
      }
      Path dir = Paths.get(directory);
      Files.createDirectories(dir);
      Path path = dir.resolve(KEYSTORE_FILE);
      try (OutputStream out = Files.newOutputStream(path)) {
         keyStore.store(out, password.getPassword());
      }
      log.debug("Wrote JMS keystore " + path);
   }
}
