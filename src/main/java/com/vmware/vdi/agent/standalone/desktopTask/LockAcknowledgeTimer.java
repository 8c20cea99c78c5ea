/*
 * Repeats a lock notification for one desktop until its owner stops it or a retry limit is
 * reached. The constructor schedules the timer on the shared timer with a delay and period of
 * lockAckTimeout seconds. Each run asks the owner to resend and counts the attempt. Once the count
 * reaches lockAckRetries, the owner is asked to cancel, and if the owner returns false the timer
 * cancels itself.
 */
package com.vmware.vdi.agent.standalone.desktopTask;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LockAcknowledgeTimer extends TimerTask {
	private static Logger log = Logger.getLogger(LockAcknowledgeTimer.class);
	public interface LockAcknowledgeTimerOwner {
		public boolean CancelLockAcknowledgeTimer();
		public void ResendLockNotification();
	}

	private long desktopId;
	private String lockId;
	private long retries = 0;
	private long lockAckTimeout = 0;
	private long lockAckRetries = 0;
	private LockAcknowledgeTimerOwner owner;
	private Timer sharedTimer = null;

	public LockAcknowledgeTimer(LockAcknowledgeTimerOwner owner, Timer sharedTimer,
			long desktopId, long lockAckTimeout, long lockAckRetries) {
		super();
		// A random UUID gives each timer its own lock id, which callers read through getLockId and
		// which appears in every log line.
		lockId = UUID.randomUUID().toString();
		this.owner = owner;
		this.sharedTimer = sharedTimer;
		this.desktopId = desktopId;
		this.lockAckTimeout = lockAckTimeout;
		this.lockAckRetries = lockAckRetries;
		if (log.isDebugEnabled())
			log.debug(Utils.logFormat(desktopId, "Starting LockAckTimer with timeout:" + lockAckTimeout + ", retires: " + lockAckRetries));

		// With timeout 5 and retries 3, resends happen at 5, 10 and 15 seconds and the limit is
		// hit at 20. With retries 0, the first run stops without resending. A timeout of 0 makes
		// schedule throw IllegalArgumentException.
		sharedTimer.schedule(this, lockAckTimeout * 1000 , lockAckTimeout * 1000);
	}

	public String getLockId() {
		return lockId;
	}
	
	public void cancelTimer() {
		cancel();
		if (log.isDebugEnabled())
			log.debug(Utils.logFormat(desktopId, "Lock ack timer cancelled, lock id: " + lockId));
	}

	@Override
	public void run() {
		try {
			if (retries >= lockAckRetries) {
				log.warn(Utils.logFormat(desktopId, "Resend lock notification reach to max times: " + lockAckRetries + " lock id: " + lockId));
				if (!owner.CancelLockAcknowledgeTimer()) {
					cancelTimer();
				}
				return;
			}

			owner.ResendLockNotification();

			if (log.isDebugEnabled()) {
				if (retries > 0)
					log.debug(Utils.logFormat(desktopId, "LockAckTimer retry times: " + retries + ", lock id: " + lockId));
				else
					log.debug(Utils.logFormat(desktopId, "LockAckTimer first time, lock id: " + lockId));
			}
			// Counted only after the resend returns normally. An exception skips this step, so
			// that attempt does not use up the limit.
			++retries;
		} catch(Exception e) {
			log.error(Utils.logFormat(desktopId, "Failed to handle LockAckTimer, lock id: " + lockId + " error: " + Utils.printExceptionStack(e)));
		}
	}
}
