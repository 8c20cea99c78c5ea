// Stand-in for the maker's message server library: what makes the agent's periodic session report, run by the broker connection.
package com.vmware.vdi.agent.messageserver;

public interface AsyncSessionReportGenerator {
   /* Makes and sends one session report now. */
   void generateReport();

   /* Starts the periodic reports, one every intervalSec seconds. */
   void start(int intervalSec);

   /* Stops the periodic reports. */
   void stop();
}
