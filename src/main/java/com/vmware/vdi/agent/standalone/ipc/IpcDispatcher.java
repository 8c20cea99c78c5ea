/*
 * Base for the dispatcher threads: holds a bounded queue of IPC messages that producers fill and a
 * subclass's run loop drains.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class IpcDispatcher {
   private static Logger log = Logger.getLogger(IpcDispatcher.class);
   protected int queueLen;

   protected volatile boolean active = false;
   protected LinkedBlockingQueue<IpcMsg> queue;

   public IpcDispatcher(int queueLen) {
      this.queueLen = queueLen;
      // LinkedBlockingQueue rejects a capacity below 1 with IllegalArgumentException; when the
      // queue is full, put blocks and offer fails.
      this.queue = new LinkedBlockingQueue<IpcMsg>(queueLen);
   }

   public LinkedBlockingQueue<IpcMsg> getQueue() {
      return queue;
   }
}
