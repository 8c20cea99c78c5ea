/*
 * Starts the MQTT transport once, after a fixed delay on the given Timer, and can be cancelled
 * before it fires; the constructor itself schedules the task. Exceptions are logged because an
 * uncaught one would end the Timer's thread.
 */
package com.vmware.vdi.agent.standalone.titan.mqtt;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

class MqttStartUpTimerTask extends TimerTask {



  private static Logger log = Logger.getLogger(MqttStartUpTimerTask.class);
  private static final long WAIT_INTERVAL = 30L;
  private MqttHandler mqttHandler;

  public MqttStartUpTimerTask(Timer timer, MqttHandler mqttHandler) {
    if (log.isDebugEnabled()) {
      log.debug("Starting Mqtt timer task.");
    }
    this.mqttHandler = mqttHandler;
    // WAIT_INTERVAL is in seconds; times 1000 gives the 30000 ms delay that Timer.schedule
    // expects.
    timer.schedule(this, WAIT_INTERVAL * 1000);
  }

  public void cancelTimerTask() {
    this.cancel();
    if (log.isDebugEnabled()) {
      log.debug("Mqtt startup timer task cancelled.");
    }
  }

  @Override
  public void run() {
    try {
      mqttHandler.startMqttTransport();
    }
    catch (Exception e) {
      log.error("Error during Mqtt startup timer, error: " + Utils.printExceptionStack(e));
    }
  }
}
