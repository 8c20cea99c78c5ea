/*
 * Carries one broker request for a desktop handler, along with a unique id, a pending flag and an
 * optional timeout. Callers start a SessionTaskTimer on a shared java.util.Timer. If stopTimer is
 * not called first, that timer calls onRequestTimeout, which drops the timer and hands the task
 * back to the handler's onRequestTaskTimeout. Subclasses set their own timeout in the constructor,
 * before any timer starts.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;
import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class DesktopRequestTask implements SessionTaskTimer.SessionTaskTimerOwner {
	private static Logger log = Logger.getLogger(DesktopRequestTask.class);	
	/**
	 * Static and shared by all tasks, so each task gets a distinct, increasing id, and the first
	 * one created gets 1.
	 */
	private static AtomicInteger nextID = new AtomicInteger();
	private static int DEFAULT_TIMEOUT_SECS = 15;
	public static int START_SESSION_TASK_TIMEOUT_SECS = 50;
	public static int LOGOUT_SESSION_TASK_TIMEOUT_SECS = 30;
	public static int KILL_SESSION_TASK_TIMEOUT_SECS = 30;
    public static int DISABLE_AGENT_TASK_TIMEOUT_SECS = 30;

	private DesktopHandler handler = null;
	private final BrokerAgentRequest jmsRequest;
	private SessionTaskTimer timer = null;
	/**
	 * Read only when startTimer creates the timer, so changing it later does not move a running
	 * deadline.
	 */
	private int timeoutSec = DEFAULT_TIMEOUT_SECS;
	private boolean pending = false;
	private boolean concurrent = false;
	private int requestId;

	public DesktopRequestTask(DesktopHandler handler, BrokerAgentRequest request) {	
		requestId = nextID.incrementAndGet();
		this.handler = handler;
		jmsRequest = request;
	}
	
	public DesktopRequestTask(DesktopHandler handler, BrokerAgentRequest request,
			boolean concurrent) {	
		requestId = nextID.incrementAndGet();
		this.handler = handler;
		jmsRequest = request;
		this.concurrent = concurrent;
	}

	public BrokerAgentRequest getJmsRequest() {
		return jmsRequest;
	}

	public DesktopHandler getDesktopHandler() {
		return handler;
	}

	public boolean isConcurrent() {
		return concurrent;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean value) {
		pending = value;
	}

	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}

	public void startTimer(Timer sharedTimer) {
		// A second start while a timer is live is logged and ignored, so the original deadline
		// stays.
		if (timer != null) {
			log.error("The timer have existed");
			return;
		}

		timer = new SessionTaskTimer(this, sharedTimer, timeoutSec);
	}
	
	public void startTimer(Timer sharedTimer, int timeSeconds) {
		// The new timeout is stored even when the call below is ignored because a timer is already
		// running.
		timeoutSec = timeSeconds;
		startTimer(sharedTimer);
	}

	public void stopTimer() {
		if (timer != null) {
			timer.cancelTimer();
			timer = null;
		}
	}

	@Override
	public int getRequestId() {
		return requestId;
	}
	
	@Override
	public void onRequestTimeout() {
		log.error("Session request " + getRequestId() + " is canceled");

		// Cleared before the handler is told, so a later stopTimer does nothing and startTimer can
		// arm a fresh timer.
		timer = null;
		handler.onRequestTaskTimeout(this);
	}
}
