package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.mfwj.PropertyBag;
import com.vmware.vdi.mfwj.PropertyItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/*******************************************************************
 * Contains constants and helpers for timing profiling.
 *******************************************************************/

public class TimingProfiler {
    public static final String TIMING_AGENT_PREPARE = "agentPrepare";  //Agent preparation
    public static final String TIMING_AP_USER_SCRIPT = "userScript";   //Run administrator own script
    public static final String TIMING_AP_PROTOCOL_STARTUP = "protocolStartup"; //Protocol startup

    public static final String TIMING_CLIENT_CONNECT_WAIT = "clientConnectWait";  // Wait till client Connect
    public static final String TIMING_CLIENT_LOGON = "clientLogon";    // Wait till client Logon
    private static final String START_POSIX_TIME_MS = "startPosixTimeMs";
    private static final String END_POSIX_TIME_MS = "endPosixTimeMs";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String DURATION = "duration";
    private static final String UNACCOUNTED = "unaccounted";

    public static void setStartTime(PropertyBag timing) {
        setStartTime(timing, System.currentTimeMillis());
    }

    public static void setStartTime(PropertyBag timing, long time) {
        timing.setLong(START_POSIX_TIME_MS, time);
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. It uses the
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        timing.set(START_TIME, dateFormat.format(new Date(time)));
    }

    public static void setEndTime(PropertyBag timing) {
        setEndTime(timing, System.currentTimeMillis());
    }

    public static void setEndTime(PropertyBag timing, long time) {
        timing.setLong(END_POSIX_TIME_MS, time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        timing.set(END_TIME, dateFormat.format(new Date(time)));
    }

    /**
     * Creates the child with -1 placeholders on the first request. Later calls return the same
     * bag.
     */
    public static PropertyBag getBreakdown(PropertyBag parent, String name) {
        if (parent.getBag(name) == null) {
            PropertyBag child = new PropertyBag();
            // duration and unaccounted, if not populated due to missing input data,
            // would be set to -1 to indicate invalid value.
            child.setLong(DURATION, -1l);
            child.setLong(UNACCOUNTED, -1l);
            parent.addBag(name, child);
        }
        return parent.getBag(name);
    }

    /*
     * Calculate the duration for the PropertyBag and all of its nested PropertyBag,
     * as well as the unaccounted time for each level of the PropertyBag
     */
    public static boolean processTimings(PropertyBag timing) {
        boolean success = true;
        long breakdownTotal = 0;
        long duration = -1;
        int items = timing.size();
        for (int i = 0; i < items; i ++) {
            PropertyItem item = timing.getPropertyItem(i);
            if (item.isBag()) {
                success &= processTimings(item.getBag());
                // add breakdown component to total if duration is valid
                duration = Integer.parseInt(item.getBag().get(DURATION, "-1"));
                // Zero and -1 (invalid) durations add nothing to the total.
                if (duration > 0) {
                    breakdownTotal += duration;
                }
            }
        }

        duration = Integer.parseInt(timing.get(DURATION, "-1"));
        // A duration that is already set and not negative is kept. Otherwise it is derived, for
        // example end 4500 - start 1000 = 3500 ms.
        if (duration < 0) {
            long start = Long.parseLong(timing.get(START_POSIX_TIME_MS, "-1"));
            long end = Long.parseLong(timing.get(END_POSIX_TIME_MS, "-1"));
            if (start > 0 && end > 0) {
                duration = (end - start);
            }
            else {
                // invalid time
                duration = -1;
                success = false;
            }
        }
        // Time not covered by the breakdowns; -1 if it cannot be determined
        long unaccounted = duration - breakdownTotal;
        if (unaccounted < 0) {
            unaccounted = -1;
        }
        timing.setLong(DURATION, duration);
        timing.setLong(UNACCOUNTED, unaccounted);
        return success;
    }
}
