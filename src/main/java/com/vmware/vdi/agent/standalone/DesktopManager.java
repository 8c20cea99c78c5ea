/*
 * Keeps the agent's desktops, one DesktopHandler each, in a concurrent queue and routes broker
 * requests and IPC events to them. Each handle method checks the agent state and finds the target
 * handler by session id, user DN, GUID, lock id or desktop id. It then wraps a request or event
 * task in DesktopTaskWrap and runs it on a fixed thread pool, which forwards it to the handler's
 * own submit methods. Handlers report back through the DesktopNotifyAgent callbacks, which become
 * responses, notifications and events sent through the StandaloneAgent. start must run before
 * tasks can execute; until then, and after stop, submissions are logged and dropped.
 */
package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.common.AgentResponseCodes.AgentErrorCode;
import com.vmware.vdi.agent.common.DesktopControlNotificationType;
import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.common.ShadowSession;
import com.vmware.vdi.agent.common.message.AgentEventFactory.AgentEventType;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.common.message.ConfigureSessionRequest;
import com.vmware.vdi.agent.common.message.DisableRequest;
import com.vmware.vdi.agent.common.message.DisconnectSessionRequest;
import com.vmware.vdi.agent.common.message.KillSessionRequest;
import com.vmware.vdi.agent.common.message.LockAcknowledgeRequest;
import com.vmware.vdi.agent.common.message.LogoutSessionRequest;
import com.vmware.vdi.agent.common.message.LookupAccountInfoResponse;
import com.vmware.vdi.agent.common.message.MessageBoxRequest;
import com.vmware.vdi.agent.common.message.StartProcessRequest;
import com.vmware.vdi.agent.common.message.StartSessionRequest;
import com.vmware.vdi.agent.common.message.StartShadowSessionRequest;
import com.vmware.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler.DesktopStatus;
import com.vmware.vdi.agent.standalone.DesktopHandler.SessionEventType;
import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCEvent;
import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCRequestEvent;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCEvent;
import com.vmware.vdi.agent.standalone.certLogon.CertLogonUtils;
import com.vmware.vdi.agent.standalone.collaboration.CollabHandler;
import com.vmware.vdi.agent.standalone.collaboration.CollabHandler.CollaborationEventType;
import com.vmware.vdi.agent.standalone.collaboration.CollabIPCEvent;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCEvent;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.vmware.vdi.agent.standalone.desktopTask.ConfigureSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.vmware.vdi.agent.standalone.desktopTask.DisableAgentTask;
import com.vmware.vdi.agent.standalone.desktopTask.DisconnectSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.KillSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.LockAcknowledgeTask;
import com.vmware.vdi.agent.standalone.desktopTask.LogoutSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.LookupAccountResponseTask;
import com.vmware.vdi.agent.standalone.desktopTask.MessageBoxTask;
import com.vmware.vdi.agent.standalone.desktopTask.StartProcessTask;
import com.vmware.vdi.agent.standalone.desktopTask.StartSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.StartShadowSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.StoreSessionCertificateTask;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class DesktopManager implements DesktopHandler.DesktopNotifyAgent {
	private static Logger log = Logger.getLogger(DesktopManager.class);
	/**
	 * Connect count reported to the agent when a collaboration ends, passed in place of a shadow
	 * session's real count.
	 */
	private static final int COLLAB_END_CONNECTED_CNT = 0;
	/**
	 * Outbound channel for every broker response, error, notification and event produced here;
	 * config is taken from it once in the constructor.
	 */
	protected StandaloneAgent agent;
	protected StandaloneAgentConfig config;
	/**
	 * Every live desktop handler. Handlers are added when a session or console desktop is created
	 * and removed on SESSION_END or in stop. A concurrent queue lets pool threads and request
	 * threads iterate while others add or remove.
	 */
	protected ConcurrentLinkedQueue<DesktopHandler> desktopHandlers = new ConcurrentLinkedQueue<DesktopHandler>();
	/**
	 * Null until start and again after stop; submitSessionTask checks for null under the same
	 * monitor that start and stop use.
	 */
	private ExecutorService threadsPool = null;
	/**
	 * Set by the desktop daemon connect and lost handlers; getConsoleDesktop refuses to create or
	 * return a console desktop while it is false.
	 */
	private boolean isDesktopDaemonReady = false;
	/**
	 * Counts console desktop re-creations after session ends. It is reset to 0 when a console-mode
	 * session connects or goes pending, and SESSION_END stops re-creating once it has reached 10.
	 */
	private AtomicInteger retryConsole = new AtomicInteger();
	/**
	 * One timer thread shared by every DesktopHandler this manager creates, instead of one per
	 * handler.
	 */
	private static final Timer sharedSessionTimer = new Timer("Shared Timer for all sessions");

	public DesktopManager(StandaloneAgent agent) {
		this.agent = agent;
		this.config = agent.config;
	}

	/**
	 * Creates the pool sized by the configured maximum session threads only when none exists, so a
	 * second start is a no-op and a start after stop builds a new pool.
	 */
	synchronized public void start() {
		log.info("Will now start Desktop Manager");
		if (threadsPool == null) {
			threadsPool = Executors.newFixedThreadPool(this.config.getMaxSessionThreads());
		}
	}

	/**
	 * Shuts the pool down and waits at most 10 seconds for running tasks; an interrupt only logs
	 * and shutdown continues. Clearing the field afterwards makes later submissions log a warning
	 * instead of throwing.
	 */
	synchronized public void stop() {
		log.info("Will now stop Desktop Manager");
		if (threadsPool != null) {
			threadsPool.shutdown();
			try {
				threadsPool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				log.warn("await termination of threads pool was interrupted. " + e.getMessage());
			}
			threadsPool = null;
		}

		// remove all desktop handlers
		Iterator<DesktopHandler> iter = desktopHandlers.iterator();
		while(iter.hasNext()){
			DesktopHandler handler = iter.next();
			handler.stop();
			iter.remove();
		}
	}

	/**
	 * Linear scan; returns the first handler with that desktop id, or null when none matches.
	 */
	public DesktopHandler findDesktopById(long desktopId) {
		for (DesktopHandler handler : desktopHandlers) {
			if (handler.getDesktopId() == desktopId) {
				return handler;
			}
		}
		return null;
	}

	// Get connected session list which is used in Recording
	public List<String> getConnectedSessionList() {
		// Desktop ids are added as decimal strings, only for handlers whose client is connected;
		// an empty list is returned when none are.
		List<String> sessions = new ArrayList<String>();
		for (DesktopHandler handler : desktopHandlers) {
			boolean blastConnected = handler.isClientConnected();
			if (blastConnected) {
				sessions.add(Long.toString(handler.getDesktopId()));
			}
		}
		return sessions;
	}

	/**
	 * Matches only on the current session, with a case-sensitive DN comparison; handlers without a
	 * current session are skipped and the first match wins.
	 */
	private DesktopHandler findDesktopByUser(String userDn) {
		DesktopHandler matchedHandler = null;
		for (DesktopHandler handler : desktopHandlers) {
			Session session = handler.getCurrentSession();
			if (session != null) {
				if(session.getUserDN().equals(userDn)) {
					matchedHandler = handler;
					break;
				}
			}
		}
		return matchedHandler;
	}

	/**
	 * Both the DN and the handler's lock id must match, so a handler whose lock id is null is
	 * never matched.
	 */
	private DesktopHandler findDesktopByUserDnAndLockId(String userDn, String lockId) {
		DesktopHandler matchedHandler = null;
		for (DesktopHandler handler : desktopHandlers) {
			Session session = handler.getCurrentSession();
			if (session != null) {
				if(session.getUserDN().equals(userDn) && handler.getLockId() != null && handler.getLockId().equals(lockId)) {
					matchedHandler = handler;
					break;
				}
			}
		}
		return matchedHandler;		
	}
	
	/**
	 * Unlike the DN lookup, the session id comparison ignores case; only current sessions are
	 * searched, not pending ones.
	 */
	public DesktopHandler findDesktopBySessionId(String sessionId) {
		DesktopHandler matchedHandler = null;
		for (DesktopHandler handler : desktopHandlers) {
			Session session = handler.getCurrentSession();
			if (session != null) {
				if(session.getSessionID().equalsIgnoreCase(sessionId)) {
					matchedHandler = handler;
					break;
				}
			}
		}
		return matchedHandler;
	}
	
	/**
	 * Searches current sessions by GUID, ignoring case; used to find the primary desktop for a
	 * shadow session.
	 */
	private DesktopHandler findDesktopByGuid(String sessionGuid) {
		DesktopHandler matchedHandler = null;
		for (DesktopHandler handler : desktopHandlers) {
			Session session = handler.getCurrentSession();
			if (session != null) {
				if(session.getGuid().equalsIgnoreCase(sessionGuid)) {
					matchedHandler = handler;
					break;
				}
			}
		}
		return matchedHandler;
	}

	/**
	 * A non-empty text message takes precedence; a null or empty message falls back to sending the
	 * error code.
	 */
	@Override
	public void notifyAgentErrorResponse(String jmsMsgId, String id, AgentErrorCode errorCode, String errorMessage) {
		if (errorMessage != null && !errorMessage.isEmpty()) {
			agent.sendErrorResponse(jmsMsgId, id, errorMessage);
		} else {
			agent.sendErrorResponse(jmsMsgId, id, errorCode);
		}
	}
	
	/**
	 * StringUtils.isEmpty covers both null and "", in which case the error code's string form is
	 * sent as the message.
	 */
	@Override
	public void notifyMqttAgentDisconnectErrorResponse(String id, String dspecId, AgentErrorCode errorCode, String errorMessage) {
		agent.sendMqttDisconnectErrorResponse(id, dspecId, StringUtils.isEmpty(errorMessage) ? errorCode.toString() : errorMessage);
	}

	@Override
	public void notifyAgentLockedErrorResponse(String jmsMsgId, String id, String errorMessage) {
		agent.sendSessionLockedErrorResponse(jmsMsgId, id, errorMessage);
	}

	/**
	 * Reports against the collaboration's primary session, with the connect count converted to a
	 * decimal string.
	 */
	public void notifyAgentCollaborationStateChange(CollabHandler collaboration,
													long shadowSessionConnectCnt,
													boolean sessionEnded) {
		agent.sendCollaborationStateChange(collaboration.getPrimarySession(),
				Long.toString(shadowSessionConnectCnt), sessionEnded);
	}

	/**
	 * Called by a handler when a request task finishes. It branches on the concrete request type
	 * and picks the MQTT or JMS response form from the request's isMqttRequest flag. Logout and
	 * configure requests always answer through JMS, and LookupAccountInfoResponse sends nothing.
	 * Unknown types are only logged, so the broker gets no reply for them.
	 */
	@Override
	public void notifyAgentResponse(BrokerAgentRequest request, DesktopHandler handler) {
		if (request instanceof StartSessionRequest) {
			StartSessionRequest ssr = (StartSessionRequest)request;
			Map<String, String> certResp = null;
			// Certificate SSO data is attached only when the handler reports SSO available, the
			// desktop is READY or LOGGED, and the request carries cert data; otherwise certResp
			// stays null and the response has no certificate fields.
			if (handler.isSsoAvailable() &&
					(handler.getDesktopStatus() == DesktopStatus.DESKTOP_READY ||
					handler.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED)) {
				Map<String, String> certData = ssr.getCertSsoData();
				if (certData != null ) {
					try {
						long desktopId = handler.getDesktopId();
						String csrContext = CertLogonUtils.getInstance().CreateLogonContext(desktopId, ssr.userDn, certData);
						// A null logon context leaves certResp null rather than sending an empty
						// map.
						if (csrContext != null) {
							certResp = new HashMap<String, String>();
							certResp.put("CERTIFICATEPKCS10REQUEST", csrContext);
							certResp.put("CERTIFICATESSOID", CertLogonUtils.getInstance().getUUID(desktopId));
						}
					} catch (Exception e) {
						// Any failure while building the context drops the certificate data but
						// still sends the start session response below.
						certResp = null;
						log.error(Utils.logFormat(handler.getDesktopId(), "Failed to create cert logon context, " + "error: " + Utils.printExceptionStack(e)));
					}
				}
			}
			if (ssr.isMqttRequest) {
				agent.sendMqttStartSessionResponse(ssr.id, handler.getVAuthToken(), handler.getWorkSession().getGuid(), certResp);
			} else {
				agent.sendStartSessionResponse(ssr.jmsMessageId, ssr.id, handler.getVAuthToken(), handler.getWorkSession().getGuid(), certResp);
			}
		} else if (request instanceof DisconnectSessionRequest) {
			DisconnectSessionRequest dsr = (DisconnectSessionRequest)request;
			if(dsr.isMqttRequest) {
				agent.sendMqttDisconnectSessionResponse(dsr.id, dsr.dspecId);
			} else {
				agent.sendDisconnectSessionResponse(dsr.jmsMessageId, dsr.id );
			}
		} else if (request instanceof LogoutSessionRequest) {
			LogoutSessionRequest lsr = (LogoutSessionRequest)request;
			agent.sendLogoutSessionResponse(lsr.jmsMessageId, lsr.id);
		} else if (request instanceof KillSessionRequest) {
			KillSessionRequest ksr = (KillSessionRequest)request;
			if(ksr.isMqttRequest) {
				agent.sendMqttKillSessionResponse(ksr.id, ksr.userDn, ksr.dSpecId);
			} else {
				agent.sendKillSessionResponse(ksr.jmsMessageId, ksr.id);
			}
		} else if (request instanceof MessageBoxRequest) {
			MessageBoxRequest mbr = (MessageBoxRequest)request;
			if (mbr.isMqttRequest) {
				agent.sendMqttMessageBoxResponse( mbr.id );
			} else {
				agent.sendMessageBoxResponse( mbr.jmsMessageId, mbr.id );
			}
		} else if (request instanceof StartProcessRequest) {
			StartProcessRequest spr = (StartProcessRequest)request;
			if (spr.isMqttRequest) {
				agent.sendSessionCommandsMqttResponse( spr.id, "STARTPROCESS" );
			} else {
				agent.sendStartProcessResponse( spr.jmsMessageId, spr.id );
			}		
		} else if (request instanceof ConfigureSessionRequest) {
			ConfigureSessionRequest csr = (ConfigureSessionRequest)request;
			agent.sendConfigureSessionResponse(csr.jmsMessageId, csr.id );
		} else if (request instanceof LookupAccountInfoResponse) {
			// no response required here
		} else if (request instanceof DisableRequest) {
			DisableRequest dr = (DisableRequest)request;
			// The disable response is held back until the agent is disabled and no desktop
			// handlers remain; calls made while handlers are still queued send nothing.
			if (agent.isAgentDisabled() && desktopHandlers.size() == 0) {
				agent.sendDisableResponse(dr.jmsMessageId, dr.id);
			}
		} else if (request instanceof StartShadowSessionRequest) {
			StartShadowSessionRequest sssr = (StartShadowSessionRequest)request;
			CollabHandler collabHandler = handler.getCollabHandler();
			// The shadow session is looked up on the handler's collaboration by the broker user
			// SID from the request; if it is not found, an error response is sent instead.
			ShadowSession shadowSession = collabHandler.getShadowSessionByUserSid(sssr.brokerUserSid);
			if (shadowSession != null) {
				agent.sendStartShadowSessionResponse(shadowSession, sssr.jmsMessageId, sssr.id,
								sssr.sessionGuid);
			} else {
				agent.sendErrorResponse(sssr.jmsMessageId, sssr.id, "Failed to get shadow session by user sid");
			}
		} else {
			log.error(Utils.logFormat(handler.getDesktopId(),
					"Unsupported message type received, request: " + request.toString()));
		}			
	}

	/**
	 * Maps handler lifecycle events to desktop control notifications plus agent events. Connected,
	 * disconnected, lock and profiler events use the current session; pending uses the work
	 * session; expiry and pending stop use the expired session. Exceptions are caught and logged
	 * so a failed send never reaches the calling handler.
	 */
	@Override
	public void notifySessionEvent(SessionEventType eventType, DesktopHandler desktopHandler) {
		try {
			switch (eventType) {
			case SESSION_CONNECTED:
				agent.sendDesktopControlNotification(DesktopControlNotificationType.CONNECTED,
						desktopHandler.getCurrentSession());
				agent.sendAgentEvent(AgentEventType.AGENT_CONNECTED, desktopHandler.getCurrentSession());
				// Reset count when user logged on successfully.
				if(config.isConsoleMode()) {
					retryConsole.set(0);
				}
				break;
			case SESSION_DISCONNECTED:
				agent.sendDesktopControlNotification(DesktopControlNotificationType.DISCONNECTED,
						desktopHandler.getCurrentSession());
				agent.sendAgentEvent(AgentEventType.AGENT_DISCONNECTED, desktopHandler.getCurrentSession());
				break;
			case SESSION_PENDING:
				agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_PENDING,
						desktopHandler.getWorkSession());
				agent.sendAgentEvent(AgentEventType.AGENT_PENDING, desktopHandler.getWorkSession());
				// Reset count when user start logon.
				if(config.isConsoleMode()) {
					retryConsole.set(0);
				}
				break;
			case SESSION_PENDING_EXPIRED:
				agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_EXPIRED,
						desktopHandler.getExpiredSession());
				agent.sendAgentEvent(AgentEventType.AGENT_PENDING_EXPIRED, desktopHandler.getExpiredSession());
				break;
			case SESSION_PENDING_STOP:
				agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_ENDED,
						desktopHandler.getExpiredSession());
				agent.sendAgentEvent(AgentEventType.AGENT_ENDED, desktopHandler.getExpiredSession());
				break;
			case SESSION_SCREEN_LOCKED:
				agent.sendLockNotification(desktopHandler.getCurrentSession(), desktopHandler.getLockId());
				break;
			case SESSION_LOGON_TIMING_PROFILER:
				agent.sendLogonTimingProfiler(desktopHandler.getCurrentSession(), desktopHandler.getTimingRoot());
				break;
			// Session end reports the end only when the session and its user SID exist. It then
			// drops the handler, may recreate the console desktop and runs log cleanup, whether or
			// not the report was sent.
			case SESSION_END: {	
				Session session = desktopHandler.getCurrentSession();
				if (session != null && session.getUserSID() != null) {
					if (log.isDebugEnabled()) {
						log.debug(Utils.logFormat(desktopHandler.getDesktopId(), "Sending session end event for desktop, " + 
							    "SID: " + Redact.renderID(session.getUserSID()) +
							    " Domain: " + session.getDomainName() +
							    " User: " + session.getUsername() +
							    " SessionType: " + session.getSessionType()));
					}
					// With SVI enabled and the ngvcDebug.enable system property set to true, the
					// SESSION_ENDED notification and AGENT_ENDED event are both skipped, but
					// cleanup below still runs.
					if (config.getUseSVI() &&
							Boolean.parseBoolean(System.getProperty("ngvcDebug.enable", "false"))) {
						log.info(Utils.logFormat(desktopHandler.getDesktopId(), "Agent is in NGVC debug mode, skip to send the AGENT_ENDED event."));
					} else {
						agent.sendDesktopControlNotification(DesktopControlNotificationType.SESSION_ENDED, session);
						agent.sendAgentEvent(AgentEventType.AGENT_ENDED, session);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug(Utils.logFormat(desktopHandler.getDesktopId(), "The session of desktop is null, "
								+ "don't send the AGENT_ENDED event."));
					}
				}
	
				// Removal is done under this manager's monitor, the same one getConsoleDesktop
				// holds, so the console-desktop scan below sees the queue without this handler.
				synchronized(this) {
					desktopHandlers.remove(desktopHandler);
				}
				if(config.isConsoleMode()) {
					// getAndIncrement compares the old value: from a reset of 0, ends 1 to 10 each
					// recreate the console desktop, and the 11th finds 10, creates nothing and
					// logs a retry count of 11.
					if(retryConsole.getAndIncrement() < 10 ) {
						getConsoleDesktop();
					} else {
						log.error("Failed to prepare console desktop, retry " + retryConsole.get() + " times");
					}
				}
				cleanLogFiles();
				break;
			}
			default:
				log.error(Utils.logFormat(desktopHandler.getDesktopId(), "Unknow session event type " + eventType));
				break;
			}
	
		} catch (Exception e) {
			log.error(Utils.logFormat(desktopHandler.getDesktopId(), "Failed to notify session event, error: " + 
					Utils.printExceptionStack(e)));
		}
	}

	/**
	 * Collaboration events from a CollabHandler; lookup requests go to the agent, while state
	 * change and added user both report the shadow session's current connect count as not ended.
	 */
	@Override
	public void notifyAgentCollabEvent(CollaborationEventType eventType, CollabIPCEvent event,
			CollabHandler collabHandler, ShadowSession shadowSession) {
		try {
			switch (eventType) {
				// The account lookup carries the collaboration's primary session and the IPC
				// event's message id.
				case COLLAB_LOOKUP_ACCOUNT_INFO: {
					agent.sendLookupAccountInfo(collabHandler.getPrimarySession(), event.getAccount(), event.getMsgId());
				}
				break;
				case COLLAB_STATE_CHANGE: {
					notifyAgentCollaborationStateChange(collabHandler, shadowSession.getConnectCnt(), false);
				}
				break;
				case COLLAB_ADD_USER: {
					notifyAgentCollaborationStateChange(collabHandler, shadowSession.getConnectCnt(), false);
				}
				break;
				case COLLAB_END: {
					// Clear the total count once no desktop has any shadow session left.
					int totalShadowSessionCount = 0;
					CollabHandler handler = null;
					for (DesktopHandler desktop : desktopHandlers) {
						handler = desktop.getCollabHandler();
						if (handler != null) {
							totalShadowSessionCount += handler.getShadowSessionCount();
						}
					}
					if (totalShadowSessionCount == 0) {
						collabHandler.clearTotalShadowSessionCount();
					}
					// The end is always reported with count 0 and ended set to true, even when
					// other desktops still have shadow sessions.
					notifyAgentCollaborationStateChange(collabHandler, COLLAB_END_CONNECTED_CNT, true);
				}
				break;
				default:
					log.error(Utils.logFormat(collabHandler.getDesktopId(), "Unknow session event type " + eventType));
				break;
			}
		} catch (Exception e) {
			log.error(Utils.logFormat(collabHandler.getDesktopId(), "Failed to notify session event for collaboration, error: " +
					Utils.printExceptionStack(e)));
		}
	}

	/**
	 * Ended desktops are skipped; any other handler can contribute two entries, its current
	 * session and its pending session.
	 */
	public List<Session> getSessions() {
		List<Session> sessions = new ArrayList<Session>();
		for (DesktopHandler handler : desktopHandlers) {
			if (handler.getDesktopStatus() == DesktopStatus.DESKTOP_END) {
				continue;
			}
			if (handler.getCurrentSession() != null) {
				sessions.add(handler.getCurrentSession());
			}
			if (handler.getPendingSession() != null) {
				sessions.add(handler.getPendingSession());
			}
		}

		return sessions;
	}

	/**
	 * Returns the queue size; the ternary never sees a negative size, so it is that count.
	 */
	public int getDesktopCount() {
		int count = desktopHandlers.size();
		return (count > 0) ? count : 0;
	}

	public long getLogonDesktopCount() {
		return desktopHandlers.stream()
				.filter((h) -> h.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED)
				.count();
	}

	/**
	 * Counts handlers in any state other than INIT and END, so READY and LOGGED desktops both
	 * count as active.
	 */
	public long getActiveDesktopCount() {
		return desktopHandlers.stream()
				.filter((h) -> h.getDesktopStatus() != DesktopStatus.DESKTOP_INIT
						&& h.getDesktopStatus() != DesktopStatus.DESKTOP_END)
				.count();
	}

	/**
	 * Counts only desktops already used for a session start that are still in INIT or READY. With
	 * a throttle of 3, two INIT and one READY give 3 >= 3, which is a storm, while LOGGED desktops
	 * never count.
	 */
	public boolean isStartStormStatus() {
		int initCount = 0;
		int loginingCount = 0;
		for (DesktopHandler handler : desktopHandlers) {
			if (handler.isUsedDesktop()) {
				if (handler.getDesktopStatus() == DesktopStatus.DESKTOP_INIT) {
					initCount++;
				} else if (handler.getDesktopStatus() == DesktopStatus.DESKTOP_READY) {
					loginingCount++;
				}
			}
		}	

		return ((initCount + loginingCount) >= config.getStartStormThrottle()) ? true: false;
	}

	/**
	 * Runnable handed to the thread pool. Each constructor sets exactly one of request or event,
	 * and run forwards the set one to the handler's own queue, logging rather than rethrowing any
	 * failure.
	 */
	static class DesktopTaskWrap implements Runnable {
		DesktopHandler sessionHandler;
		DesktopRequestTask request = null;
		DesktopEventTask event = null;

		DesktopTaskWrap(DesktopHandler sessionHandler, DesktopRequestTask request) {
			this.sessionHandler = sessionHandler;
			this.request = request;
		}

		DesktopTaskWrap(DesktopHandler sessionHandler, DesktopEventTask event) {
			this.sessionHandler = sessionHandler;
			this.event = event;
		}

		@Override
		public void run() {
			try {
				if (this.request != null) {
					sessionHandler.submitRequestTask(this.request);
				}
				if (this.event != null) {
					sessionHandler.submitEventTask(this.event);
				}
			} catch (Exception e) {
				log.error(Utils.logFormat(sessionHandler.getDesktopId(), "Error handle the session request, error: " +
						Utils.printExceptionStack(e)));
			}
		}
	}

	/**
	 * Convenience overload for request tasks; event tasks must be wrapped by the caller.
	 */
	public void submitSessionTask(DesktopHandler sessionHandler, DesktopRequestTask request) {
		submitSessionTask(new DesktopTaskWrap(sessionHandler, request));
	}

	/**
	 * Synchronized with start and stop, so the null check and execute cannot interleave with the
	 * pool being shut down and cleared. A task that is not executed is only logged; the caller
	 * gets no indication and no response is sent for it.
	 */
	synchronized public void submitSessionTask(DesktopTaskWrap task) {
		try {
			if (threadsPool != null) {
				threadsPool.execute(task);
			} else {
				log.warn("Failed to submit task to threads pool, the desktop manager stopped.");
			}
		} catch (RejectedExecutionException e) {
			// A rejection from a pool that is already shutting down is expected and logged at info
			// level; other rejections are errors.
			if (threadsPool.isShutdown()) {
				log.info("Failed to submit task because the threads pool has shutdown.");
			} else {
				log.error("Failed to submit task to threads pool: " + Utils.printExceptionStack(e));
			}
		} catch (Exception e) {
			log.error("Failed to submit task to threads pool: " + Utils.printExceptionStack(e));
		}
	}
	
	/**
	 * Picks or creates the desktop for a start session request. A handler already serving the same
	 * user DN is reused if its session type matches. Otherwise, singleton mode reuses an existing
	 * desktop, and multi-session mode enforces the session limit and start-storm throttle before
	 * creating a new handler. Every rejection sends an error response and returns without
	 * submitting a task.
	 */
	protected void handleStartSession(StartSessionRequest ssr) {
		if( agent.isAgentDisabled() ) {
			log.warn("Faild to start session, agent " + config.getName() + " is disabled.");
			agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentErrorCode.AGENT_ERR_DISABLED);
			return;
		}
		DesktopHandler sessionHandler = findDesktopByUser(ssr.userDn);
		if (sessionHandler == null) {
			if (config.isSingletonMode()) {
				if(!config.isConsoleMode()){
					// Singleton non-console mode reuses the first desktop already marked used; if
					// none is, a new handler is created below.
					for (DesktopHandler handler : desktopHandlers) {
						if (handler.isUsedDesktop()) {
							sessionHandler = handler;
							break;
						}
					}
				} else {
					// Console mode takes the single console desktop, which may be created here,
					// and fails when the desktop daemon is not ready.
					sessionHandler = getConsoleDesktop();
					if (sessionHandler == null) {
						String errmsg = "Failed to start " + ssr.sessionType +
								" session for user " + ssr.userName + ", the console session isn't ready.";
						log.error(errmsg);
						agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, errmsg);
						return;
					}
				}
			} else {
				// The limit compares against all queued handlers, including ones not yet used or
				// still ending.
				if (desktopHandlers.size() >= config.getMaxSessions()) {
					log.error("Failed to start session for user " + ssr.userName + ", the desktop reachs max sessions.");
					agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentErrorCode.AGENT_ERR_MAXSESSIONS);
					return;
				}
				boolean isStartStorm = isStartStormStatus();
				if (isStartStorm) {
					log.error("Failed to start session for user " + ssr.userName + ", the desktop is in start storm status.");
					// A request TTL of -1 gets the generic max sessions error; any other TTL gets
					// the start-sessions error code for the throttle.
					if (ssr.requestTtl == -1) {
						agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentErrorCode.AGENT_ERR_MAXSESSIONS);
					} else {
						agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, AgentErrorCode.AGENT_ERR_MAX_STARTSESSIONS);
					}
					return;
				}
			}
		
			if (sessionHandler == null) {
				// The new handler is started before it is added, so lookups never find a handler
				// that has not been started.
				sessionHandler = new DesktopHandler(this, config, sharedSessionTimer);
				sessionHandler.start();
				desktopHandlers.add(sessionHandler);
			}
		} else {
			Session session = sessionHandler.getCurrentSession();
			// A null current session passes this check, so the request goes on to the existing
			// handler.
			if (session != null && session.getSessionType() != ssr.sessionType) {
				String errmsg = "Failed to start " + ssr.sessionType +
						" session for user " + ssr.userName + ", the " +
						session.getSessionType() + " session already exist.";
				log.error(errmsg);
				agent.sendErrorResponse(ssr.jmsMessageId, ssr.id, errmsg);
				return;
			}
		}

		// record this desktop used for start session
		if (!sessionHandler.isUsedDesktop()) {
			sessionHandler.setUsedDesktop();
		}

		StartSessionTask task = new StartSessionTask(sessionHandler, ssr);
		// check and submit request
		submitSessionTask(new DesktopTaskWrap(sessionHandler, task));
	}

	/**
	 * Rejected while the agent is disabled; otherwise routed by current session id and answered
	 * with an error when no handler matches.
	 */
	protected void handleConfigureSession(ConfigureSessionRequest csr){
		if( agent.isAgentDisabled() ) {
			log.warn("Failed to configure session, agent " + config.getName() + " is disabled.");
			agent.sendErrorResponse(csr.jmsMessageId, csr.id, AgentErrorCode.AGENT_ERR_DISABLED);
			return;
		}
		DesktopHandler desktopHandler = findDesktopBySessionId(csr.sessionId);
		if (desktopHandler == null) {
			log.error("Failed to start process, the session " + csr.sessionId + " doesn't exist.");
			agent.sendErrorResponse(csr.jmsMessageId, csr.id, "Failed to configure session because session doesn't exist." );
			return;
		} 

		ConfigureSessionTask task = new ConfigureSessionTask(desktopHandler, csr);
		submitSessionTask(new DesktopTaskWrap(desktopHandler, task));
	}

	/**
	 * The disabled and missing-session errors each go back by MQTT or JMS according to the
	 * request's flag; the MQTT form sends the text rather than the error code.
	 */
	protected void handleStartProcess(StartProcessRequest spr) {
		if( agent.isAgentDisabled() ) {
			String message = "Failed to start process, agent " + config.getName() + " is disabled.";
			log.warn(message);
			if( spr.isMqttRequest ) {
				agent.sendMqttErrorResponse(spr.id, message);
			} else {
				agent.sendErrorResponse(spr.jmsMessageId, spr.id, AgentErrorCode.AGENT_ERR_DISABLED);
			}
			
			return;
		}
		DesktopHandler desktopHandler = findDesktopBySessionId(spr.sessionID);
		if (desktopHandler == null) {
			String message = "Failed to start process, the session " + spr.sessionID + " doesn't exist.";
			log.error(message);
			
			if( spr.isMqttRequest ) {
				agent.sendMqttErrorResponse(spr.id, message);
			} else {
				agent.sendErrorResponse(spr.jmsMessageId, spr.id, message);
			}
			
			return;
		} 

		StartProcessTask task = new StartProcessTask(desktopHandler, spr);
		submitSessionTask(new DesktopTaskWrap(desktopHandler, task));
	}

	/**
	 * No disabled check is made, so disconnects are still routed while the agent is disabled; a
	 * missing session is answered in MQTT or JMS form.
	 */
	protected void handleDisconnectSession(DisconnectSessionRequest dsr) {
		DesktopHandler sessionHandler = findDesktopBySessionId(dsr.sessionId);
		if (sessionHandler == null) {
			log.error("Failed to disconnect session, the session doesn't exist for user " + dsr.userDn);
			String errMsg = "The remote session cannot be disconnected because session doesn't exist.";
			if( dsr.isMqttRequest ) {
				agent.sendMqttDisconnectErrorResponse(dsr.id, dsr.dspecId, errMsg);
			} else {
			agent.sendErrorResponse(dsr.jmsMessageId, dsr.id, errMsg);
			}
			return;
		} 

		DisconnectSessionTask task = new DisconnectSessionTask(sessionHandler, dsr);
		submitSessionTask(sessionHandler, task);
	}
	

	/**
	 * Routed by current session id; a missing session gets a JMS error response whatever transport
	 * the request came on.
	 */
	protected void handleKillSession(KillSessionRequest ksr) throws Exception {
		DesktopHandler sessionHandler = findDesktopBySessionId(ksr.sessionId);
		if (sessionHandler == null) {
			log.error("Failed to kill session, the session doesn't exist for user " + ksr.userDn);
			agent.sendErrorResponse(ksr.jmsMessageId, ksr.id, "The remote session cannot be killed because session doesn't exist.");
			return;
		}

		KillSessionTask task = new KillSessionTask(sessionHandler, ksr);
		submitSessionTask(new DesktopTaskWrap(sessionHandler, task));
	}

	/**
	 * The desktop must match both the user DN and the lock id it sent out; when none does, the
	 * miss is only logged and no response is sent.
	 */
	protected void handleLockAcknowledge(LockAcknowledgeRequest lar) throws Exception {
		DesktopHandler sessionHandler = findDesktopByUserDnAndLockId(lar.userDn, lar.lockId);
		if (sessionHandler == null) {
			log.error("Failed to handle LockAcknowledge, the session doesn't exist for user " + lar.userDn);
			return;
		}

		LockAcknowledgeTask task = new LockAcknowledgeTask(sessionHandler, lar);
		submitSessionTask(new DesktopTaskWrap(sessionHandler, task));
	}

	/**
	 * Routed by current session id like kill; an unknown session gets an error response and no
	 * task.
	 */
	protected void handleLogoutSession(LogoutSessionRequest lsr) throws Exception {
		DesktopHandler sessionHandler = findDesktopBySessionId(lsr.sessionId);
		if (sessionHandler == null) {
			log.error("Failed to logout session, the session doesn't exist for user " + lsr.userDn);
			agent.sendErrorResponse(lsr.jmsMessageId, lsr.id, "The remote session cannot be logout because session doesn't exist.");
			return;
		}

		LogoutSessionTask task = new LogoutSessionTask(sessionHandler, lsr);
		submitSessionTask(new DesktopTaskWrap(sessionHandler, task));
	}

	public void handleMessageBox(MessageBoxRequest mbr) throws Exception {
		log.info("Received Message Box Request:" + mbr);
		// Broadcast skips ended desktops and desktops with neither a current nor a pending
		// session; no error is sent when none qualify.
		if (mbr.broadcastAllSesions) {
			for (DesktopHandler sessionHandler : desktopHandlers) {
				if (sessionHandler.getDesktopStatus() == DesktopStatus.DESKTOP_END ||
						(sessionHandler.getCurrentSession() == null && sessionHandler.getPendingSession() == null)) {
					continue;
				}
				MessageBoxTask task = new MessageBoxTask(sessionHandler, mbr);
				submitSessionTask(sessionHandler, task); 
			}
		} else {
			// The targeted form searches current sessions only and reports a missing session on
			// the request's transport.
			DesktopHandler sessionHandler = findDesktopBySessionId(mbr.sessionId);
			if (sessionHandler == null) {
				log.error("Failed to handle message box request, the session Id " + mbr.sessionId + " doesn't exist");
				String errMsg = "Failed to handle message box request because session doesn't exist.";
				if(mbr.isMqttRequest) {
					agent.sendMqttErrorResponse(mbr.id, errMsg);
				} else {
					agent.sendErrorResponse(mbr.jmsMessageId, mbr.id, errMsg);
				}
				return;
			}
			MessageBoxTask task = new MessageBoxTask(sessionHandler, mbr);
			submitSessionTask(sessionHandler, task); 
		}
	}
	
	public void handleStoreSessionCertificateRequest(StoreSessionCertificateRequest scr) throws Exception {
		// At trace level the full request is logged; otherwise everything after "certificate:" on
		// that line of its text is replaced with asterisks.
		if (log.isTraceEnabled()) {
			log.trace("Received Store Session Certificate Request:" + scr.toString());
		} else {
			String scrLog = scr.toString().replaceAll("(certificate:)(.*)", "$1******");
			log.debug("Received Store Session Certificate Request:" + scrLog);
		}
		try {
			// A store failure is only logged; the task routing and the response below still run.
			CertLogonUtils.getInstance().StoreCertificate(scr.cssoCert, scr.cssoId);
		} catch (Exception e) {
			log.error("Store certificate error: " + Utils.printExceptionStack(e));
		}
		// The certificate goes to the first desktop whose logon UUID equals the request's id; a
		// response is sent even when no desktop matches.
		for (DesktopHandler handler : desktopHandlers) {
			String certId = CertLogonUtils.getInstance().getUUID(handler.getDesktopId());
			if (StringUtils.equals(certId, scr.cssoId)) {
				StoreSessionCertificateTask task = new StoreSessionCertificateTask(handler, scr);
				submitSessionTask(handler, task);
				break;
			}
		}
		if (scr.isMqttRequest) {
			agent.sendMqttStoreSessionCertificateResponse(scr.cssoId);
		} else {
			agent.sendStoreSessionCertificateResponse(scr.jmsMessageId);
		}	
	}

	/**
	 * Routes the broker's account lookup result to the desktop owning the session; an unknown
	 * session gets a JMS error response.
	 */
	protected void handleLookupAccountResponse(LookupAccountInfoResponse lkr) {
		DesktopHandler sessionHandler = findDesktopBySessionId(lkr.sessionId);
		if (sessionHandler == null) {
			log.error("LookupAccountResponse error due to not find session " + lkr.sessionId);
			agent.sendErrorResponse(lkr.jmsMessageId, lkr.id, "Failed to handle LookupAccountInfoResponse because session doesn't exist.");
			return;
		}

		LookupAccountResponseTask task = new LookupAccountResponseTask(sessionHandler, lkr);
		submitSessionTask(new DesktopTaskWrap(sessionHandler, task));	
	}

	/**
	 * The primary desktop is found by session GUID rather than session id, and the start shadow
	 * session response is later built from its collaboration in notifyAgentResponse.
	 */
	public void handleStartShadowSessionRequest(StartShadowSessionRequest sssr) {
		DesktopHandler sessionHandler = findDesktopByGuid(sssr.sessionGuid);
		if (sessionHandler == null) {
			log.error("Failed to start shadow session, the session with guid " + Redact.renderID(sssr.sessionGuid) +
					 " doesn't exist");
			agent.sendErrorResponse(sssr.jmsMessageId, sssr.id, "Failed to start shadow session because session doesn't exist.");
			return;
		}

		StartShadowSessionTask task = new StartShadowSessionTask(sessionHandler, sssr);
		submitSessionTask(sessionHandler, task);
	}

	/**
	 * One disable task per current handler; with no handlers nothing is submitted and no disable
	 * response is sent from here.
	 */
	public void handleDisableRequest(DisableRequest dr)throws Exception{
		for (DesktopHandler handler : desktopHandlers) {
			DisableAgentTask task = new DisableAgentTask(handler, dr);
			submitSessionTask(handler, task);
		}
	}
	
	/**
	 * Each desktop gets a synthesized SessionDestroyed event with id 0 and no payload, processed
	 * like a real one from the Blast server.
	 */
	public void handleBlastServerLost() {
		for (DesktopHandler handler : desktopHandlers) {
			DesktopEventTask event = new BlastIPCEvent("SessionDestroyed", handler.getDesktopId(), 0, null);
			submitSessionTask(new DesktopTaskWrap(handler, event));	
		}
	}

	/**
	 * Synchronized so concurrent callers cannot each create a console desktop. Returns null unless
	 * the agent is in singleton and console mode and the desktop daemon is ready. It reuses any
	 * singleton-mode handler not yet ended; otherwise it creates, starts and queues a new one.
	 */
	public synchronized DesktopHandler getConsoleDesktop() {
		if(!config.isSingletonMode()){
			log.error("Failed to get console desktop, agent isn't in singleton mode");
			return null;
		}
		if(!config.isConsoleMode()){
			log.error("Failed to get console desktop, agent isn't in console mode");
			return null;
		}
		if(!isDesktopDaemonReady){
			log.error("Failed to get console desktop, desktop deamon isn't ready");
			return null;
		}
		for(DesktopHandler handler: desktopHandlers){
			if(handler.isSingletonMode() && handler.getDesktopStatus() != DesktopStatus.DESKTOP_END){
				return handler;
			}
		}
		DesktopHandler handler = new DesktopHandler(this, config, sharedSessionTimer);
		handler.start();
		desktopHandlers.add(handler);
		return handler;
	}

	/**
	 * The ready flag is set before getConsoleDesktop runs, since that method returns null while
	 * the daemon is not ready.
	 */
	public void handleDesktopDaemonConnected(){
		isDesktopDaemonReady = true;
		if(config.isConsoleMode()){
			getConsoleDesktop();
		}
	}

	public void handleDesktopDaemonLost(){
		// Clearing the flag first stops new console desktops from being created, then every
		// desktop is sent a synthesized DesktopDestroyed event.
		isDesktopDaemonReady = false;
		for (DesktopHandler handler : desktopHandlers) {
			DesktopDaemonIPCEvent event = new DesktopDaemonIPCEvent("DesktopDestroyed", handler.getDesktopId(), null, null);
			submitSessionTask(new DesktopTaskWrap(handler, event));	
		}
	}

	/**
	 * Events are routed by desktop id; when no handler has that id, the event is dropped with an
	 * error log.
	 */
	public void handleIPCEvent(DesktopEventTask event) {
		long desktopId = event.getDesktopId();
		DesktopHandler handler = this.findDesktopById(desktopId);
		if (handler != null) {
			if (log.isDebugEnabled()) {
				log.debug(Utils.logFormat(desktopId, "Handle IPC event"));
			}
			submitSessionTask(new DesktopTaskWrap(handler, event));
		} else {
			log.error(Utils.logFormat(desktopId, "Failed to handle the ipc event, the desktop doesn't exist"));
			if (event instanceof DesktopDaemonIPCEvent) {
				DesktopDaemonIPCEvent e = (DesktopDaemonIPCEvent)event;
				// For a desktop daemon event about an unknown desktop, a destroy request for that
				// id is sent, except when the event is itself DesktopDestroyed.
				if (!StringUtils.equals(e.getEventType(), "DesktopDestroyed")) {
					log.info(Utils.logFormat(desktopId, "Destroy the stale desktop."));
					DesktopDaemonIPCHandler.sendDestroyDesktopRequest(0, desktopId);
				}
			}
		}	
	}

	/*
	 * Handle session recorder ipc event.
	 */
	public void handleSessionRecorderIPCEvent(DesktopEventTask event) {
		// Session list, product version and recorder initialized events are answered directly and
		// return; any other recorder event goes to the desktop named by its id.
		if (event instanceof SessionRecorderIPCRequestEvent) {
			SessionRecorderIPCRequestEvent ev = (SessionRecorderIPCRequestEvent) event;
			if (StringUtils.equalsIgnoreCase(ev.getEventType(), "GetSessionList")) {
				List<String> sessions = getConnectedSessionList();
				// The list holds ids only for desktops whose client is connected.
				agent.sendGetSessionListResponse(0L, sessions);
				return;
			} else if (StringUtils.equalsIgnoreCase(ev.getEventType(), "GetProductVersion")) {
				agent.sendGetProductVersionResponse();
				return;
			}
		} else if (event instanceof SessionRecorderIPCEvent) {
			SessionRecorderIPCEvent ev = (SessionRecorderIPCEvent) event;
			if (StringUtils.equalsIgnoreCase(ev.getEventType(), "SessionRecorderInitialized")) {
				log.info("Session recorder is " + (ev.getInitStatus() ? "initialized." : "not initialized."));
				agent.setSessionRecorderInitStatusToIPCHandler(ev.getInitStatus());
				return;
			}
		}

		DesktopHandler handler = this.findDesktopById(event.getDesktopId());
		if (handler != null) {
			submitSessionTask(new DesktopTaskWrap(handler, event));
		} else {
			log.error(Utils.logFormat(event.getDesktopId(), "Failed to handle the ipc event, the desktop doesn't exist"));
			// When the desktop is missing, only GetSessionInfo and SessionRecorderMessageBox
			// requests get an error response; other events are only logged.
			if (event instanceof SessionRecorderIPCRequestEvent) {
				SessionRecorderIPCRequestEvent ev = (SessionRecorderIPCRequestEvent) event;
				if (StringUtils.equalsIgnoreCase(ev.getEventType(), "GetSessionInfo")
						|| StringUtils.equalsIgnoreCase(ev.getEventType(), "SessionRecorderMessageBox")) {
					agent.sendSessionRecorderErrorResponse(0L, ev.getEventType(), 1L);
				}
			}
		}	
	}

	/**
	 * Runs after every session end; when no cleanup script is configured it returns without
	 * running anything.
	 */
	private void cleanLogFiles() {
		try {
			List<String> params = new ArrayList<String>();
			String cleanLogScript = config.getScriptCleanLog();
			if (cleanLogScript == null || cleanLogScript.isEmpty()) {
				return;
			}
			// The script is called with "-c" and the configured log count as arguments; any
			// failure is logged and never reaches the session end handling.
			params.add(config.getScriptCleanLog());
			params.add("-c");
			params.add(String.valueOf(config.getLogCnt()));
			LinuxUtilities.runScript(params, "cleanLogFiles");
		} catch (Exception e) {
			log.error("Failed to clean log files, error: " + Utils.printExceptionStack(e));
		}
	}
}
