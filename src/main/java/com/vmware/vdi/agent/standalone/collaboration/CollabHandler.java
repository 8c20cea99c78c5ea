package com.vmware.vdi.agent.standalone.collaboration;

import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.common.ShadowSession;
import com.vmware.vdi.agent.common.message.LookupAccountInfoResponse;
import com.vmware.vdi.agent.common.message.StartShadowSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCRequestFactory.VDPConnectionResult;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-desktop collaboration state: cached collaborators, their shadow sessions, and which vauth
 * token holds input. UI requests come in through the handleUI methods. Blast is driven through
 * BlastIPCHandler, and the agent is told of changes through notifyAgent. Blocks that change shadow
 * sessions or tokens lock on this instance.
 */
public class CollabHandler {

    /**
     * Events posted to the agent through notifyAgentCollabEvent.
     */
    public enum CollaborationEventType {
        COLLAB_LOOKUP_ACCOUNT_INFO,

        COLLAB_STATE_CHANGE,

        COLLAB_ADD_USER,

        COLLAB_END
    };

    private static Logger log = Logger.getLogger(CollabHandler.class);

    /**
     * Shared by every CollabHandler in the process. It counts all shadow sessions ever prepared,
     * is never decremented, and is reset only by clearTotalShadowSessionCount.
     */
    private static AtomicLong totalShadowSessionCount = new AtomicLong(0);
    private boolean allowCollaboration = false;
    private boolean collabUIStarted = false;

    private DesktopHandler desktop = null;
    private long desktopId = 0;
    // Cache of looked up collaborators, including name, email, account, sid and allowInput.
    // Note: cache is filled by the lookup account response and cleared on remove user or
    // end of collaboration.
    protected List<Collaborator> cachedCollaborators = new ArrayList<Collaborator>();

    // Shadow sessions, one per added collaborator.
    protected List<ShadowSession> shadowSessions = new ArrayList<ShadowSession>();
    /**
     * Per-desktop count of prepared shadow sessions. It is decremented on remove, never below 0,
     * and set to 0 when collaboration ends.
     */
    private AtomicLong shadowSessionCount = new AtomicLong(0);

    // used for primary session client token
    private String primaryVAuthToken = null;
    // vauth token of the session which currently has input control
    private String controllerVAuthToken = null;
    private DesktopHandler.DesktopNotifyAgent notifyAgent;

    public CollabHandler(DesktopHandler desktopHandler, DesktopHandler.DesktopNotifyAgent notifyAgent) {
        this.desktop = desktopHandler;
        this.desktopId = desktopHandler.getDesktopId();
        this.notifyAgent = notifyAgent;
    }

    public void setAllowCollaboration(boolean allowCollaboration) {
        this.allowCollaboration = allowCollaboration;
    }

    public boolean getAllowCollaboration() {
        return (allowCollaboration);
    }

    /**
     * Account details cached from a lookup response. allowInput is the only field that can change
     * after construction, and toString redacts only the sid.
     */
    public class Collaborator {

        private String name = null;
        private String email = null;
        private String account = null;
        private String sid = null;
        private boolean allowInput = false;

        public Collaborator(String name, String email, String account, String sid,
                boolean allowInput) {
            this.name = name;
            this.email = email;
            this.account = account;
            this.sid = sid;
            this.allowInput = allowInput;
        }

        public String getName() {
            return (name);
        }

        public String getEmail() {
            return (email);
        }

        public String getAccount() {
            return (account);
        }

        public boolean getAllowInput() {
            return (allowInput);
        }

        public String getSid() {
            return (sid);
        }

        public void setAllowInput(boolean allowInput) {
            this.allowInput = allowInput;
        }

        @Override
        public String toString() {
            return ("Collaborator[ name=" + name +
                    "| account=" + account +
                    "| email=" + email +
                    "| sid=" + Redact.renderID(sid) +
                    "| allowInput=" + allowInput);
        }
    }

    /**
     * Get collaborator by name
     *
     * @param name
     *            The name to find collaborator
     * @return Collaborator if found, otherwise null
     */
    private Collaborator getCollaboratorByName(String name) {
        // Returns the first match in insertion order. StringUtils.equals is null-safe, so a null
        // name matches an entry whose name is null.
        Iterator<Collaborator> cc;
        cc = cachedCollaborators.iterator();
        while (cc.hasNext()) {
            Collaborator ccTmp = cc.next();
            if (StringUtils.equals(ccTmp.getName(), name)) {
                return (ccTmp);
            }
        }
        return (null);
    }

