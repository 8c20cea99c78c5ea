/*
 * Bridges the IPC channel named SessionRecorder and the session recorder agent logic. Incoming
 * bytes arrive in onInvokeMsg and are decoded as UTF-8 XML. The root element name selects a
 * request, response or notify event, which is passed to the registered
 * SessionRecorderIPCHandlerAgent; connect and disconnect callbacks go to the same agent. Outgoing
 * traffic goes through the static send methods, which build XML with
 * SessionRecorderIPCMessageFactory and write it on the same channel. A static initialized flag
 * gates every send method, so setSessionRecorderInitStatus(true) must be called before any reply
 * or notification can leave.
 */
package com.vmware.vdi.agent.standalone.SessionRecorder;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.Element;

public class SessionRecorderIPCHandler extends IpcMsgHandler {

    // (private)Class instance logger
    private static Logger log = Logger.getLogger(SessionRecorderIPCHandler.class);
    //handler name
    private static final String HANDLER_NAME = "SessionRecorder";
    //A flag indicates whether session recorder has been initialized
    private static boolean isSessionRecorderInitialized = false;

    /**
     * Static, so one call affects every handler instance and every static sender. Nothing else in
     * this class writes the flag, so until some caller passes true, every send method below only
     * logs and returns.
     */
    public static void setSessionRecorderInitStatus(boolean isInit) {

        isSessionRecorderInitialized = isInit;
    }

    // This class acts as the bridge between IpcMsgHandler and Session recorder agent,
    // we don't want IpcMsgHandler know what we are doing in SessionRecorderAgent, thus use this
    // interface as the event entrance for SessionRecorderAgent incoming IPC events.
    public interface SessionRecorderIPCHandlerAgent {

        public abstract void handleSessionRecorderIPCEvent(DesktopEventTask de);

        public abstract void handleSessionRecorderLost();

        public abstract void handleSessionRecorderConnected();
    }

    /**
     * May be null; the callbacks below then drop incoming events and connection changes instead of
     * forwarding them.
     */
    protected SessionRecorderIPCHandlerAgent agent;

    //Agent shall be instance of SessionRecorderIPCHandlerAgent
    public SessionRecorderIPCHandler(SessionRecorderIPCHandlerAgent agent) {
        super(HANDLER_NAME);
        this.agent = agent;

    }

    /**
     * Replies to a GetSessionList request. The requestId is echoed as the response id, and each
     * list entry becomes one Session element.
     */
    public static void SendGetSessionListResponse(long requestId, List<String> sessionlist) {

        // The same guard opens every sender: when the flag is false nothing is built or sent, and
        // the caller gets no sign of it beyond this log line.
        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
        }

        String msg = SessionRecorderIPCMessageFactory.GetSessionListResponse(requestId, sessionlist);
        log.info("Sending GetSessionList response.");
        log.trace("The GetSessionList response is " + msg);

        // The length argument is the UTF-8 byte count, not msg.length(). For example, a character
        // such as é adds two bytes but only one char, so using the string length would cut the
        // message short.
        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    public static void SendGetProductVersionResponse(long requestId, String agentBuildVersion, String agentBuildNum) {

        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
        }

        String msg = SessionRecorderIPCMessageFactory.GetProductVersionResponse(requestId, agentBuildVersion, agentBuildNum);
        log.info("Sending GetProductVersion response.");
        log.trace("The GetProductVersion response is " + msg);

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    /**
     * Answers PrepareRecordingSession with the desktop id, vauth and worker port supplied by the
     * caller; the factory writes returncode 0.
     */
    public static void sendPrepareSessionRecordingResponse(long requestId, long desktopId, String vAuth, int workerPort) {

        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
        }

        String msg = SessionRecorderIPCMessageFactory.PrepareRecordingSessionResponse(requestId, desktopId, vAuth, workerPort);
        log.info("Sending PrepareRecordingSession response.");
        log.trace("The PrepareRecordingSession response is " + msg);

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    /**
     * The factory writes returncode 0 here; a nonzero code can only be sent through
     * sendErrorResponse.
     */
    public static void sendGetSessionInfoResponse(long responseId, long desktopId, String vauth, String sessionType, String sessionInfo){

    if (!isSessionRecorderInitialized) {

        log.error("Session recorder is not initialized.");
        return;
     }

     String msg = SessionRecorderIPCMessageFactory.GetSessionInfoResponse(responseId, desktopId, vauth, sessionType, sessionInfo);
     log.info("Sending GetSessionInfoResponse.");
     log.trace("The GetSessionInfo response is " + msg);

     IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }
    /**
     * The name argument becomes the response name attribute and errorCode becomes returncode.
     * Unlike the other senders, the message body is not written to the trace log.
     */
    public static void sendErrorResponse(long responseId, String name, long errorCode){

        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
         }

        String msg = SessionRecorderIPCMessageFactory.GetErrorResponse(responseId, name, errorCode);
        log.info("Sending " + name +" error message");

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    public static void sendSessionRecorderMessageBoxResponse(long responseId, long desktopId) {

        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
         }

