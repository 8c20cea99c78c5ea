/*
 * Runs the thread that drains incoming IPC messages and acts on them by type: type 1 authenticates
 * and registers a client, type 4 passes the payload to the service's handler, and type 5 closes
 * the connection. Registration checks the client's magic, stores the connection in
 * IpcConnectionMgr under its tag and client id, creates the service's handler through
 * IpcMsgHandlerFactory, optionally starts a heartbeat timer, then signals readiness and calls
 * onConnect. A handler step that returns false, or an unknown type, makes the dispatcher close the
 * connection.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

public class IpcInboundDispatcher extends IpcDispatcher implements Runnable {
   private static Logger log = Logger.getLogger(IpcInboundDispatcher.class);

   private IpcConnectionMgr connMgr = IpcConnectionMgr.getInstance();
   private IpcMsgHandlerFactory handlerFactory = IpcMsgHandlerFactory.getInstance();

   public IpcInboundDispatcher(int queueLen) {
      super(queueLen);
   }

   private void notifyClientReady(IpcConnection conn) {
      byte[] dummy = new byte[4];

      // Sends a four-byte zero-filled buffer with the constant 7 to this one connection; it runs
      // before the handler's onConnect.
      IpcChannelUtils.invokeMsg(dummy, 7, dummy.length, conn);
   }

   private boolean handleClientInfoMsg(IpcInboundMsg msg) {
      IpcConnection conn = msg.conn;
      // layout: magic (40 bytes), tag (40 bytes), client id (long), heartbeat timeout (int)
      if (msg.data == null || msg.data.length < 40 + 40 + 8 + 4) {
         log.error("Client info message too short from " + conn);
         return false;
      }
      // Both strings are decoded with the platform default charset, and trim drops leading and
      // trailing characters up to and including the space, so zero-byte or space padding in the
      // 40-byte fields is removed.
      String magic = (new String(msg.data, 0, 40)).trim();
      String tag = (new String(msg.data, 40,
                                               40)).trim();
      // Bytes 80 to 87 hold the client id and bytes 88 to 91 the timeout, in whatever byte order
      // IpcChannelUtils reads.
      long clientId = IpcChannelUtils.getLongFromArray(msg.data, 80);
      int heartbeatTimeout = IpcChannelUtils.getIntFromArray(msg.data, 88);


      // A rejected magic closes the connection here and returns false, after which the caller also
      // calls closeConnection.
      if (!connMgr.verifyClientMagic(clientId, magic)) {
         connMgr.closeConnection(conn);
         return false;
      }
      // The tag and id must be set before the key is built or closeConnection runs, because both
      // read them from the connection.
      conn.setTagAndClientId(tag, clientId);
      String key=tag+clientId;
      if (connMgr.getConnection(key) == null) {
         log.info("Register connection "+clientId+" of service "+tag);
         connMgr.addConnection(key, conn);
      } else {
         log.info("Connection for service "+tag+" on client "+clientId+" already exist, will update it");
         IpcConnection oldConn = connMgr.getConnection(key);
         // Closing the old connection removes its key, calls onDisconnect and disconnects it;
         // replaceConnectionMap then installs the new connection whether or not that removal
         // happened.
         connMgr.closeConnection(oldConn);
         connMgr.replaceConnectionMap(key, oldConn, conn);
      }

      // The connection is already in the map at this point; returning false lets the caller close
      // it, which removes the key again.
      if (!handlerFactory.registerMsgHandler(tag)) {
         return false;
      }
      IpcMsgHandler handler = handlerFactory.getMsgHandler(tag);
      conn.setMsgHandler(handler);

      // A timeout of zero or less leaves the connection without a heartbeat timer.
      if (heartbeatTimeout > 0) {
         conn.setHeartbeatTimeout(heartbeatTimeout);
         conn.startHeartbeatTimer();
      }

      notifyClientReady(conn);
      handler.onConnect(clientId);
      return true;
   }

   private boolean handleIpcMsg(IpcInboundMsg msg) {
      IpcConnection conn = msg.conn;
      IpcMsgHandler handler = handlerFactory.getMsgHandler(conn.tag);

      if (handler != null) {
         handler.onInvokeMsg(msg.data, msg.len, conn.clientId);
         return true;
      } else {
         log.error("No message handler for "+conn);
         return false;
      }
   }

   private boolean handleDisconnectMsg(IpcInboundMsg msg) {
      IpcConnection conn = msg.conn;
      if (log.isDebugEnabled())
         log.debug("Client requires to close "+conn);

      connMgr.closeConnection(conn);
      return true;
   }

   private void handleIpcInboundMsg(IpcInboundMsg msg) {
      boolean ret = false;
      IpcConnection conn = msg.conn;

      // Only types 1, 4 and 5 are handled; types 2, 3, 6 and 7, which IpcMsg also accepts, are
      // logged as unknown and the connection is closed.
      if (msg.type == 1) {
         ret = handleClientInfoMsg(msg);
      } else if (msg.type == 4) {
         ret = handleIpcMsg(msg);
      } else if (msg.type == 5) {
         ret = handleDisconnectMsg(msg);
      } else {
         log.error("Unknown IPC type: " + msg.type);
      }

      if (!ret) {
         connMgr.closeConnection(conn);
      }
   }

   public void run() {
      IpcInboundMsg msg;

      active = true;

      log.info("Inbound dispatcher thread start");
      while (active) {
         try {
            msg = (IpcInboundMsg) queue.take();
            if (log.isTraceEnabled())
               log.trace("Inbound dispatcher(queue "+queue.size()+"/300) get message: " + msg);

            if (msg != null) {
               IpcConnection conn = msg.conn;
               if (conn == null || conn.isConnected())
                  handleIpcInboundMsg(msg);
               else {
                  if (log.isDebugEnabled())
                     log.debug(conn + " already closed, discard message");
               }
            }
         } catch (InterruptedException e){
            log.error("Inbound dispatcher thread get interrupted: "+e);
            active = false;
         } catch (RuntimeException e) {
            log.error("Inbound dispatcher failed to handle message: " + e, e);
         }
      }
      log.info("Inbound dispatcher thread exit");
   }
}