    /**
     * Get collaborator by sid
     *
     * @param sid
     *            The sid to find collaborator
     * @return Collaborator if found, otherwise null
     */
    private Collaborator getCollaboratorBySid(String sid) {
        Iterator<Collaborator> cc;
        cc = cachedCollaborators.iterator();
        while (cc.hasNext()) {
            Collaborator ccTmp = cc.next();
            if (StringUtils.equals(ccTmp.getSid(), sid)) {
                return (ccTmp);
            }
        }
        return (null);
    }

    /**
     * Get primary session(regular client session)
     *
     * @return Session
     */
    public Session getPrimarySession() {
        // Prefers the current session and falls back to the work session; null only if neither
        // exists.
        Session primarySession = desktop.getCurrentSession();
        if (primarySession == null) {
            primarySession = desktop.getWorkSession();
        }

        return (primarySession);
    }

    public int getShadowSessionCount() {
        return (shadowSessionCount.intValue());
    }

    /**
     * Get shadow session by name
     *
     * @param name
     *            The name to find shadow session
     * @return ShadowSession if found, otherwise null
     */
    public ShadowSession getShadowSessionByName(String name) {
        // Returns the first match in insertion order; a null argument matches a session whose
        // field is null. The same rule holds for the lookups below.
        Iterator<ShadowSession> iter = shadowSessions.iterator();
        while (iter.hasNext()) {
            ShadowSession ss = iter.next();
            if (StringUtils.equals(ss.getUserName(), name)) {
                return (ss);
            }
        }
        return (null);
    }

    /**
     * Get shadow session by vauth token
     *
     * @param vauth
     *            The vauth token to to find shadow session
     * @return ShadowSession if found, otherwise null
     */
    public ShadowSession getShadowSessionByVauth(String vauth) {
        Iterator<ShadowSession> iter = shadowSessions.iterator();
        while (iter.hasNext()) {
            ShadowSession ss = iter.next();
            if (StringUtils.equals(ss.getVAuthToken(), vauth)) {
                return (ss);
            }
        }
        return (null);
    }

    /**
     * Get shadow session by last vauth token
     *
     * @param vauth
     *            The vauth token to to find shadow session
     * @return ShadowSession if found, otherwise null
     */
    private ShadowSession getShadowSessionByOldVauth(String vauth) {
        Iterator<ShadowSession> iter = shadowSessions.iterator();
        while (iter.hasNext()) {
            ShadowSession ss = iter.next();
            if (StringUtils.equals(ss.getOldvAuthToken(), vauth)) {
                return (ss);
            }
        }
        return (null);
    }

    /**
     * Get shadow session by sid
     *
     * @param userSid
     *            The sid to to find shadow session
     * @return ShadowSession if found, otherwise null
     */
    public ShadowSession getShadowSessionByUserSid(String userSid) {
        Iterator<ShadowSession> iter = shadowSessions.iterator();
        while (iter.hasNext()) {
            ShadowSession ss = iter.next();
            if (StringUtils.equals(ss.getUserSid(), userSid)) {
                return (ss);
            }
        }
        return (null);
    }

    /**
     * Get shadow session vauth token
     *
     * @param name
     *            user name
     * @return vauth token if found, otherwise null
     */
    public String getShadowSessionVAuthByName(String name) {
        ShadowSession session = getShadowSessionByName(name);
        if (session == null) {
            return (null);
        }
        return (session.getvAuthToken());
    }

    /**
     * Get shadow session which have input control
     *
     * @return ShadowSession if found, otherwise null
     */
    public ShadowSession getControlShadowSession() {
        // Returns null while the primary holds control, because the controller token then equals
        // the primary token, which no shadow session carries.
        return (getShadowSessionByVauth(controllerVAuthToken));
    }

    /**
     * Get shadow sessions list
     *
     * @return shadow sessions list
     */
    public List<ShadowSession> getShadowSessionList() {
        // Returns the live list rather than a copy, so callers see and affect later changes.
        return (shadowSessions);
    }

    public String getTotalShadowSessionCount() {
        return (Long.toString(totalShadowSessionCount.get()));
    }

    public void clearTotalShadowSessionCount() {
        totalShadowSessionCount.set(0);
    }

    public long getDesktopId() {
        return (desktopId);
    }

    /**
     * Whether specify vauth is shadow session or not
     *
     * @param vauth
     *            The vauth token to judge shadow session
     * @return If it's shadow session, return true, otherwise return false
     */
    public boolean isShadowSession(String vauth) {
        ShadowSession session = getShadowSessionByVauth(vauth);
        return (session != null);
    }

