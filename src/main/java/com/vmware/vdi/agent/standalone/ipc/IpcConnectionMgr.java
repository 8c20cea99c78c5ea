/*
 * Keeps the process-wide registry of live IPC connections and the per-client magic values used to
 * admit them. Connections are stored under a key made by appending the decimal client id to the
 * service tag, so lookups, adds, removes and closes all rebuild that same string. A client is
 * admitted when its magic matches either the shared server magic or the value prepared for its
 * client id. Closing a connection removes its key, notifies the service's message handler and then
 * disconnects it, in that order.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IpcConnectionMgr {
   private static Logger log = Logger.getLogger(IpcConnectionMgr.class);

   /**
    * Shared across threads through a ConcurrentHashMap; for tag "DesktopDaemon" and client 5 the
    * key is "DesktopDaemon5".
    */
   private static ConcurrentMap<String/*conn-key*/,IpcConnection> connMap =
                    new ConcurrentHashMap<String, IpcConnection>();
   private static IpcConnectionMgr connMgr = new IpcConnectionMgr();
   private IpcMsgHandlerFactory handlerFactory = IpcMsgHandlerFactory.getInstance();
   /**
    * Holds the magic set by prepareClientMagic for each client id; an entry stays until
    * destroyClientMagic removes it.
    */
   private ConcurrentMap<Long/* clientId */,String/* client Magic */> magicMap = new ConcurrentHashMap<Long, String>();

   public static IpcConnectionMgr getInstance() {
      return connMgr;
   }

   private IpcConnectionMgr() {
   }

   /**
    * Accepts only a non-negative id and a 40-character magic, which matches the 40-byte magic
    * field of a client info message; a second call for the same id overwrites the earlier magic.
    */
   public boolean prepareClientMagic(long clientId, String magic) {
      if (clientId < 0 || magic == null || magic.length() != 40) {
         log.error("Invalid client id " + clientId + " or magic " + magic);
         return false;
      }
      if (log.isDebugEnabled())
         log.debug("Prepare magic for client " + clientId + ", magic is " + Redact.renderID(magic));
      magicMap.put(new Long(clientId), magic);
      return true;
   }

   /**
    * Returns true for any non-negative id, even when no magic was stored for it.
    */
   public boolean destroyClientMagic(long clientId) {
      if (clientId < 0) {
         log.error("Invalid client id " + clientId);
         return false;
      }
      if (log.isDebugEnabled())
         log.debug("Clean up magic for client " + clientId + ", magic is "
                 + Redact.renderID(magicMap.get(new Long(clientId))));
      magicMap.remove(new Long(clientId));
      return true;
   }

   public boolean verifyClientMagic(long clientId, String magic) {
      if (log.isDebugEnabled())
         log.debug("Verify magic for client " + clientId + ", expect "
                 + Redact.renderID(magicMap.get(new Long(clientId))) 
                 + ", get " + Redact.renderID(magic));
      // The shared magic is tried first, so a client presenting it passes without any prepared
      // entry for its id.
      if (Utils.constTimeStrEquals(IpcServer.ipcMagic, magic)) {
         if (log.isDebugEnabled())
            log.debug("Client magic verify success(public magic)");
      } else if (Utils.constTimeStrEquals(magicMap.get(new Long(clientId)), magic)) {
         if (log.isDebugEnabled())
            log.debug("Client magic verify success(customized magic)");
      } else {
         log.error("Illegal client magic: " + Redact.renderID(magic));
         return false;
      }
      return true;
   }

   public IpcConnection getConnection(String key) {
      // A null or empty key returns null without touching the map; a key with no entry also yields
      // null.
      if (key == null || key.length() == 0)
         return null;
      return connMap.get(key);
   }

   public IpcConnection getConnection(String tag, long clientId) {
      if (tag == null || tag.length() == 0 || clientId < 0) {
         log.error("Failed to get connection for invalid parameter tag " + tag + ", clientId " + clientId);
         return null;
      }

      return getConnection(tag + clientId);
   }

   private void dumpConnectionMap() {
      log.trace("Connection map: " + connMap.toString());
   }
   
   public void addConnection(String tag, long clientId, IpcConnection conn) {
      if (tag == null || tag.length() == 0 || clientId < 0 || conn == null) {
         log.error("Failed to add connection " + conn + " for invalid parameter tag "
                 + tag + ", clientId " + clientId + ", connection " + conn);
         return;
      }
      addConnection(tag + clientId, conn);
   }

   public void addConnection(String key, IpcConnection conn) {
      if (key == null || key.length() == 0 || conn == null) {
         log.error("Failed to add connection map due to invalid parameter: key=" + key + ", conn=" + conn);
         return;
      }
      if (log.isDebugEnabled())
         log.debug("About to add map[" + key + "] : " + conn);
      connMap.put(key, conn);
      if (log.isTraceEnabled()) {
         dumpConnectionMap();
      }
   }

   public void removeConnectionMap(String tag, long clientId) {
      if (tag == null || tag.length() == 0 || clientId < 0) {
         log.error("Failed to remove connection for invalid parameter tag " + tag + ", clientId " + clientId);
         return;
      }
      if (log.isDebugEnabled())
         log.debug("About to remove map[" + tag+clientId + "]");
      connMap.remove(tag + clientId);
      if (log.isTraceEnabled()) {
         dumpConnectionMap();
      }
   }

   /**
    * Swaps the mapping only while the key still points at oldConn; otherwise putIfAbsent stores
    * newConn only if the key is empty, leaving a different existing connection in place. When
    * closeConnection(oldConn) has already removed the key, the replace fails and the putIfAbsent
    * inserts newConn.
    */
   public void replaceConnectionMap(String key, IpcConnection oldConn, IpcConnection newConn) {
      if (log.isDebugEnabled())
         log.debug("About to replace map[" + key + "]"+oldConn+" with "+newConn);
      if (!connMap.replace(key, oldConn, newConn)) {
         connMap.putIfAbsent(key, newConn);
      }
      if (log.isTraceEnabled()) {
         dumpConnectionMap();
      }
   }

   public void closeConnection(String tag, long clientId) {
      if (tag == null || tag.length() == 0 || clientId < 0) {
         log.error("Failed to close connection for invalid parameter tag " + tag + ", clientId " + clientId);
         return;
      }

      IpcConnection conn = getConnection(tag+clientId);
      if (conn == null) {
         log.error("Failed to close connection for no matched connection with key "+tag+clientId);
         return;
      }
      closeConnection(conn);
   }
   
   public void closeConnection(IpcConnection conn) {
      if (log.isDebugEnabled())
         log.debug("About to close " + conn);

      // A connection that is already down returns here, so a repeated close skips both the map
      // removal and the onDisconnect callback.
      if (!conn.isConnected()) {
         log.debug(conn + " is already closed");
         return;
      }

      // Without a tag, or with clientId -1, no key is built and the map is left unchanged.
      if (conn.tag != null && conn.clientId != -1L)
         connMap.remove(conn.tag+conn.clientId);

      // The handler is found by the connection's tag; a tag with no registered handler skips the
      // callback but still disconnects.
      IpcMsgHandler handler = handlerFactory.getMsgHandler(conn.tag);
      if (handler != null)
         handler.onDisconnect(conn.clientId);

      conn.disconnect();
   }
}
