/*
 * End-to-end tests of the live path. Each test starts a DongleStandIn on a free local port,
 * serving the trace, a vehicle id and the codes P0301 and C0123, then drives UserVehicle and waits
 * on the RecordingListener queues through next. The tests check the connection, signal streaming,
 * both trouble-code requests and the errors: 402 when the link cannot be opened, is lost or cannot
 * be written, 406 when no vehicle is named, and 412 to 414 for refused acknowledgements.
 */
package com.dralelix.clientapi;

import static com.dralelix.clientapi.RecordingListener.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import dongle.DongleStandIn;

/**
 * The live jobs through UserVehicle, against the dongle stand-in on a free local port.
 */
public class LiveLinkTest extends LinkTestBase {
    private static final String TRACE = "src/main/resources/com/dralelix/clientapi/simulation.trc";

    private final List<DongleStandIn> dongles = new ArrayList<DongleStandIn>();

    @After
    public void endTheSession() throws Exception {
        // Only a session that is still open is disconnected here and its disconnection awaited.
        if (ClientRegistry.INSTANCE.scheduler.connected) {
            UserVehicle.INSTANCE.disconnect();
            next(listener.disconnections);
        }
        for (DongleStandIn dongle : dongles) {
            dongle.close();
        }
    }

    private int startDongle(int vehicle) throws IOException {
        // Port 0 lets the dongle take a free port, which getPort reads back; vehicle -1 makes a
        // dongle that names no vehicle.
        DongleStandIn dongle = new DongleStandIn(0, KEY, SECRET, TRACE, vehicle, Arrays.asList("P0301", "C0123"));
        dongles.add(dongle.start());
        return dongle.getPort();
    }

    private void connect() throws Exception {
        assertTrue(UserVehicle.INSTANCE.connect(startDongle(1)));
        assertEquals(Integer.valueOf(1), next(listener.connections));
    }

    @Test
    public void connectNamesTheVehicleAndOpensRequests() throws Exception {
        // Before a connection both requests are refused with false.
        assertFalse(UserVehicle.INSTANCE.askDtcNumber());
        assertFalse(UserVehicle.INSTANCE.setDesiredSignals(new ArrayList<Integer>(Arrays.asList(1))));
        connect();
        assertTrue(listener.errors.isEmpty());
    }

    @Test
    public void desiredSignalsStreamTheTraceValues() throws Exception {
        connect();
        assertTrue(UserVehicle.INSTANCE.setDesiredSignals(new ArrayList<Integer>(Arrays.asList(
                DraleLixUtils.SignalNameRpm, DraleLixUtils.SignalNameSpeed, DraleLixUtils.SignalNameFrontLeftDoorStatus))));
        HashSet<String> names = new HashSet<String>(Arrays.asList(
                "SignalNameRpm", "SignalNameSpeed", "SignalNameFrontLeftDoorStatus"));
        HashMap<String, Data> data;
        // Earlier updates may carry other keys; the loop skips them until one holds exactly the
        // three signals asked for.
        do {
            data = next(listener.data);
        } while (!data.keySet().equals(names));
        // rpm, speed and front left door of one time step of the trace, decoded with the database.
        List<List<Double>> steps = Arrays.asList(Arrays.asList(2000.0, 49.6, 1.0), Arrays.asList(2500.0, 52.0, 0.0),
                Arrays.asList(2880.0, 54.0, 0.0), Arrays.asList(2250.0, 51.2, 0.0));
        // Which trace step is current depends on timing, so the rounded values (rpm to a whole
        // number, speed to one decimal) only need to match one of the four steps.
        List<Double> values = Arrays.asList(Math.rint(data.get("SignalNameRpm").getValue()),
                Math.rint(data.get("SignalNameSpeed").getValue() * 10) / 10,
                data.get("SignalNameFrontLeftDoorStatus").getValue());
        assertTrue(values.toString(), steps.contains(values));
        assertEquals("km/h", data.get("SignalNameSpeed").getUm());
        assertEquals(names, UserVehicle.INSTANCE.getLastUpdated().keySet());
        assertTrue(UserVehicle.INSTANCE.getLastAvailable().keySet().containsAll(names));
    }

