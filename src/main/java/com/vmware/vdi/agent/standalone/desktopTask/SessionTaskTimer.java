/*
 * One-shot timeout scheduled on a shared java.util.Timer as soon as it is constructed. When it
 * fires, it calls the owner's onRequestTimeout, unless cancelTimer ran first.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class SessionTaskTimer extends TimerTask {
	private static Logger log = Logger.getLogger(SessionTaskTimer.class);

	public interface SessionTaskTimerOwner {
		int getRequestId();
		void onRequestTimeout();
	};

	private final SessionTaskTimerOwner owner;

	public SessionTaskTimer(SessionTaskTimerOwner owner, Timer sharedTimer, long timeSeconds)
	{
		this.owner = owner;
		// Seconds are converted to milliseconds, so 15 becomes 15000. A negative value makes
		// Timer.schedule throw IllegalArgumentException.
		sharedTimer.schedule(this, timeSeconds * 1000);
	}

	public void cancelTimer() {
		cancel();

		if (log.isDebugEnabled()) {
			log.debug("IPC request timer " + owner.getRequestId() + " cancelled");
		}
	}

	@Override
	public void run()
	{
		owner.onRequestTimeout();
	}
}
