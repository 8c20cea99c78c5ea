/*
 * Plain holder for one session's SSO data, normally filled field by field in
 * SsoHandler.createSessionInfo and then read by its send and PAM methods.
 */
package com.vmware.vdi.agent.standalone;

class SsoSessionInfo {
    public long                                 desktopId;
    /**
     * 32 characters: the first 16 are the AES key and the last 16 the IV. Null or empty means
     * credentials are not re-encrypted.
     */
    public String                               ssoKey;
    public String                               username;
    public String                               domain;
    /**
     * Stored form that SsoHandler decrypts before use; for cert logon it holds the cert PIN
     * instead of the session password.
     */
    public String                               password;
    public String                               smartCardPin;
    public String                               scriptId;
    public String                               fullname;
    public SsoHandler.SsoHandlerAgent           handlerAgent;
    public SsoHandler.SSOAuthType                                authType;
    
    SsoSessionInfo() {
    }
    
    SsoSessionInfo(long desktopId,
                   String ssoKey,
                   String username,
                   String domain,
                   String password,
                   String smartCardPin,
                   String scriptId,
                   String fullname,
                   SsoHandler.SsoHandlerAgent handlerAgent,
                   SsoHandler.SSOAuthType authType) {
        this.desktopId = desktopId;
        this.ssoKey = ssoKey;
        this.username = username;
        this.domain = domain;
        this.password = password;
        this.smartCardPin = smartCardPin;
        this.scriptId = scriptId;
        this.fullname = fullname;
        this.handlerAgent = handlerAgent;
        this.authType = authType;
    }
}