        String msg = SessionRecorderIPCMessageFactory.SessionRecorderMessageBoxResponse(responseId, desktopId);
        log.info("Sending SessionRecorderMessageBoxResponse.");
        log.trace("The SessionRecorderMessageBox response is " + msg);

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    /**
     * Sends a request rather than a reply. Any Response the recorder returns comes in through
     * onInvokeMsg and becomes a SessionRecorderIPCResponseEvent.
     */
    public static void sendExitRecorderRequest(long requestId) {

        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
        }

        String msg = SessionRecorderIPCMessageFactory.ExitRecorderRequest(requestId);
        log.info("Sending ExitRecorderRequest.");
        log.trace("The ExitRecorderRequest message is " + msg);

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    /**
     * Both log lines use trace level, including the not-initialized case, so a skipped log level
     * change does not show at normal log levels.
     */
    public static void sendSetLogLevelRequest(long requestId, String logLevel) {

        if (!isSessionRecorderInitialized) {

            log.trace("Session recorder is not initialized.");
            return;
        }

        String msg = SessionRecorderIPCMessageFactory.SetLogLevelRequest(requestId, logLevel);
        log.trace("The SetLogLevelRequest message is " + msg);

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    /**
     * Builds a Notify element named SessionCreated. The arguments are passed in the factory's
     * order, sessionInfo before sessionType, so swapping them here would swap the two attributes.
     */
    public static void sendSessionCreatedNotify(long notifyId, long desktopId, long connectionId, String vauth, String sessionInfo, String sessionType) {

        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
        }

        String msg = SessionRecorderIPCMessageFactory.BlastSessionCreated(notifyId, desktopId, connectionId, vauth, sessionInfo, sessionType);
        log.info("Sending SessionCreatedNotify.");
        log.trace("The SessionCreatedNotify message is " + msg);

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    /**
     * Mirrors sendSessionCreatedNotify with the name SessionDeleted; the same ids and vauth
     * identify the session.
     */
    public static void sendSessionDeletedNotify(long notifyId, long desktopId, long connectionId, String vauth, String sessionInfo, String sessionType) {

        if (!isSessionRecorderInitialized) {

            log.error("Session recorder is not initialized.");
            return;
        }

        String msg = SessionRecorderIPCMessageFactory.BlastSessionDeleted(notifyId, desktopId, connectionId, vauth, sessionInfo, sessionType);
        log.info("Sending sendSessionDeletedNotify.");
        log.trace("The sendSessionDeletedNotify message is " + msg);

        IpcChannelUtils.invokeMsg(msg.getBytes(StandardCharsets.UTF_8), msg.getBytes(StandardCharsets.UTF_8).length, 0, HANDLER_NAME);
    }

    /**
     * Only the first len bytes of data are decoded, so a buffer longer than the message is
     * accepted. The root element name is compared ignoring case: Request, Response and Notify map
     * to the three event classes, and any other name is logged and dropped without reaching the
     * agent.
     */
    @Override
    public void onInvokeMsg(byte[] data, int len, long clientId) {

        log.info("SessionRecorderIPCHandler get IPC message");

        String xml = new String(data, 0, len, StandardCharsets.UTF_8);

        try {

            Element root = XmlUtils.getRootElementFromXmlString(xml);

            String msgType = XmlUtils.getElementName(root);

            DesktopEventTask de = null;

            if (msgType.equalsIgnoreCase("Request")) {
                de = new SessionRecorderIPCRequestEvent(root);
            } else if (msgType.equalsIgnoreCase("Response")) {
                de = new SessionRecorderIPCResponseEvent(root);
            } else if (msgType.equalsIgnoreCase("Notify")) {
                de = new SessionRecorderIPCEvent(root);
            } else {
                log.error("Unknow session recorder message type " + msgType);
                return;
            }

            // Each event constructor catches its own parse errors, so an event with only some
            // fields filled can still reach the agent here. The catch below covers failures of the
            // XmlUtils calls made directly in this method.
            if (de != null && this.agent != null) {

                this.agent.handleSessionRecorderIPCEvent(de);
            }

        } catch (XmlUtils.XmlUtilsException e) {

            log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e));
        }

    }

    /**
     * Forwards loss of the recorder connection to the agent; the static initialized flag is not
     * changed here.
     */
    @Override
    public void onDisconnect(long clientId) {
        log.info("Recorder has lost.");
        if (agent != null) {
            agent.handleSessionRecorderLost();
        }

    }

    @Override
    public void onConnect(long clientId) {

        log.info("Recorder has connected.");
        if (agent != null) {
            agent.handleSessionRecorderConnected();
        }
    }

    /**
     * Only logs the timeout; unlike connect and disconnect, the agent gets no callback.
     */
    @Override
    public void onTimeout(long clientId) {

        log.error("Recorder of desktop " + clientId + " timeout.");
    }

}
