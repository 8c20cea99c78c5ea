/*
 * Connects the IPC channel named DesktopController to the DesktopManager in both directions.
 * Incoming bytes are decoded as UTF-8 XML, and the root element's name decides between a response
 * event and a notification event. That event is then handed to the manager's handleIPCEvent. A
 * disconnect is reported to the manager as a DesktopControllerLost event. The static send methods
 * go the other way: they build the XML through the request factory, encode it as UTF-8 and invoke
 * it on the channel, using the desktop id as the channel client id.
 */
package com.vmware.vdi.agent.standalone.desktopController;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.DesktopManager;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.Element;

public class DesktopControllerIPCHandler extends IpcMsgHandler {
    static private Logger log = Logger.getLogger(DesktopControllerIPCHandler.class);
    
    static final private String DESKTOP_CONTROLLER = "DesktopController";
    /**
     * Fetched once in the constructor, so StandaloneAgent's DesktopManager must exist before this
     * handler is created; onDisconnect checks it for null before use.
     */
    protected DesktopManager manager;
    
    protected Element root = null;

    public DesktopControllerIPCHandler() {
        super(DESKTOP_CONTROLLER);
        manager = StandaloneAgent.getDesktopManager();
    }
    
    @Override
    public void onInvokeMsg(byte[] resquest, int size, long ipcClientId) {
        // Only the first size bytes are decoded, because the request buffer may be longer than the
        // message it holds.
        String xmlString = new String(resquest, 0, size, StandardCharsets.UTF_8);
        
        log.debug(Utils.logFormat(ipcClientId, "Get IPC message from Desktop Controller: " + xmlString));
        
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xmlString);
            String msgType = XmlUtils.getElementName(root);
            DesktopEventTask event = null;
            
            // The root name is compared ignoring case, and any root other than Response or Notify
            // leaves event null, which is still passed on to handleIPCEvent.
            if (msgType.equalsIgnoreCase("Response")) {
                // handle desktop controller ipc response
                event = new DesktopControllerIPCResponseEvent(root, ipcClientId);
            } else if (msgType.equalsIgnoreCase("Notify")) {
                // handle desktop controller ipc event
                event = new DesktopControllerIPCEvent(root, ipcClientId);
            }
            
            manager.handleIPCEvent(event);

        } catch (XmlUtils.XmlUtilsException e) {
            // Malformed XML is only logged and dropped, and the manager receives no event for it.
            log.error(Utils.logFormat(ipcClientId, "Failed to parse xml message, exception: " + e));
        }
    }
    
    public static void sendLockScreenRequest(long desktopId) {
        String xmlString = DesktopControllerIPCRequestFactory.LockScreenRequest(desktopId);
        // The length passed is the UTF-8 byte count, not the character count, which differs for
        // non-ASCII text, since "é" takes two bytes. The string is encoded twice, once for the
        // bytes and once for their length.
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }
    
    public static void sendUnlockScreenRequestRequest(long desktopId) {
        String xmlString = DesktopControllerIPCRequestFactory.UnlockScreenRequest(desktopId);
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }
    
    public static void sendLogoutRequest(long desktopId) {
        String xmlString = DesktopControllerIPCRequestFactory.LogoutDesktopRequest(desktopId);
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }
    
    public static void sendStartProcessRequest(long desktopId, String name, String path, List<String> paramList) {
        String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, paramList);
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }
    
    public static void sendStartProcessRequest(long desktopId, String name, String path, List<String> paramList, boolean monitor, long connecionId) {
        // Passes an empty token, so no StdinStr element is written, and isApp is false.
        String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, paramList, monitor, connecionId, "", false);
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }

    public static void sendStartProcessRequest(long desktopId, String name, String path, List<String> paramList, boolean monitor, long connecionId, String ipcToken) {
        // The same request as the overload above, except that a non-empty ipcToken is written into
        // the request as StdinStr.
        String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, paramList, monitor, connecionId, ipcToken, false);
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }

    public static void sendStartAppProcessRequest(long desktopId, String name, String path, List<String> paramList, boolean monitor, long connecionId) {
        // The same as the monitored start request, except that isApp is true, which sets the isApp
        // attribute on the StartProcess element.
        String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, paramList, monitor, connecionId, "", true);
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }

    public static void sendStopProcessRequest(long desktopId, String name, String path, long connecionId) {
        String xmlString = DesktopControllerIPCRequestFactory.StopProcessRequest(desktopId, name, path, connecionId);
        IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, desktopId, DESKTOP_CONTROLLER);
    }
    
    @Override
    public void onDisconnect(long ipcClientId) {
        log.debug(Utils.logFormat(ipcClientId, "Desktop controller has disconnected"));

        if (manager != null) {
            // A payload-free event built with the type string constructor lets the manager react
            // to losing the controller through the same handleIPCEvent path as parsed messages.
            DesktopEventTask event = new DesktopControllerIPCEvent("DesktopControllerLost", ipcClientId);
            manager.handleIPCEvent(event);
        }
    }
    
    @Override
    public void onConnect(long ipcClientId) {
        log.debug(Utils.logFormat(ipcClientId, "Desktop controller has connected"));
    }
    
    @Override
    public void onTimeout(long ipcClientId) {
        // A timeout is only logged, and unlike a disconnect it sends no event to the manager.
        log.error(Utils.logFormat(ipcClientId, "Desktop controller timeout"));
    }
}
