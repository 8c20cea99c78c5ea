/*
 * Checks a user's credentials by running an external helper binary at a fixed path, passing the
 * user name and a PAM service name as arguments and writing the credentials to its standard input.
 * authenticate picks the service from the SSO type and builds both lists. runProcess then launches
 * the helper, streams its merged output to the log tagged with the desktop id, and waits; exit
 * code 0 means success. Each instance runs at most one process, and stop kills it if it is still
 * alive.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.agent.standalone.SsoHandler;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class PamAuthNative {

   private static Logger log = Logger.getLogger(PamAuthNative.class);
   private static final String PAM_AUTH_BIN_FILE = "/usr/lib/vmware/viewagent/sso/pamAuth";
   /**
    * Set by authenticate; procInfo reads it, so runProcess must not be called before authenticate
    * builds it.
    */
   private List<String> parameters;
   private List<String> stdinParams;
   private long desktopId = 0;
   /**
    * Once set it is never cleared, so the instance cannot run the helper again.
    */
   private Process process = null;

   public PamAuthNative(long desktopId) {
      this.desktopId = desktopId;
   }

   /**
    * Does nothing if no process was started or it has already exited.
    */
   public void stop() {
      if (process != null && process.isAlive()) {
         process.destroyForcibly();
      }
   }

   private String procInfo() {
      StringBuilder infoSb = new StringBuilder("Desktop Id: ").append(String.valueOf(desktopId));
      infoSb.append(", cmd: ").append(Arrays.toString(parameters.toArray()));
      if (process != null) {
         infoSb.append(", pid: ").append(process.pid());
         if (!process.isAlive()) {
            // The exit value is read only after the process ends, because Process.exitValue throws
            // while it is alive.
            infoSb.append(", exit(").append(process.exitValue()).append(").");
         }
      }
      return infoSb.toString();
   }

   /**
    * Returns the helper's exit code, or -1 on a second call, a timeout, an interruption or an
    * IOException. A timeoutSec of zero or less waits with no limit.
    */
   private int runProcess(long timeoutSec) {
      LinuxUtilities.StreamLogger sl = null;
      BufferedWriter bw = null;

      if (process != null) {
         log.error("The pam auth process already runned for " + desktopId);
         return -1;
      }
      try {
         // Tags log lines from this thread with the desktop id; the finally block pops and removes
         // the tag on every path.
         NDC.push(String.valueOf(desktopId));
         if (log.isDebugEnabled()) {
            log.debug("Running Process: " + procInfo());
         }
         ProcessBuilder pb = new ProcessBuilder(parameters);
         // Merging stderr into stdout lets the single StreamLogger drain all output.
         pb.redirectErrorStream(true);
         process = pb.start();
         sl = new LinuxUtilities.StreamLogger(String.valueOf(desktopId), process.getInputStream());
         sl.start();

         if (stdinParams != null) {
            // Values are joined by newlines with none after the last, and closing the writer ends
            // the helper's input. get(0) needs a non-empty list, and authenticate always adds one
            // entry.
            bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream() ));
            // stdin parameters are separated by new lines
            bw.write(stdinParams.get(0));

            for (int i = 1; i < stdinParams.size(); i++) {
               bw.write("\n");
               bw.write(stdinParams.get(i));
            }
            bw.close();
            bw = null;
         }

         try {
            int rc = 0;
            if (log.isDebugEnabled()) {
               log.debug("waiting for process to terminate, Process: " + procInfo());
            }
            if (timeoutSec > 0) {
               // On timeout the helper is killed and -1 returned; in both branches the exit code
               // is then read from the finished process.
               boolean result = process.waitFor(timeoutSec, TimeUnit.SECONDS);
               if (!result) {
                  log.error("Pam authentication timeout for desktop " + desktopId);
                  process.destroyForcibly();
                  return -1;
               }
               if (log.isDebugEnabled()) {
                  log.debug("process terminated with rc " + process.exitValue() + ", Process: " + procInfo());
               }
            } else {
               rc = process.waitFor();
               if (log.isDebugEnabled()) {
                  log.debug("process terminated with rc " + rc + ", Process: " + procInfo());
               }
            }
            rc = process.exitValue();
            return rc;
         } catch (InterruptedException e) {
            // we've been interrupted while waiting for the process to complete
            if (log.isDebugEnabled()) {
               log.debug("interrupted while waiting for process to terminate, " + procInfo());
            }
            return -1;
         }
      } catch (IOException e) {
         log.error("Failed to run Process: " + procInfo() + ", error: " +e.getMessage());
         return -1;
      } finally {
         // bw is still set only if writing or closing failed above, so this is the cleanup for
         // that path.
         if (bw != null) {
            try {
               bw.close();
            } catch (IOException e) {
               log.error("Failed to write stdin params:" + e);
               if (log.isDebugEnabled()) {
                  log.debug("Failed to write stdin params:" + e, e);
               }
            }
            bw = null;
         }
         if (log.isDebugEnabled()) {
            log.debug("Process finished: " + procInfo());
         }
         if (sl != null) {
            sl.stop();
         }
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * Throws NullPointerException for an empty as well as a null user name or credentials. Returns
    * false if the helper binary is missing or the SSO type is unsupported; otherwise it returns
    * true only when the helper exits with 0.
    */
   public boolean authenticate(String username, String credentials, SsoHandler.SSOAuthType type, String platform,
         long timeoutSec) throws NullPointerException {
      if (StringUtils.isEmpty(username)) {
         throw new NullPointerException("User name is null");
      }
      if (StringUtils.isEmpty(credentials)) {
         throw new NullPointerException("Credentials are null");
      }

      String serviceName;
      int ret = -1;
      LinuxUtilities.StreamLogger sl = null;
      BufferedWriter bw = null;

      Path pamAuthPath = Paths.get(PAM_AUTH_BIN_FILE);
      if (pamAuthPath == null || !pamAuthPath.toFile().exists()) {
         log.error("Failed do pam authenticate, " + PAM_AUTH_BIN_FILE + " does not exist");
         return false;
      }
      if (log.isDebugEnabled()) {
         log.debug("Pam authenticate with user " + username + ", type " + type);
      }
      // Password and smartcard logins map to PAM service names; cert logon uses its own service.
      if (type == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_PASSWORD) {
         serviceName = "gdm-password";
      } else if (type == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
         serviceName = "gdm-vmwcred";
      } else if (type == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_SMARTCARD) {
         // Smartcard uses the gdm-smartcard service on RHEL, gdm-password elsewhere
         if ("RHEL".equals(platform)) {
            serviceName = "gdm-smartcard";
         } else {
            serviceName = "gdm-password";
         }
      } else {
         log.error("Unsupported SSO type: " + type);
         return false;
      }

      parameters = new ArrayList<String>();
      stdinParams = new ArrayList<String>();
      parameters.add(PAM_AUTH_BIN_FILE);
      parameters.add("-u");
      parameters.add(username);
      parameters.add("-s");
      parameters.add(serviceName);
      // The credentials go through stdin as the only entry.
      stdinParams.add(credentials);
      ret =  runProcess(timeoutSec);
      return (ret == 0);
   }
}