    /**
     * Returns null when there is no primary session. The new session starts PENDING and takes its
     * id from the primary session.
     */
    private ShadowSession createShadowSession(Collaborator collab) {
        Session primarySession = getPrimarySession();
        if (primarySession == null) {
            log.error(Utils.logFormat(desktopId,
                    "Failed to create shadow session, primary session doesn't exist"));
            return (null);
        }

        return (new ShadowSession(primarySession, primarySession.getShadowSessionId(),
                collab.getSid(),
                collab.getName(), collab.getAccount(), collab.getEmail(),
                ShadowSession.State.PENDING, null, null));
    }

    private void prepareShadowSession(String allSids) {
        // allSids is a ';'-separated list, for example "S1;S2" gives two entries. A sid that
        // already has a shadow session is skipped, so repeated requests add nothing. A sid is only
        // prepared if handleLookupAccountResponse cached it earlier.
        String[] sids = allSids.split(";");
        // For each collaborator, use its cache if present. Otherwise, nothing
        // will happen for it.
        ShadowSession session = null;
        Collaborator collab = null;

        for (int i = 0; i < sids.length; i++) {
            session = getShadowSessionByUserSid(sids[i]);
            if (session != null) {
                if (log.isDebugEnabled()) {
                    log.debug(Utils.logFormat(desktopId,
                            "Shadow session " + session + "for sid " + Redact.renderID(sids[i])
                                    + " already exist, skip prepare"));
                }
                continue;
            }

            collab = getCollaboratorBySid(sids[i]);
            if (collab == null) {
                log.error(Utils.logFormat(desktopId,
                        "No matched collaborator with sid: " + Redact.renderID(sids[i])));
                continue;
            }

            session = createShadowSession(collab);
            log.info(Utils.logFormat(desktopId,
                    "Prepared shadow session " + session + " for collaborator " + collab));
            shadowSessions.add(session);
            shadowSessionCount.getAndIncrement();
            totalShadowSessionCount.getAndIncrement();
            // The connect count is the running total after the increment. For example, the third
            // shadow session prepared on any desktop gets 3.
            session.setConnectCnt(totalShadowSessionCount.get());

            // Append this collaborator to the allowed user sids
            updateShadowSessionAllowedUserSids(session, false /* updateAll */);
            // Notify agent that a user has been added
            notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_ADD_USER, null, this,
                    session);
        }
    }

    /**
     * Handle UI request to get client info
     *
     * Collaboration will send client info to UI
     */
    public void handleUIClientInfo() {

        Session primarySession = getPrimarySession();
        if (primarySession == null) {
            log.error(
                    Utils.logFormat(desktopId,
                            "Failed to handle cient info, primary session doesn't exist"));
            return;
        } else if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't send client info."));
            }
            return;
        }

        // Set the primary vAuth token(which will be used by client) and initial controller vAuth
        // token,
        // Since we are in primary session and no control change happened, they are expected to be
        // the same.
        primaryVAuthToken = desktop.getVAuthToken();
        controllerVAuthToken = primaryVAuthToken;

        // Extract the logged on user sid from the user DN
        String loggedonUserDN = primarySession.getUserDN();
        // The sid is the text between the first '=' and the first ','. For "CN=S-1-5-21-7,OU=x" it
        // is "S-1-5-21-7". The DN must contain both characters with '=' first, otherwise substring
        // throws StringIndexOutOfBoundsException.
        String loggedonUserSid = loggedonUserDN.substring(loggedonUserDN.indexOf("=") + 1,
                loggedonUserDN.indexOf(","));

        CollabIPCHandler.notifyCollabUIClientInfo(desktop.getClientInfo(),
                primarySession.getHostPodId(),
                loggedonUserSid, desktopId);
        // Marks that the UI was given client info; endCollaboration does nothing until this is
        // set.
        collabUIStarted = true;
    }

    /**
     * Handle UI lookup account request
     *
     * @param event
     *            lookup account event. Collaboration will send account back to UI when receive
     *            lookup account information
     */
    public void handleUILookupAccount(CollabIPCEvent event) {
        // Cannot lookup now.
        // Add a event to agent and ask agent to lookup account
        // After get account information, Cooperation will send it back to UI
        notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_LOOKUP_ACCOUNT_INFO, event,
                this, null);
    }

    /**
     * Handle UI add collaborator request
     *
     * Collaboration will create shadow sessions and update allowed sid list so that UI can send
     * connection request to connect shadow session
     *
     * @param event
     *            add collaborators event.
     */
    public void handleUIAddCollaborators(CollabIPCEvent event) {

        String ssId;
        Session primarySession = getPrimarySession();
        if (primarySession == null) {
            log.error(
                    Utils.logFormat(desktopId,
                            "Failed to add collaborators, primary session doesn't exist"));
            return;
        } else if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't add collaborators."));
            }
            return;
        }

        // Set shadow session id.
        // If the primary session has a hostPodId, prefix it to the shadow session id.
        if (primarySession.getHostPodId() != null) {
            ssId = primarySession.getHostPodId() + "/";
            ssId = ssId + event.getShadowSessionId();
        } else {
            ssId = event.getShadowSessionId();
        }
        // The shadow session id must be stored on the primary session before prepareShadowSession
        // runs, because createShadowSession copies it from the primary session into each new
        // ShadowSession.
        primarySession.setShadowSessionId(ssId);

        prepareShadowSession(event.getUserSid());

        // Set after prepareShadowSession so that it includes the sessions just added.
        primarySession.setShadowSessionConnectedCount(Long.toString(shadowSessionCount.get()));
    }

    /**
     * Handle UI allow input
     *
     * Collaboration will send allow input request to blast. Blast sever will transfer input control
     * to shadow session.
     *
     * @param userSid
     *            userSid that want to input
     * @param allowInput
     *            allow input or not
     */
    public void handleUIAllowInput(String userSid, boolean allowInput) {
        ShadowSession session = getShadowSessionByUserSid(userSid);
        if (session == null) {
            log.error(Utils.logFormat(desktopId, "No matched shadow session with sid: "
                    + Redact.renderID(userSid) + ", skip update input"));
            return;
        }
        // The collaborator is looked up by the session's sid, so input can only be changed for a
        // sid that is both prepared and cached.
        Collaborator collab = getCollaboratorBySid(session.getUserSid());

        log.info(Utils.logFormat(desktopId,
                " Allow input " + allowInput + " to " + Redact.renderID(userSid)));

        if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't allow input."));
            }
            return;
        } else if (collab == null) {
            log.error(Utils.logFormat(desktopId,
                    "No matched collaborator with sid: " + Redact.renderID(session.getUserSid())
                            + ", skip update input"));
            return;
        } else {
            collab.setAllowInput(allowInput);

            // Takes the same lock as the other state changes and as primarySessionRegainControl,
            // so the requests to blast and the token update are not interleaved with them.
            synchronized (this) {
                boolean connected = (session.getState() == ShadowSession.State.CONNECTED);
                // Exactly one side gets input. If the session is connected and allowInput is true,
                // the primary gets false and the shadow true. If allowInput is false, it is the
                // other way round. If the session is not connected, the primary keeps input and
                // the shadow gets false whatever was requested.
                boolean primaryAllowInput = (connected) ? !(collab.allowInput) : true;
                boolean shadowAllowInput = (connected) ? collab.allowInput : false;

                // NOTE: Only one of the primary and shadow sessions can have input authority,
                // so send the matching allow input request to each of them.
                BlastIPCHandler.sendAllowInputRequest(0, desktopId, session.getvAuthToken(),
                        shadowAllowInput);
                BlastIPCHandler.sendAllowInputRequest(0, desktopId, primaryVAuthToken,
                        primaryAllowInput);

                // Update the status so that UI can sync the status.
                session.setAllowInput(allowInput);
                // The controller token moves to the shadow only when it is connected and was
                // granted input. In every other case it goes back to the primary token.
                controllerVAuthToken = (connected) ? ((allowInput) ? session.getVAuthToken()
                        : primaryVAuthToken) : primaryVAuthToken;
            }
        }

        dumpCachedCollaborators();
    }

    /**
     * Handle UI remove user
     *
     * Collaboration will terminate the shadow session of the removed user if connected and
     * remove the shadow session and cached collaborator.
     *
     * @param event
     *            remove user event, passed on to the agent notification
     */
    public void handleUIRemoveUser(CollabIPCEvent event) {
        // Parse sid from event message. Find the matched cache and begin to disconnect.
        ShadowSession session = null;
        String userSid = event.getUserSid();

        if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't remove user."));
            }
            return;
        }

        session = getShadowSessionByUserSid(userSid);
        if (session == null) {
            log.error(
                    Utils.logFormat(desktopId,
                            "No matched shadow session with sid: " + Redact.renderID(userSid)
                                    + ", skip remove"));
            return;
        }

        synchronized (this) {
            // If this shadow session have input control, we transfer input control back to primary
            // session first
            if (session.getAllowInput()) {
                log.info(Utils.logFormat(desktopId,
                        "Transfer input control from " + Redact.renderID(session.getVAuthToken())
                                + " back to primary session " + Redact.renderID(primaryVAuthToken)));
                session.setAllowInput(false);
                BlastIPCHandler.sendAllowInputRequest(0, desktopId, session.getvAuthToken(),
                        false);
                BlastIPCHandler.sendAllowInputRequest(0, desktopId, primaryVAuthToken, true);
            }

            // Disconnect connected shadow session
            if (session.getState() == ShadowSession.State.CONNECTED) {
                BlastIPCHandler.sendTerminatetSessionRequest(0, desktopId,
                        session.getConnectionId(),
                        VDPConnectionResult.VDPCONNECT_SERVER_SHADOW_SESSION_ENDED);
            }

            Collaborator collab = getCollaboratorBySid(userSid);
            // If no collaborator is cached for the sid, collab is null and the list is left
            // unchanged.
            cachedCollaborators.remove(collab);
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Remove collaborator: " + collab));
                log.debug(Utils.logFormat(desktopId, "Remove shadow session: " + session));
            }
            shadowSessions.remove(session);
            // Rebuilding after the session has left the list removes its sid from the allowed
            // list. Appending is not possible here, and the order of these two lines matters.
            updateShadowSessionAllowedUserSids(session, true /* updateAll */);
            // The guard keeps the count from going below 0, and the connected count on the primary
            // session is only refreshed when a decrement happened.
            if (shadowSessionCount.get() > 0) {
                shadowSessionCount.getAndDecrement();

                // Update work session's shadow session count
                Session primarySession = getPrimarySession();
                if (primarySession != null) {
                    primarySession.setShadowSessionConnectedCount(
                            Long.toString(shadowSessionCount.get()));
                } else {
                    log.error(Utils.logFormat(desktopId,
                            "Failed to remove user, primary session doesn't exist"));
                }
            }

            notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_STATE_CHANGE, event,
                    this, session);
        }
    }

    /**
     * Handle LookupAccountResponse
     *
     * Collaboration will cache the account information for later use.
     * After cache the account information, Collaboration will send looked up event back to UI.
     *
     * @param lkr
     *            Account information responsed by broker.
     */
    public void handleLookupAccountResponse(LookupAccountInfoResponse lkr) {
        log.info(Utils.logFormat(desktopId, "send LookupAccountResponse to " + desktopId));

        if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't lookup account."));
            }
            return;
        } else if (lkr.sid == null) {
            log.info(Utils.logFormat(desktopId,
                    "Invalid account " + lkr.name + ", skip cache"));
        } else if (getCollaboratorBySid(lkr.sid) != null) {
            log.info(Utils.logFormat(desktopId,
                    "Collaborator with sid " + lkr.id + " already cached, skip cache"));
            // Cache account, so later shadow session connection will have the correct name and email
        } else {
            Collaborator collab = new Collaborator(lkr.name, lkr.email, lkr.account, lkr.sid,
                    false);
            cachedCollaborators.add(collab);
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Cache collaborator: " + collab));
            }
        }

        // Send result to UI
        CollabIPCHandler.notifyCollabUILookupAccountResponse(desktopId, lkr);
    }

    /**
     * Handle startShadowSession Request
     *
     * If there are matched shadow sessions, exchange vauth token and use it to start shadow session
     * Disconnect the connected shadow session if needed
     *
     * @param sssr
     *            StartShadowSession request
     * @param requestId
     */
    public boolean startShadowSession(StartShadowSessionRequest sssr, int requestId) {

        // Returns false when collaboration is disabled or no shadow session exists for the broker
        // user sid, and true once the start request is sent.
        log.info(Utils.logFormat(desktopId,
                "handle StartShadowSessionRequest Request:" + sssr + " on desktop " + desktopId));
        ShadowSession session = null;

        if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't start."));
            }
            return (false);
        }

        synchronized (this) {
            session = getShadowSessionByUserSid(sssr.brokerUserSid);
            if (session == null) {
                log.error(Utils.logFormat(desktopId,
                        "No matched shadow session found for userSid: "
                                + Redact.renderID(sssr.brokerUserSid)
                                + ", maybe removed or collaboration ended"));
                return (false);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(Utils.logFormat(desktopId,
                            "Found matched shadow session: " + session));
                }
            }

            // If a new start shadow session request arrives while the session is connected,
            // notify blast to terminate it first.
            if (session.getState() == ShadowSession.State.CONNECTED) {
                if (log.isDebugEnabled()) {
                    log.debug(Utils.logFormat(desktopId,
                            "Shadow session " + session
                                    + " is connected while a new StartShadowSession request arrives, terminate it."));
                }
                if (session.getAllowInput()) {
                    BlastIPCHandler.sendAllowInputRequest(0, desktopId, session.getvAuthToken(),
                            false);
                    BlastIPCHandler.sendAllowInputRequest(0, desktopId, primaryVAuthToken, true);
                    controllerVAuthToken = primaryVAuthToken;
                    session.setAllowInput(false);
                }

                BlastIPCHandler.sendTerminatetSessionRequest(0, desktopId, session.getConnectionId(),
                        VDPConnectionResult.VDPCONNECT_SERVER_SHADOW_SESSION_ENDED);

            }

            // Revoke the current vauth token and keep it as the old one
            if (session.getVAuthToken() != null) {
                // The revoked token is kept as the old token so that a late disconnect from the
                // previous connection can still be matched by getShadowSessionByOldVauth and
                // ignored, instead of marking the newly started connection as disconnected.
                BlastIPCHandler.sendRevokeVAuthRequest(0, desktopId, session.getVAuthToken());
                session.setOldvAuthToken(session.getVAuthToken());
            }
            // Every start gets a fresh random token of BLAST_VAUTH_TOKEN_LENGTH;
            // shadowSessionConnected later finds the session only by this new value.
            session.setvAuthToken(Utils.generateRandomString(DesktopHandler.BLAST_VAUTH_TOKEN_LENGTH));

            // Ask blast to start the shadow session with the new vauth token
            BlastIPCHandler.sendStartShadowSessionRequest(requestId, desktopId,
                    session.getvAuthToken(), null, null);
        } // synchronized

        if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId,
                    "Create vauth token: " + Redact.renderID(session.getvAuthToken())
                            + ", server token: "
                            + Redact.renderID(session.getServerToken()) + " for "
                            + sssr.userName));
        }

        return (true);
    }

    /**
     * Handle end collaboration
     *
     * Collaboration close all shadow sessions to end collaboration
     *
     */
    public void endCollaboration() {
        // Nothing to end unless handleUIClientInfo got past its checks, since that is the only
        // place collabUIStarted is set.
        if (!collabUIStarted) {
            return;
        }

        dumpCachedCollaborators();

        // Input is transferred back only when a shadow session holds it: both tokens must be set
        // and they must differ.
        if (!StringUtils.isEmpty(controllerVAuthToken)
                && !StringUtils.isEmpty(primaryVAuthToken)
                && !StringUtils.equals(controllerVAuthToken, primaryVAuthToken)) {
            log.info(Utils.logFormat(desktopId,
                    "Transfer input control from " + Redact.renderID(controllerVAuthToken)
                            + " back to primary session "
                            + Redact.renderID(primaryVAuthToken)));
            BlastIPCHandler.sendAllowInputRequest(0, desktopId, controllerVAuthToken, false);
            BlastIPCHandler.sendAllowInputRequest(0, desktopId, primaryVAuthToken, true);
            controllerVAuthToken = primaryVAuthToken;
        }

        synchronized (this) {
            ShadowSession session = null;
            // Every session is terminated by its connection id, whatever its state, before both
            // lists are cleared.
            for (int i = 0; i < shadowSessions.size(); i++) {
                session = shadowSessions.get(i);
                BlastIPCHandler.sendTerminatetSessionRequest(0, desktopId, session.getConnectionId(),
                        VDPConnectionResult.VDPCONNECT_SERVER_SHADOW_SESSION_ENDED);
            }

            shadowSessionCount.set(0);
            cachedCollaborators.clear();
            shadowSessions.clear();
        }

        // Clear shadow session info from work session
        Session primarySession = getPrimarySession();
        if (primarySession != null) {
            primarySession.clearShadowSessionInfo();
        }

        notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_END, null, this, null);
    }

    /**
     * Handle shadow session connected
     *
     * Collaboration update data structures of shadow session, notify UI to update collaborator list
     *
     * @param connectionId
     *            Shadow session connection id for terminate session.
     * @param vauth
     *            vauth token of shadow session
     */
    public void shadowSessionConnected(long connectionId, String vauth) {
        ShadowSession session = null;
        String userSid = null;

        log.info(Utils.logFormat(desktopId,
                " shadowSessionConnected connectId " + connectionId + " , vauth "
                        + Redact.renderID(vauth)));

        if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't connect."));
            }
            return;
        }

        synchronized (this) {
            session = getShadowSessionByVauth(vauth);
            // A connection whose token matches no shadow session, for example after the user was
            // removed or collaboration ended, is terminated at once.
            if (session == null) {
                log.info(Utils.logFormat(desktopId,
                        "No matched shadow session found of vauth: " + Redact.renderID(vauth)
                                + ", terminate it"));
                BlastIPCHandler.sendTerminatetSessionRequest(0, desktopId, connectionId,
                        VDPConnectionResult.VDPCONNECT_SERVER_SHADOW_SESSION_ENDED);
                return;
            }
            userSid = session.getUserSid();

            session.setConnectionId(connectionId);
            // The state is set before the UI and agent are notified, so they see the session as
            // connected.
            session.setState(ShadowSession.State.CONNECTED);

            updateShadowSessionConnectedUserSids(session, false /* updateAll */);
            // A newly connected shadow session always starts without input; granting it input
            // needs handleUIAllowInput.
            BlastIPCHandler.sendAllowInputRequest(0, desktopId, vauth, false);

            // Update UI
            CollabIPCHandler.notifyCollabUIUpdateCollaborators(desktopId, userSid, true, false);

            notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_STATE_CHANGE, null,
                    this, session);
        }

        if (log.isDebugEnabled()) {
            dumpShadowSessions();
        }
    }

    /**
     * Handle shadow session disconnected
     *
     * Collaboration update data structures of shadow session, notify UI to update collaborator list
     *
     * @param connectionId
     *            Shadow session connection id.
     * @param vauth
     *            vauth token of shadow session
     */
    public void shadowSessionDisconnected(long connectionId, String vauth) {
        ShadowSession session = null;
        String userSid = null;

        log.info(Utils.logFormat(desktopId,
                " shadowSessionDisconnected connectId " + connectionId + " , vauth "
                        + Redact.renderID(vauth)));

        if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't disconnect."));
            }
            return;
        }

        synchronized (this) {
            session = getShadowSessionByVauth(vauth);
            if (session == null) {
                // A disconnect reported for a token that was revoked by startShadowSession belongs
                // to the superseded connection, so the method returns without touching the
                // session's new connection, state or UI entry.
                if ((session = getShadowSessionByOldVauth(vauth)) == null) {
                    log.info(Utils.logFormat(desktopId,
                            "No matched shadow session found for vauth: " + Redact.renderID(vauth)
                                    + ", maybe removed or collaboration ended"));
                } else if (log.isDebugEnabled()) {
                    log.debug(Utils.logFormat(desktopId,
                            "Find matched shadow session by old vauth: " + Redact.renderID(vauth)
                                    + ", no need to update UI"));
                }
                return;
            }
            userSid = session.getUserSid();

            // -1 marks that the session has no live connection.
            session.setConnectionId(-1);
            session.setState(ShadowSession.State.DISCONNECTED);

            // The state is set to DISCONNECTED first, so rebuilding the connected list from the
            // sessions still CONNECTED drops this sid.
            updateShadowSessionConnectedUserSids(session, true /* updateAll */);

            if (session.getAllowInput()) {
                if (log.isDebugEnabled()) {
                    log.debug(Utils.logFormat(desktopId,
                            "Transfer input control from " + Redact.renderID(session.getVAuthToken())
                                    + " back to primary session "
                                    + Redact.renderID(primaryVAuthToken)));
                }
                // The shadow connection has already ended, so only the primary is told to take
                // input back.
                BlastIPCHandler.sendAllowInputRequest(0, desktopId, primaryVAuthToken, true);
                controllerVAuthToken = primaryVAuthToken;
                session.setAllowInput(false);
            }

            // Update UI
            CollabIPCHandler.notifyCollabUIUpdateCollaborators(desktopId, userSid, false, false);

            notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_STATE_CHANGE, null,
                    this, session);
        }

        if (log.isDebugEnabled()) {
            dumpShadowSessions();
        }
    }

    /**
     * Update allowed sids field in work session.
     *
     * @param ss
     *            shadow session to append when not updating all
     * @param updateAll
     *            If true, update all; If false, only update this shadowsession
     */
    public void updateShadowSessionAllowedUserSids(ShadowSession ss, boolean updateAll) {
        Session primarySession = getPrimarySession();
        if (primarySession == null) {
            log.error(Utils.logFormat(desktopId,
                    "Failed to update allowed user sids, primary session doesn't exist."));
            return;
        }

        String sids;
        if (updateAll) {
            // Re-generate new allowed user sids
            sids = "";
            synchronized (this) {
                for (int i = 0; i < shadowSessions.size(); i++) {
                    // Joins all sids with ';'. For S1, S2 and S3 the result is "S1;S2;S3"; with no
                    // sessions it is "".
                    if (i > 0) {
                        sids += ";";
                    }

                    sids += shadowSessions.get(i).getUserSid();
                }
            }
        } else {
            // Append to existing allowed sids
            sids = primarySession.getShadowSessionAllowedUserSids();
            sids += ";";
            sids += ss.getUserSid();
        }

        primarySession.setShadowSessionAllowedUserSids(sids);

    }

    /**
     * Update connected sids field in work session.
     *
     * @param ss
     *            shadow session to append when not updating all
     * @param updateAll
     *            If true, update all; If false, only update this shadowsession
     */
    public void updateShadowSessionConnectedUserSids(ShadowSession ss, boolean updateAll) {
        Session primarySession = getPrimarySession();
        if (primarySession == null) {
            log.error(Utils.logFormat(desktopId,
                    "Failed to update connected user sids, primary session doesn't exist."));
            return;
        }

        String sids;
        if (updateAll) {
            // Re-generate new connected user sids
            sids = "";
            synchronized (this) {
                for (int i = 0; i < shadowSessions.size(); i++) {
                    if (shadowSessions.get(
                            i).getState() == ShadowSession.State.CONNECTED) {
                        // Uses isEmpty rather than the index so that skipped entries add no
                        // separator. With S1 and S3 connected and S2 not, the result is "S1;S3".
                        if (!sids.isEmpty()) {
                            sids += ";";
                        }

                        sids += shadowSessions.get(i).getUserSid();
                    }
                }
            }
        } else {
            // Append to existing connected sids
            sids = primarySession.getShadowSessionConnectedUserSids();
            sids += ";";
            sids += ss.getUserSid();
        }

        primarySession.setShadowSessionConnectedUserSids(sids);
    }

    /**
     * Handle primary session regain control
     *
     * If there are matched shadow sessions, send allow input false to shadow session and allow
     * input true to primary session
     *
     * @param fromBlast
     *            If primarySessionRegainControl is triggered from blast, the allow input
     *            requests are not sent again.
     *
     */
    synchronized public void primarySessionRegainControl(boolean fromBlast) {
        ShadowSession session = null;

        if (!allowCollaboration) {
            if (log.isDebugEnabled()) {
                log.debug(Utils.logFormat(desktopId,
                        "Shadow session is disabled by Broker, so can't regain control."));
            }
            return;
        }

        session = getControlShadowSession();
        // No shadow session holds the controller token, so the token is synced back to the primary
        // to keep the two consistent.
        if (session == null) {
            log.info(Utils.logFormat(desktopId,
                    "No matched shadow session found that have input control, may be removed or collaboration ended"));
            // Sync controller token back to the primary session token
            controllerVAuthToken = primaryVAuthToken;
            return;
        }

        // When blast already moved input back to the primary, only local state is updated, so the
        // allow input requests are not sent twice.
        if (!fromBlast) {
            BlastIPCHandler.sendAllowInputRequest(0, desktopId, controllerVAuthToken, false);
            BlastIPCHandler.sendAllowInputRequest(0, desktopId, primaryVAuthToken, true);
        }

        // The UI update below reports the session as connected but no longer granted input.
        session.setAllowInput(false);
        controllerVAuthToken = primaryVAuthToken;
        log.info(Utils.logFormat(desktopId, "Notify UI to update regain input control status" +
                ", controller vauth is " + Redact.renderID(controllerVAuthToken)));
        CollabIPCHandler.notifyCollabUIUpdateCollaborators(desktopId, session.getUserSid(),
                true /* connectEvent */, false /* granted */);

        if (log.isDebugEnabled()) {
            dumpShadowSessions();
        }
    }

    private void dumpCachedCollaborators() {
        StringBuilder sb = new StringBuilder("");
        sb.append("Dump cached collaborators(total " + cachedCollaborators.size() + "):");
        for (int i = 0; i < cachedCollaborators.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(cachedCollaborators.get(i));
        }

        log.debug(Utils.logFormat(desktopId, sb.toString()));
    }

    private void dumpShadowSessions() {
        StringBuilder sb = new StringBuilder("");
        sb.append("Dump shadow sessions(total " + shadowSessions.size() + ", "
                + shadowSessionCount.intValue() + " created):");
        for (int i = 0; i < shadowSessions.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }

            sb.append(shadowSessions.get(i));
        }

        sb.append(", input controller vauth is " + Redact.renderID(controllerVAuthToken));
        log.debug(Utils.logFormat(desktopId, sb.toString()));
    }
}
