package com.android.server;

import android.net.TrafficStats;

/**
 * Stand-in for the platform class of this name, which android-all 15 no longer holds: tags the
 * calling thread's sockets for the traffic statistics.
 */
public final class NetworkManagementSocketTagger {

    public static void setThreadSocketStatsTag(int tag) {
        TrafficStats.setThreadStatsTag(tag);
    }
}
