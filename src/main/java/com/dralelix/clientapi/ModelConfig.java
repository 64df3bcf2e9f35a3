package com.dralelix.clientapi;

import java.util.ArrayList;
import java.util.Arrays;

final class ModelConfig {
    /**
     * The signal keys of the CAN database, in the order that ClientRegistry.buildViews indexes.
     */
    static final ArrayList<String> allSignals = new ArrayList<String>(Arrays.asList(
            "RPM", "SPEED", "ODOMETER", "FRONT_LEFT_DOOR", "FRONT_RIGHT_DOOR", "HEADLIGHTS",
            "REVERSE_GEAR", "TRUNK", "HOOD", "KEY", "LOCK_DOOR_PULSE", "OPEN_DOOR_PULSE",
            "BRAKE_PEDAL", "CLUTCH", "TRUNK_OPEN_PULSE", "TRUNK_CLOSED_PULSE", "ANTI_DISTR",
            "BACK_RIGHT_DOOR", "BACK_LEFT_DOOR"));
}
