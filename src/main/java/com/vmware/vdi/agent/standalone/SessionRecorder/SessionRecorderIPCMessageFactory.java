/*
 * Builds the XML strings exchanged with the session recorder over IPC. Each static method creates
 * one root element (Request, Response or Notify), fills its attributes from the arguments and
 * serializes it with XmlUtils.toString. The session list response also adds child elements. The id
 * attribute carries the caller's request, response or notify id as decimal text, and the name
 * attribute marks the message kind. The nested enum lists connection result codes with their
 * numeric values.
 */
package com.vmware.vdi.agent.standalone.SessionRecorder;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SessionRecorderIPCMessageFactory {

    //Class instance logger
    private static Logger                             log = Logger.getLogger(SessionRecorderIPCMessageFactory.class);


    public SessionRecorderIPCMessageFactory(){

    }

    public static String ExitRecorderRequest(long resquestId){

        // For a requestId of 7 this yields a Request element with id="7",
        // name="ExitRecorderRequest" and no other attributes.
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("id", String.valueOf(resquestId));
        root.addAttribute("name", "ExitRecorderRequest");

        return XmlUtils.toString(root);
    }

    public static String SetLogLevelRequest(long requestId, String logLevel) {

        // The log level string is copied unchanged into the loglevel attribute; nothing here
        // checks its value.
        Element  root = DocumentHelper.createElement("Request");
        root.addAttribute("id", String.valueOf(requestId));
        root.addAttribute("name", "SetLogLevel");
        root.addAttribute("loglevel", logLevel);

       return XmlUtils.toString(root);

    }

    /*
     *
     *
        <Response id="95" name="GetSessionList" returncode="0" sessioncount="4">
                <SessionList>
                       <Session>1</Session>
                       <Session>18</Session>
                       <Session>26</Session>
                       <Session>39</Session>
                </SessionList>
        </Response>
    *
    */
    public static String GetSessionListResponse(long responseId, List<String> sessionList) {

        // The success code 0 is fixed. sessioncount is computed from the list size, so a list of
        // four ids gives sessioncount="4", matching the four Session children. An empty list gives
        // 0 and an empty SessionList element. The list must not be null, because size() is called
        // on it.
        Element  root = DocumentHelper.createElement("Response");
        root.addAttribute("returncode", String.valueOf(0));
        root.addAttribute("id", String.valueOf(responseId));
        root.addAttribute("name", "GetSessionList");
        root.addAttribute("sessioncount", Integer.toString(sessionList.size()));

        Element  child = DocumentHelper.createElement("SessionList");

        // Entries are written in list order as element text, one Session element each, so
        // duplicates appear twice.
        for (String id : sessionList) {
            child.addElement("Session").addText(id);

        }

        root.add(child);
        return XmlUtils.toString(root);

    }

    /*
     *
     *
    <Response id="{0}" name="GetProductVersion" returncode="0" agentversion="{1}" agentbuildnum="{2}"/>
    */
    public static String GetProductVersionResponse(long responseId, String agentBuildVersion, String agentBuildNum) {

        Element  root = DocumentHelper.createElement("Response");
        root.addAttribute("returncode", String.valueOf(0));
        root.addAttribute("id", String.valueOf(responseId));
        root.addAttribute("name", "GetProductVersion");
        // The build version and build number are copied as given into agentversion and
        // agentbuildnum, next to a fixed returncode of 0.
        root.addAttribute("agentversion", agentBuildVersion);
        root.addAttribute("agentbuildnum", agentBuildNum);

        return XmlUtils.toString(root);

    }


    public static String PrepareRecordingSessionResponse(long responseId, long desktopId, String vAuth, int workerPort) {
        /*
        <Response returncode="0" id="{0}" desktopid="{1}" name="PrepareRecordingSession" vauth="{2}" port="{3}"/>
        */
        Element  root = DocumentHelper.createElement("Response");
        root.addAttribute("returncode", String.valueOf(0));
        root.addAttribute("id", String.valueOf(responseId));
        root.addAttribute("desktopid", String.valueOf(desktopId));
        root.addAttribute("name", "PrepareRecordingSession");
        root.addAttribute("vauth", vAuth);
        // The port is written as decimal text; for example, a workerPort of 9427 becomes
        // port="9427".
        root.addAttribute("port", String.valueOf(workerPort));

        return XmlUtils.toString(root);

    }

    /*
     *    <Response id="{0}" name="GetSessionInfo" desktopid="{1}" sessiontype="{2}" vauth="{3}" returncode="0" sessioninfo="{4}"/>
     */
    public static String GetSessionInfoResponse(long responseId, long desktopId, String vauth, String sessionType, String sessionInfo) {

        Element  root = DocumentHelper.createElement("Response");
        root.addAttribute("id", String.valueOf(responseId));
        root.addAttribute("name", "GetSessionInfo");
        root.addAttribute("desktopid", String.valueOf(desktopId));
        // String.valueOf turns a null session type into the text null, while vauth and sessioninfo
        // are passed through as given.
        root.addAttribute("sessiontype", String.valueOf(sessionType));
        root.addAttribute("vauth", vauth);
        root.addAttribute("returncode", String.valueOf(0));
        root.addAttribute("sessioninfo", sessionInfo);

        return XmlUtils.toString(root);

    }

    /*
     *    <Response id="{0}" name="SessionRecorderMessageBox" desktopid="{1}" returncode="0"/>
     */
    public static String SessionRecorderMessageBoxResponse(long responseId, long desktopId) {

        Element  root = DocumentHelper.createElement("Response");
        root.addAttribute("id", String.valueOf(responseId));
        root.addAttribute("name", "SessionRecorderMessageBox");
        root.addAttribute("desktopid", String.valueOf(desktopId));
        root.addAttribute("returncode", String.valueOf(0));

        return XmlUtils.toString(root);

    }

    /*
     *    <Response id="{0}" name="{1}" returncode="{2}"/>
     */
    public static String GetErrorResponse(long responseId, String name, long errorCode) {

        // Unlike the other responses, both name and returncode come from the caller, so one
        // builder serves failures for any request. For example, name GetSessionInfo with errorCode
        // 5 yields name="GetSessionInfo" and returncode="5".
        Element  root = DocumentHelper.createElement("Response");
        root.addAttribute("id", String.valueOf(responseId));
        root.addAttribute("name", name);
        root.addAttribute("returncode", String.valueOf(errorCode));

        return XmlUtils.toString(root);

    }
    /*
     * <Notify id="17" name="SessionCreated" desktopid="258" connectionid="10" sessiontype="BLAST" vauth="abcdefgh" sessioninfo="abcdefg"/>
     */
    public static String BlastSessionCreated(long notifyId, long desktopId, long connectionId, String vauth, String sessionInfo, String sessionType) {

        // The created and deleted notifications differ only in the name attribute; both carry the
        // desktop and connection ids together with session type, vauth and session info.
        Element  root = DocumentHelper.createElement("Notify");
        root.addAttribute("id", String.valueOf(notifyId));
        root.addAttribute("name", "SessionCreated");
        root.addAttribute("desktopid", String.valueOf(desktopId));
        root.addAttribute("connectionid", String.valueOf(connectionId));
        root.addAttribute("sessiontype", String.valueOf(sessionType));
        root.addAttribute("vauth", vauth);
        root.addAttribute("sessioninfo", sessionInfo);

        return XmlUtils.toString(root);
    }
    /*
     * <Notify id="257" name="SessionDeleted" desktopid="258" connectionid="10" sessiontype="BLAST" vauth="abcdefgh" sessioninfo="abcdefg"/>
     */
    public static String BlastSessionDeleted(long notifyId, long desktopId, long connectionId, String vauth, String sessionInfo, String sessionType) {

        Element  root = DocumentHelper.createElement("Notify");
        root.addAttribute("id", String.valueOf(notifyId));
        root.addAttribute("name", "SessionDeleted");
        root.addAttribute("desktopid", String.valueOf(desktopId));
        root.addAttribute("connectionid", String.valueOf(connectionId));
        root.addAttribute("sessiontype", String.valueOf(sessionType));
        root.addAttribute("vauth", vauth);
        root.addAttribute("sessioninfo", sessionInfo);

        return XmlUtils.toString(root);
    }

    /**
     * Each constant keeps a numeric code returned by getValue. The codes run from -1 to 28, then
     * 30, then 100 for MAX, so ordinal() differs from the code and getValue is the value to send
     * or compare.
     */
    public static enum VDPConnectionResult {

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

        private VDPConnectionResult(long code) {

            reasonCode = code;
        }

        public long getValue() {
            return reasonCode;
        }
    }


}
