/*
 * Manages single sign-on credentials for desktop sessions through one shared instance. start
 * records the platform, the OS version, the user-name format and the configure-script setting, and
 * starts the cert-logon handler when true SSO is installed. createSessionInfo turns a Session into
 * an SsoSessionInfo holding a fresh 32-character key, an auth type and a formatted login name. The
 * other methods consume that object: sendSessionInfoNotify optionally runs the desktop-type script
 * and then hands the credentials to the desktop daemon, ssoSendSecurity writes them to a stream,
 * and pamAuthenticate passes them to PAM to unlock a desktop. start should run before
 * createSessionInfo, because the name format and the platform checks read the fields that start
 * sets.
 */
package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.standalone.certLogon.CertLogonHandler;
import com.vmware.vdi.agent.standalone.certLogon.CertLogonUtils;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.PamAuthNative;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SsoHandler {
    private static final int SSO_VAUTH_TOKEN_LENGTH = 40;  // Vindi token length is 40
    /**
     * Length passed to Utils.generateRandomString for each session key; ssoSendSecurity splits the
     * key with substring(0, 16) and substring(16), so this must stay 32.
     */
    private static final int SSO_SECURITY_KEY_LENGTH = 32; // 16-char key followed by 16-char iv

    private static Logger log = Logger.getLogger(SsoHandler.class);
    // Singleton object
    private static SsoHandler gSsoHandler = new SsoHandler();
    
    public enum SSOAuthType {
        SSO_AUTH_TYPE_UNSUPPORT,
        SSO_AUTH_TYPE_PASSWORD,
        SSO_AUTH_TYPE_SMARTCARD,
        SSO_AUTH_TYPE_CERTLOGON,
    }
    
    /**
     * Read and written only inside the synchronized start and stop, so repeated start calls keep
     * the settings of the first call until stop resets this flag.
     */
    private boolean running              = false;
    /**
     * Passed as the first argument to LinuxUtilities.runScript; when it is null or empty,
     * ssoConfigureDesktop only logs a warning and returns.
     */
    private String scriptSsoConfigDesktopType = null;
    /**
     * Login-name template set by start; createSessionInfo replaces its [username] and [domain]
     * tokens with the session values.
     */
    private String userFormat = null;
    private boolean trueSSOInstalled = false;
    private HashMap<String, SsoSessionInfo> ssoSessionInfoMap = new HashMap<String, SsoSessionInfo>();
    private String platform;
    private String osVersionMajor;
    private String osVersionMinor;
    private CertLogonHandler certLogonHandler = new CertLogonHandler("Linux");
    /**
     * Decrypts the stored password and PIN strings of a session before they are re-encrypted, sent
     * to the daemon or passed to PAM.
     */
    private final net.propero.pae.security.crypto.SecurityManager securityManager = net.propero.pae.security.crypto.SecurityManager.manager();
    
    public static SsoHandler GetInstance() {
        return gSsoHandler;    
    }
    
    /**
     * Callback that createSessionInfo stores in SsoSessionInfo.handlerAgent; pamAuthenticate
     * passes null for it.
     */
    public interface SsoHandlerAgent {
        public void ssoAuthNotify();    
    }
    
    private SsoHandler() {
    }
    
    /**
     * Writes the user name and, when a key is present, the credential as length-prefixed fields:
     * each field is a 4-byte big-endian length from ByteBuffer.putInt followed by that many UTF-8
     * bytes. Both fields and their prefixes must fit in 1024 bytes, or put throws
     * BufferOverflowException. An empty fullname is left out, so the credential becomes the first
     * field. If the credential is missing or encryption fails, the method returns before writing,
     * and the stream receives nothing, not even the name.
     */
    public void ssoSendSecurity(OutputStream ostream, SsoSessionInfo info) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(1024);
        
        log.info(Utils.logFormat(info.desktopId, "Send sso creds for user: " + info.fullname));

        if (!StringUtils.isEmpty(info.fullname)) {
            byte[] bName = info.fullname.getBytes("UTF8");
            bb.putInt(bName.length);
            bb.put(bName);
        }
        
        if (!StringUtils.isEmpty(info.ssoKey)) {
            // Send encrypted creds when vindi token mode
            String cred = null;
            // The smart-card PIN takes priority over the password when both are set.
            if (info.smartCardPin != null) {
                cred = securityManager.decrypt(info.smartCardPin);
            } else if (info.password != null) {
                cred = securityManager.decrypt(info.password);
            }
            
            if (StringUtils.isEmpty(cred)) {
                log.error(Utils.logFormat(info.desktopId, "Send sso creds failed: session don't have creds"));
                return;
            }

            // Example: for a 32-character ssoKey, the first 16 characters become the AES key and
            // the last 16 the IV.
            String encred = Utils.encryptAES128CBC(cred, info.ssoKey.substring(0, 16), info.ssoKey.substring(16));
            if (encred == null) {
                log.error(Utils.logFormat(info.desktopId, "Send sso creds failed: encrypt creds failed"));
                return;
            }
            
            byte[] bEncred = encred.getBytes("UTF8");
            bb.putInt(bEncred.length);
            bb.put(bEncred);
        }
        
        // Writes only the filled bytes, from the start of the array up to position, not the whole
        // 1024-byte buffer.
        ostream.write(bb.array(), bb.arrayOffset(), bb.position());
    }

    /**
     * Without an ssoKey, the password field is sent as stored and the PIN is never used; with a
     * key, the PIN is decrypted in preference to the password. desktopId must parse as a long, or
     * Long.valueOf throws NumberFormatException.
     */
    public void sendSessionInfoToDesktopDaemon(String desktopId, SsoSessionInfo info, Map<String, String> desktopInfo) {

        String cred = info.password;
        if (!StringUtils.isEmpty(info.ssoKey)) {
            // Send encrypted creds when vindi token mode
            if (info.smartCardPin != null) {
                cred = securityManager.decrypt(info.smartCardPin);
            } else if (info.password != null) {
                cred = securityManager.decrypt(info.password);
            }
        }

        // Maps the auth type to the label string the daemon receives; cert logon is reported as
        // truesso.
        String type;
        switch (info.authType) {
        case SSO_AUTH_TYPE_CERTLOGON:
            type = "truesso";
            break;
        case SSO_AUTH_TYPE_PASSWORD:
            type = "password";
            break;
        case SSO_AUTH_TYPE_SMARTCARD:
            type = "smartcard";
            break;
        default:
            type = "unsupport";
            break;
        }

        log.info(Utils.logFormat(info.desktopId, "Send " + type + " sso creds for user: " + info.fullname));
        DesktopDaemonIPCHandler.sendSsoInfo(0L, Long.valueOf(desktopId), info.fullname, cred, type, desktopInfo);
    }
    
    /**
     * A call made while the handler is running only logs and returns, so the earlier settings stay
     * in force.
     */
    public synchronized void start(String platform,
                                   String osVersionMajor,
                                   String osVersionMinor,
                                   boolean trueSSOInstalled,
                                   String userNameFormat,
                                   String pScriptConfigDesktopType) throws Exception {
        if (running == true) {
            log.info("The SSO handler is running now");
            return;
        }

        this.platform = platform;
        this.osVersionMajor = osVersionMajor;
        this.osVersionMinor = osVersionMinor;
        this.trueSSOInstalled = trueSSOInstalled;
        userFormat = userNameFormat;
        scriptSsoConfigDesktopType = pScriptConfigDesktopType;
        
        running = true;
        // The cert-logon handler is started only when true SSO is installed, but stop calls its
        // stop either way.
        if (trueSSOInstalled) {
           certLogonHandler.start();
        }
    }
    
    public synchronized void stop() {
        if (running == true) {
            running = false;
            certLogonHandler.stop();
        }
    }
    
    /**
     * Runs the configured script with three arguments: the script setting, the formatted user
     * name, and either application or desktop. It waits up to 30 seconds. A timeout or a script
     * exception is logged and swallowed, so only a null session or an empty name throws to the
     * caller.
     */
    public void ssoConfigureDesktop(SsoSessionInfo sessionInfo, boolean isAppSession) throws IllegalArgumentException, Exception {
        
        // When scriptSsoConfigDesktopType is empty or null,
        // we will skip this configure desktop type process.
        if (scriptSsoConfigDesktopType == null || scriptSsoConfigDesktopType.isEmpty()) {
            log.warn("Skip SSO configure desktop type, scriptSsoConfigDesktopType is empty");
            return;
        }
        
        if (sessionInfo == null) {
            throw new IllegalArgumentException("Session info is null for SSO configure desktop type"); 
        }
        
        List<String> params = new ArrayList<String>();
        
        params.add(scriptSsoConfigDesktopType);
        
        if (sessionInfo.fullname == null || sessionInfo.fullname.isEmpty()) {
            throw new IllegalArgumentException(Utils.logFormat(sessionInfo.desktopId, "Username is null for SSO configure desktop type"));
        }
        params.add(sessionInfo.fullname);
        params.add(isAppSession ? "application" : "desktop");
        
        log.debug(Utils.logFormat(sessionInfo.desktopId, "SSO configure desktop type for user: " + sessionInfo.fullname));
        
        try {
            long waitTimeLimit = 30 * 1000; //ms, wait for the script to finish, then return.
            boolean runScriptFinish = LinuxUtilities.runScript(params, sessionInfo.scriptId, true, waitTimeLimit);
            if (runScriptFinish) {
                log.info(Utils.logFormat(sessionInfo.desktopId, "Run SSO ConfigDesktopType finish for user: " + sessionInfo.fullname));
            } else{
                //script did not finish within waitTimeLimit
                log.error(Utils.logFormat(sessionInfo.desktopId, "Run SSO ConfigDesktopType timeout for user: " + sessionInfo.fullname));
            }
        } catch (Exception e) {
            log.error(Utils.logFormat(sessionInfo.desktopId, "Failed to run SSO ConfigDesktopType script for user: " + sessionInfo.fullname + 
                      ", error: " +  Utils.printExceptionStack(e)));
        } 
    }
    
    /**
     * The steps run in order: build the session info, optionally run the desktop-type script and
     * wait for it, then send the credentials. The daemon therefore receives them only after the
     * script finishes or times out. An IllegalArgumentException from either of the first two steps
     * prevents the send.
     */
    public void sendSessionInfoNotify(long desktopId, 
                                      Session session, 
                                      SsoHandlerAgent agent, 
                                      boolean needConfigureDesktop, Map<String, String> desktopInfo) throws IllegalArgumentException, Exception {
        SsoSessionInfo ssoSessionInfo = createSessionInfo(desktopId, session, agent);
  
        if (needConfigureDesktop) {
            ssoConfigureDesktop(ssoSessionInfo, session.isAppSession());    
        }
        
        //send to desktop daemon
        sendSessionInfoToDesktopDaemon(String.valueOf(desktopId), ssoSessionInfo, desktopInfo);
    }
        
    /**
     * Checks run in order of precedence: cert data wins over everything; then a user name with a
     * non-null PIN means smart card; then a user name with a non-null domain and password means
     * password. For example, a session carrying both a PIN and a password is classed as smart
     * card, and a session with an empty user name and no cert data is unsupported.
     */
    public static SSOAuthType getSsoAuthType(Session session) {
        if (session == null) {
           return SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT;
        }
        
        if (session.getCertData() != null) {
            return SSOAuthType.SSO_AUTH_TYPE_CERTLOGON;
        }

        if (StringUtils.isNotEmpty(session.userName) && session.smartCardPIN != null) {
            return SSOAuthType.SSO_AUTH_TYPE_SMARTCARD;
        }
        
        if (StringUtils.isNotEmpty(session.userName) && session.getDomainName() != null && session.password != null) {
            return SSOAuthType.SSO_AUTH_TYPE_PASSWORD;
        }
        
        return SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT;
    }
    
    /**
     * Takes whatever a single read returns and accepts it only if it is 40 or 8 bytes. Any other
     * count, including -1 at end of stream, logs an error and returns null. Accepted bytes are
     * decoded as UTF-8, and only a redacted form is logged.
     */
    public String extractToken(InputStream is) throws IOException {
        byte[] tokenbuf = new byte[SSO_VAUTH_TOKEN_LENGTH];
        int readlen = is.read(tokenbuf);
        if (readlen != tokenbuf.length) {
            if (readlen != 8) { // an 8-byte token is also accepted
               log.error("Received sso token length is " + readlen + ", except " + tokenbuf.length);
               return null;
            }
        }
        
        String token = new String(tokenbuf, 0, readlen, "UTF8");
        
        if (log.isDebugEnabled()) {
            log.debug("Received sso token: " + Redact.renderID(token));
        }
        
        return token;
    }

    /**
     * It is used to authenticate pam for unlock.
     * 
     * @param desktopId the ID of desktop
     * @param session the session holding the credentials
     * @param timeoutSec authentication timeout in seconds
     * @param pamAuth the native PAM authenticator
     * @return true if authentication succeeded
     */
    public boolean pamAuthenticate(long desktopId, Session session, long timeoutSec, PamAuthNative pamAuth) {
        // For password and cert logon the credential is the password field, which
        // createSessionInfo fills with the cert PIN in the cert-logon case; smart card uses the
        // PIN field. Either value is decrypted before PAM sees it. An empty credential, an
        // unsupported type or a null pamAuth returns false without calling PAM.
        SsoSessionInfo authInfo = createSessionInfo(desktopId, session, null);
        String cred = null;
        boolean ret = false;

        if (authInfo.authType == SSOAuthType.SSO_AUTH_TYPE_PASSWORD || authInfo.authType == SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
            if (StringUtils.isEmpty(authInfo.password)) {
                log.warn("Credencial for unlock desktop " + desktopId + " is empty.");
                return false;
            }
            // fetch password from session info and decrypted it
            cred = securityManager.decrypt(authInfo.password);
        } else if (authInfo.authType == SSOAuthType.SSO_AUTH_TYPE_SMARTCARD) {
            if (StringUtils.isEmpty(authInfo.smartCardPin)) {
                log.warn("pin code for unlock desktop " + desktopId + " is empty.");
                return false;
            }
            // fetch pin code from session info and decrypted it
            cred = securityManager.decrypt(authInfo.smartCardPin);
        } else {
           log.error("Unsupport sso authenticate type");
           return false;
        }

        if (pamAuth != null) {
            ret = pamAuth.authenticate(authInfo.fullname, cred, authInfo.authType, this.platform, timeoutSec);
        }
        return ret;
    }

    /**
     * Synchronized with start, so the platform, OS version and name format read here are the
     * values start stored. Each call generates a new random 32-character key. A null session is
     * logged and yields null.
     */
    public synchronized SsoSessionInfo createSessionInfo(long desktopId, Session session, SsoHandlerAgent agent) {
        
        SsoSessionInfo sessionInfo = new SsoSessionInfo();

        sessionInfo.desktopId = desktopId;
        sessionInfo.handlerAgent = agent;
        sessionInfo.ssoKey = Utils.generateRandomString(SSO_SECURITY_KEY_LENGTH);
        sessionInfo.authType = getSsoAuthType(session);
        
        if (session != null) {
            sessionInfo.username = session.userName;
            sessionInfo.domain = session.getDomainName();
            
            //password
            if (sessionInfo.authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
                // Cert logon never takes the session password. It uses the cert PIN only once the
                // cert structure for this desktop is ready, and otherwise leaves password null.
                sessionInfo.password = null;
                if (CertLogonUtils.getInstance().checkCertStructByDesktopId(desktopId)) {
                   sessionInfo.password = CertLogonUtils.getInstance().getPin(desktopId);
                    //If the OS version is RHEL8/CentOS8, don't use the vindi token encryption
                    if ("RHEL".equals(platform) || ("CentOS".equals(platform))) {
                        // On RHEL or CentOS major version 8 the key is cleared. ssoSendSecurity
                        // then omits the credential field, and the daemon path sends the password
                        // field as stored.
                        if ("8".equals(osVersionMajor)) {
                            sessionInfo.ssoKey = null;
                        }
                    }
                } else {
                    log.warn(Utils.logFormat(desktopId, "The true sso certificate isn't ready"));
                }
            } else {
               sessionInfo.password = session.password;
            }
            sessionInfo.smartCardPin = session.smartCardPIN;
            
            //always set context to init desktop thread
            sessionInfo.scriptId = session.context;
            
            if (sessionInfo.authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
                // Cert logon ignores the name format and uses the plain user name.
                sessionInfo.fullname = sessionInfo.username;
            } else if (userFormat != null && userFormat.contains("[username]")) {
                // Example: with format [username]@[domain], user alice and domain corp, the name
                // becomes alice@corp. With an empty domain, the [domain] token stays in the text.
                if (sessionInfo.username == null || sessionInfo.username.isEmpty()) {
                    throw new IllegalArgumentException(Utils.logFormat(desktopId, "Failed to start SSO thread: username is null"));
                }

                // replace [username] with username
                sessionInfo.fullname = userFormat.replace("[username]", sessionInfo.username);
                if (sessionInfo.domain != null && !sessionInfo.domain.isEmpty()) {
                    //replace [domain] with domain
                    sessionInfo.fullname = sessionInfo.fullname.replace("[domain]", sessionInfo.domain);
                }
            } else {
                sessionInfo.fullname = sessionInfo.username;
            }
        } else {
            log.error(Utils.logFormat(desktopId,
                       "Starting SSO for session failed since session is invalid."));
            return null;
        }

        return sessionInfo;
    }

}
