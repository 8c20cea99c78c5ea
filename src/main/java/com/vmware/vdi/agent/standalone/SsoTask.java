package com.vmware.vdi.agent.standalone;

import com.etsy.net.UnixDomainSocket;
import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SsoTask implements Runnable {

   private static Logger log =
         Logger.getLogger(SsoTask.class);

   
   Thread                 thread;
   SsoHandler             ssoHandler;
   UnixDomainSocket       clientSocket;
   
   public SsoTask( UnixDomainSocket clientSock) {
      clientSocket = clientSock;
   }
   
   public void start( SsoHandler handler ) {
      this.ssoHandler = handler;
      thread = new Thread( this, "ssoConnectTask" );
      thread.start();
   }
   
   public void run() {
      try {
         OutputStream os = clientSocket.getOutputStream();
         InputStream in  = clientSocket.getInputStream();
         String token = ssoHandler.extractToken(in);
         SsoSessionInfo session = ssoHandler.getSessionInfo(token);
         if ( session != null ) {
            ssoHandler.ssoSendSecurity(os, session);
            if ( session.handlerAgent != null ) {
               session.handlerAgent.ssoAuthNotify();
            }
            ssoHandler.removeSession(token);            
         } else {
            log.warn("Invalid token: [" + Redact.renderID(token) + "] received.");            
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if ( clientSocket != null ) {
            clientSocket.close();

         }
      }
   }

}
