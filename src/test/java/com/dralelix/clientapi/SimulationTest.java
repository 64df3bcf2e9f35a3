/*
 * Drives the library's singleton vehicle through one simulation session: connect, two decoded
 * trace steps, refused dongle requests, disconnection, then a second connect. It checks that data
 * stops once simulation is switched off.
 */
package com.dralelix.clientapi;

import static com.dralelix.clientapi.RecordingListener.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

public class SimulationTest {
    private final RecordingListener listener = new RecordingListener();

    /**
     * Resets the shared singleton after each test, so later tests start with simulation off and a
     * null listener.
     */
    @After
    public void leaveTheLibraryAsFound() {
        UserVehicle.INSTANCE.setSimulationMode(false);
        UserVehicle.INSTANCE.init(null);
    }

    @Test
    public void simulationReplaysTheTraceFromConnectToDisconnection() throws Exception {
        UserVehicle.INSTANCE.init(listener);
        assertTrue(UserVehicle.INSTANCE.setSimulationMode(true));
        assertTrue(UserVehicle.INSTANCE.connect(-1));
        assertEquals(Integer.valueOf(1), next(listener.connections));

        // The first time step of simulation.trc, decoded with the CAN database of vehicle 1.
        HashMap<String, Data> first = next(listener.data);
        // The first time step must decode to 13 signals.
        assertEquals(13, first.size());
        assertEquals(2000.0, first.get("SignalNameRpm").getValue(), 1e-9);
        assertEquals("rpm", first.get("SignalNameRpm").getUm());
        assertEquals(1.0, first.get("SignalNameFrontLeftDoorStatus").getValue(), 0);
        HashMap<String, Data> second = next(listener.data);
        assertEquals(2500.0, second.get("SignalNameRpm").getValue(), 1e-9);
        assertEquals(0.0, second.get("SignalNameFrontLeftDoorStatus").getValue(), 0);
        // The last available signals should have the same keys as the first step.
        assertEquals(first.keySet(), UserVehicle.INSTANCE.getLastAvailable().keySet());

        // No dongle is present to ask.
        assertFalse(UserVehicle.INSTANCE.setDesiredSignals(new ArrayList<Integer>(Arrays.asList(1))));
        assertFalse(UserVehicle.INSTANCE.askDtcCodes());
        assertFalse(UserVehicle.INSTANCE.askDtcNumber());

        assertTrue(UserVehicle.INSTANCE.setSimulationMode(false));
        next(listener.disconnections);
        // Data queued before the disconnection is dropped, so any item seen after the 600 ms wait
        // was delivered after simulation stopped.
        listener.data.clear();
        Thread.sleep(600);
        assertTrue("data after the disconnection", listener.data.isEmpty());

        // Switching simulation back on and connecting must work again after a stop.
        assertTrue(UserVehicle.INSTANCE.setSimulationMode(true));
        assertTrue(UserVehicle.INSTANCE.connect(-1));
        assertEquals(Integer.valueOf(1), next(listener.connections));
    }
}
