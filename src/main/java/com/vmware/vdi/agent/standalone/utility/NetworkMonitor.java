/*
 * On a background thread, checks every 10 seconds whether the agent's known local address (IPv4 or
 * IPv6, per config) is still among the machine's valid addresses. While it is, each round starts a
 * short thread that resolves each configured broker name and discards the result. When it is not,
 * the monitor picks an address in the configured subnet and, if it differs, stores it and reports
 * it to the handler with the other family's argument empty. start and stop are synchronized, and
 * the volatile running flag lets the loop see stop.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.agent.standalone.StandaloneAgentConfig;
import com.vmware.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NetworkMonitor implements Runnable {
   private static Logger log = Logger.getLogger(NetworkMonitor.class);
   private Thread monitorNetworkThread = null;
   /**
    * Volatile so the monitor thread sees stop's write without locking.
    */
   private volatile boolean running = false;
   private StandaloneAgentConfig config;
   private String localIpAddr;
   private String localSubnet;
   private String localIpV6Addr;
   private String localSubnet6;
   private boolean useIPv6 = false;
   private NetworkMonitorEventHandler eventHandler;

   public interface NetworkMonitorEventHandler {
      void networkChangedNotify(String ipAddr, String ipV6Addr);
   }

   /**
    * Throws if config is null or the monitor is already running. After stop, a new call starts a
    * fresh thread.
    */
   public synchronized void start(StandaloneAgentConfig config, String ipAddr, String ipV6Addr, NetworkMonitorEventHandler handler) {
      if (config == null) {
         throw new IllegalArgumentException("config is null");
      }
      if (running) {
         throw new RuntimeException("NetworkMonitor is already running");
      }

      log.info("Start the monitorNetworkThread");
      running = true;
      this.config = config;
      this.localIpAddr = ipAddr;
      this.localSubnet = config.getSubnet();
      this.localIpV6Addr = ipV6Addr;
      this.localSubnet6 = config.getSubnet6();
      this.useIPv6 = config.useIPv6();
      this.eventHandler = handler;
      monitorNetworkThread = new Thread(this, "NetworkMonitor");
      monitorNetworkThread.start();
   }

   public synchronized void stop() {
      running = false;
      if (monitorNetworkThread != null) {
         // Interrupting breaks the sleep below, which ends the loop at once instead of after up to
         // 10 seconds.
         monitorNetworkThread.interrupt();
      }
   }

   @Override
   public void run() {
      log.debug("Start running monitor network Thread");
      while (running) {
         try {
            List<String> validAddresses = Utils.getValidAddresses(useIPv6);
            // Captured per round so the lambda below sees a fixed value even if a later round
            // changes the stored address.
            String localAddr = (useIPv6) ? localIpV6Addr : localIpAddr;
            boolean isLocalAddressAvailable = validAddresses.stream()
                    .anyMatch(addr -> StringUtils.compareIgnoreCase(addr, localAddr) == 0);
            if (isLocalAddressAvailable) {
               Thread connectThread = new Thread("connectThread") {
                  @Override
                  public void run() {
                     if (config != null) {
                        String brokerList = config.getBrokersAsString();
                        // Brokers are space-separated; split returns null only for a null list,
                        // and empty tokens are dropped.
                        String[] brokers = StringUtils.split(brokerList, ' ');
                        if (brokers == null) {
                           log.debug("No any Broker address got yet.");
                           return;
                        }
                        for (String broker : brokers) {
                           try {
                              // Only the lookup matters; an unresolvable name is logged at debug
                              // level and the rest are still tried.
                              InetAddress.getAllByName(broker.trim());
                           } catch (UnknownHostException e) {
                              log.debug("Could not find " + broker);
                           }
                        }
                     } else {
                        log.error("Failed to get broker list, config is null");
                     }
                  }
               };
               connectThread.start();
            } else {
               String subnet = useIPv6 ? localSubnet6 : localSubnet;
               String ipAddr = Utils.getFilteredIPAddress(subnet, useIPv6);
               // Notifies only for a non-empty address that differs from the current one, ignoring
               // case.
               if (StringUtils.isNotEmpty(ipAddr) && (StringUtils.compareIgnoreCase(localAddr, ipAddr) != 0)) {
                  if (useIPv6) {
                     localIpV6Addr = ipAddr;
                     eventHandler.networkChangedNotify("", ipAddr);
                  } else {
                     localIpAddr = ipAddr;
                     eventHandler.networkChangedNotify(ipAddr, "");
                  }
               }
            }
            try {
               Thread.sleep(10000);
            } catch (InterruptedException e) {
               log.debug("Failed to sleep when wait to get local IP address");
               break;
            }
         } catch (SocketException es) {
            // The sleep sits inside this try, so after a socket error the loop retries without the
            // 10-second pause.
            log.error("Failed to get network interfaces");
         }
      }
   }
}