    @Test
    public void askDtcNumberGivesTheCount() throws Exception {
        connect();
        assertTrue(UserVehicle.INSTANCE.askDtcNumber());
        // The count is two, the number of codes the dongle was given.
        assertEquals(Integer.valueOf(2), next(listener.dtcNumbers));
    }

    @Test
    public void askDtcCodesGivesTheCodes() throws Exception {
        connect();
        assertTrue(UserVehicle.INSTANCE.askDtcCodes());
        assertEquals(Arrays.asList("P0301", "C0123"), next(listener.dtcCodes));
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        connect();
        UserVehicle.INSTANCE.disconnect();
        next(listener.disconnections);
        assertFalse(UserVehicle.INSTANCE.askDtcNumber());
        assertTrue(listener.errors.isEmpty());
    }

    @Test
    public void noDongleAtThePortReports402AndAllowsAnotherConnect() throws Exception {
        // Binding port 0 and closing it leaves a port with nothing listening; connect still
        // returns true and the failure arrives later as 402.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertTrue(UserVehicle.INSTANCE.connect(closed.getLocalPort()));
        assertEquals(Integer.valueOf(402), next(listener.errors));
        connect();
    }

    @Test
    public void aDongleLostMidSessionReports402OnceAndAllowsAnotherConnect() throws Exception {
        connect();
        dongles.get(0).close();
        assertEquals(Integer.valueOf(402), next(listener.errors));
        // The pause gives a second error time to show up; the link must report only once, drop its
        // reader thread and refuse requests until a new connect.
        Thread.sleep(300);
        assertTrue(listener.errors.isEmpty());
        assertNull(LiveProtocol.INSTANCE.thread);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse("a reader still runs", thread instanceof ReaderThread && thread.isAlive());
        }
        assertFalse(UserVehicle.INSTANCE.askDtcNumber());
        connect();
    }

    @Test
    public void aFailedWriteReports402OnceAndStopsTheReader() throws Exception {
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("link lost");
            }
        };
        ClientController.INSTANCE.protocol = LiveProtocol.INSTANCE;
        LiveProtocol.INSTANCE.setHandler(new PacketDispatcher());
        // The reader is built but not started; onClear writes through the broken stream, which
        // must give exactly one 402 and clear the thread.
        LiveProtocol.INSTANCE.thread = new ReaderThread(LiveProtocol.INSTANCE, new ByteArrayInputStream(new byte[0]), broken);
        LiveProtocol.INSTANCE.onClear();
        assertEquals(Arrays.asList(402), new ArrayList<Integer>(listener.errors));
        assertNull(LiveProtocol.INSTANCE.thread);
    }

    @Test
    public void aDongleThatKnowsNoVehicleReports406() throws Exception {
        // The dongle names no vehicle, so the connect ends with 406 and a disconnection, and no
        // connection callback is made.
        assertTrue(UserVehicle.INSTANCE.connect(startDongle(-1)));
        assertEquals(Integer.valueOf(406), next(listener.errors));
        next(listener.disconnections);
        assertTrue(listener.connections.isEmpty());
    }

    @Test
    public void refusedAcknowledgementsReportTheirCodes() {
        ClientController.INSTANCE.protocol = LiveProtocol.INSTANCE;
        LiveProtocol.INSTANCE.setHandler(new PacketDispatcher());
        // onBytesReceived takes the bytes directly, so the checksum byte 0, wrong for these
        // frames, is not checked; only the code byte changes.
        for (byte code = 0x11; code <= 0x14; code++) {
            LiveProtocol.INSTANCE.onBytesReceived(new byte[] { 0x11, 0x03, 0x04, 0x00, code, 0 });
        }
        assertEquals(Arrays.asList(414, 413, 412, 414), new ArrayList<Integer>(listener.errors));
    }
}
