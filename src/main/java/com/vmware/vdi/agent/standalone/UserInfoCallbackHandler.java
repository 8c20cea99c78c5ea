/*
 * Supplies a stored user name and password to a JAAS login when the login asks for them. It
 * answers name and password callbacks and rejects any other kind with
 * UnsupportedCallbackException. UnmanagedAgentManager passes one to its LoginContext for the
 * Kerberos login.
 */
package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * This class corresponds to a JAAS callback handler. It is used by the KDC auth
 * to do authorization.
 */
public class UserInfoCallbackHandler implements CallbackHandler {

   private static Logger log = Logger.getLogger(UnmanagedAgentManager.class);

   public String userName;
   public String password;

   public UserInfoCallbackHandler(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   @Override
   public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      NameCallback nc = null;
      PasswordCallback pc = null;
      for (int i = 0; i < callbacks.length; i++) {
         if (callbacks[i] instanceof NameCallback) {
            nc = (NameCallback) callbacks[i];
            // A null name or password is only logged: the callback is left unset and the loop goes
            // on, so the login itself decides what to do with the missing value.
            if (null != this.userName) {
               log.info("set user name.");
               nc.setName(this.userName);
            } else {
               log.error("KDC auth callback error: user name is null;");
            }
         } else if (callbacks[i] instanceof PasswordCallback) {
            pc = (PasswordCallback) callbacks[i];
            if (null == this.password) {
               log.info("set password");
               log.error("KDC auth callback error: password is null.");
            } else {
               // Copies the password into a new char array, the form PasswordCallback takes; an
               // empty password gives a zero-length array.
               int len = this.password.length();
               char passwd[] = new char[len];
               this.password.getChars(0, passwd.length, passwd, 0);
               pc.setPassword(passwd);
            }
         } else {
            throw new UnsupportedCallbackException(callbacks[i]);
         }
      }
   }
}
