/*
 * Holds shared session lists, such as the channels and pending lines filled by
 * IdUtils.refreshSelection, and a vehicle id that starts at -1 and is passed to model parsing.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;

final class SyncState {
    ArrayList<String> dtcCodes;
    ArrayList<Channel> channels;
    ArrayList<String> pendingLines;
    int vehicleId;
    int[] indices;
    int dtcCount;
    int count;
    {
        dtcCodes = new ArrayList<String>();
        channels = new ArrayList<Channel>();
        pendingLines = new ArrayList<String>();
        count = 0;
        vehicleId = -1;
        indices = new int[0];
    }

    public SyncState() {
    }
}
