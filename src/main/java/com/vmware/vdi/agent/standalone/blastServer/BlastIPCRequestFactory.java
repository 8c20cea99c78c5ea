package com.vmware.vdi.agent.standalone.blastServer;

import com.vmware.vdi.agent.common.XmlUtils;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BlastIPCRequestFactory {
   public enum VDPConnectionResult {
      VDPCONNECT_INVALID(-1),
      VDPCONNECT_SUCCESS(0),
      VDPCONNECT_FAILURE(1),
      VDPCONNECT_TIMEOUT(2),
      VDPCONNECT_REJECTED(3),
      VDPCONNECT_NETWORK_FAILURE(4),
      VDPCONNECT_CONNECTION_LOST(5),
      VDPCONNECT_SERVER_DISCONNECTED(6),
      VDPCONNECT_SERVER_ERROR(7),
      VDPCONNECT_DISPLAY_NOT_ENOUGH_MEM(8),
      VDPCONNECT_RESULT_UNSPECIFIED(9),
      VDPCONNECT_SERVER_DISCONNECTED_EXPIRED(10),
      VDPCONNECT_SERVER_DISCONNECTED_MANUAL_LOGOUT(11),
      VDPCONNECT_SERVER_DISCONNECTED_ADMIN_MANUAL(12),
      VDPCONNECT_SERVER_DISCONNECTED_RECONNECT(13),
      VDPCONNECT_SERVER_SVGA_DRIVER_INCOMPATIBLE(14),
      VDPCONNECT_TERA_DISCONNECT_HOST_DRIVER_MANUAL_USER_DISCONNECT(15),
      VDPCONNECT_TERA_DISCONNECT_HOST_DRIVER_INCOMPATIBLE_DRIVER_VERSION(16),
      VDPCONNECT_ENCRYPTION_MISMATCH(17),
      VDPCONNECT_SERVER_DISCONNECTED_AES_DISABLED_LOCALLY(18),
      VDPCONNECT_CERTIFICATE_REJECTED_INVALID(19),
      VDPCONNECT_CERTIFICATE_REJECTED_LEGACY(20),
      VDPCONNECT_SECURITY_FAILED_AT_FULL(21),
      VDPCONNECT_HOSTNAME_NOT_RESOLVABLE(22),
      VDPCONNECT_USER_INIT_DISCONNECT(23),
      VDPCONNECT_USER_INIT_DISCONNECTANDLOGOFF(24),
      VDPCONNECT_USER_INIT_RESET(25),
      VDPCONNECT_CLIENT_SHOULD_DISCONNECT(26),
      VDPCONNECT_GENERIC_LOGOUT(27),
      VDPCONNECT_GENERIC_APP_SHUTDOWN_RESTART(28),
      VDPCONNECT_SERVER_SHADOW_SESSION_ENDED(30),
      VDPCONNECT_MAX(100);

      private long reasonCode;
      VDPConnectionResult(long value) {
          reasonCode = value;
      }
      public long getValue() {
          return reasonCode;
      }
   }

   private static Element createRequest(long requestId, String name) {
      Element root = DocumentHelper.createElement("Request");
      root.addAttribute("id", String.valueOf(requestId));
      root.addAttribute("name", name);
      return root;
   }

   private static Element createBody(Element root, String name, long desktopId) {
      Element body = root.addElement(name);
      body.addElement("DesktopId").setText(String.valueOf(desktopId));
      return body;
   }

   public static String StartSessionRequest(long requestId, long desktopId, String vauth, String workerPath,
         String displayTopology, List<String> params) {
      return startSession("StartSession", requestId, desktopId, vauth, workerPath, displayTopology, params);
   }

   public static String StartRecorderSessionRequest(long requestId, long desktopId, String vauth, String workerPath,
         String displayTopology) {
      return startSession("StartRecorderSession", requestId, desktopId, vauth, workerPath, displayTopology, null);
   }

   public static String StartShadowSessionRequest(long requestId, long desktopId, String vauth, String workerPath,
         String displayTopology) {
      return startSession("StartShadowSession", requestId, desktopId, vauth, workerPath, displayTopology, null);
   }

   private static String startSession(String name, long requestId, long desktopId, String vauth, String workerPath,
         String displayTopology, List<String> params) {
      Element root = createRequest(requestId, name);
      Element body = createBody(root, name, desktopId);
      body.addElement("VAuth").setText(vauth == null ? "" : vauth);
      if (workerPath != null) {
         body.addElement("WorkerPath").setText(workerPath);
      }
      if (displayTopology != null) {
         body.addElement("DisplayTopology").setText(displayTopology);
      }
      if (params != null) {
         Element entry = body.addElement("WorkerParams");
         for (String param : params) {
            entry.addElement("Param").setText(param == null ? "" : param);
         }
      }
      return XmlUtils.toString(root);
   }

   public static String TerminateSessionRequest(long requestId, long desktopId, long connectionId,
         VDPConnectionResult reason) {
      Element root = createRequest(requestId, "TerminateSession");
      Element body = createBody(root, "TerminateSession", desktopId);
      body.addElement("ConnectionId").setText(String.valueOf(connectionId));
      body.addElement("Reason").setText(String.valueOf(reason.getValue()));
      return XmlUtils.toString(root);
   }

   public static String DestroySessionRequest(long requestId, long desktopId) {
      Element root = createRequest(requestId, "DestroySession");
      createBody(root, "DestroySession", desktopId);
      return XmlUtils.toString(root);
   }

   public static String RevokeVAuthRequest(long requestId, long desktopId, String vauth) {
      Element root = createRequest(requestId, "RevokeVAuth");
      Element body = createBody(root, "RevokeVAuth", desktopId);
      body.addElement("VAuth").setText(vauth == null ? "" : vauth);
      return XmlUtils.toString(root);
   }

   public static String AllowInputRequest(long requestId, long desktopId, String vauth, boolean allowInput) {
      Element root = createRequest(requestId, "AllowInput");
      Element body = createBody(root, "AllowInput", desktopId);
      body.addElement("VAuth").setText(vauth == null ? "" : vauth);
      body.addElement("AllowInput").setText(String.valueOf(allowInput));
      return XmlUtils.toString(root);
   }

   public static String ExitServerRequest(long requestId) {
      Element root = createRequest(requestId, "ExitServer");
      root.addElement("ExitServer");
      return XmlUtils.toString(root);
   }

   public static String SetLogLevelRequest(long requestId, String level) {
      Element root = createRequest(requestId, "SetLogLevel");
      Element body = root.addElement("SetLogLevel");
      body.addElement("Level").setText(level == null ? "" : level);
      return XmlUtils.toString(root);
   }
}
