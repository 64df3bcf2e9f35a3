/*
 * Unit tests of the link layer: ProtocolUtils frames and checksums, DesCipher encryption with the
 * credentials set by LinkTestBase, and PacketDispatcher turning a DATA message into signal values
 * and trouble codes. setUp makes LiveProtocol the current protocol with a fresh PacketDispatcher,
 * so every decoded value and every error reaches the RecordingListener. dataFrame builds a dongle
 * frame by hand, which lets a test feed exact message bytes.
 */
package com.dralelix.clientapi;

import static com.dralelix.clientapi.RecordingListener.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Framing, the link's encryption and the dispatch of DATA messages.
 */
public class ProtocolRulesTest extends LinkTestBase {
    @Before
    public void setUp() {
        ClientController.INSTANCE.protocol = LiveProtocol.INSTANCE;
        LiveProtocol.INSTANCE.setHandler(new PacketDispatcher());
    }

    /** A DATA frame of the dongle around the encrypted message. */
    private static byte[] dataFrame(int... message) {
        byte[] plain = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            plain[i] = (byte) message[i];
        }
        byte[] encrypted = DesCipher.encrypt(plain);
        // The frame is 0x11, a length byte of the encrypted size plus 3, the type 0x11, two zero
        // bytes, the encrypted message and the checksum. A 29-byte message pads to 32 bytes,
        // giving a 38-byte frame with length byte 35.
        byte[] frame = new byte[encrypted.length + 6];
        frame[0] = 0x11;
        frame[1] = (byte) (encrypted.length + 3);
        frame[2] = 0x11;
        System.arraycopy(encrypted, 0, frame, 5, encrypted.length);
        frame[frame.length - 1] = ProtocolUtils.computeChecksum(frame);
        return frame;
    }

    @Test
    public void shortFrameChecksumAndSize() {
        byte[] frame = { 0x11, 0x03, 0x04, 0x11, 0x12, 0 };
        frame[5] = ProtocolUtils.computeChecksum(frame);
        // The checksum negates the sum of the bytes between the start byte and the checksum: 0x03
        // + 0x04 + 0x11 + 0x12 is 0x2A, giving -0x2A.
        assertEquals((byte) -(0x03 + 0x04 + 0x11 + 0x12), frame[5]);
        assertTrue(ProtocolUtils.isChecksumValid(frame));
        // The size is the length byte plus 2, so a length byte of 3 gives 5 of the frame's six
        // bytes.
        assertEquals(5, ProtocolUtils.getFrameSize(frame));
        frame[4] = 0x13;
        assertFalse(ProtocolUtils.isChecksumValid(frame));
    }

    @Test
    public void readerDropsAFrameWithABadChecksumAndPassesTheNextOne() {
        // Refused ACKs: DONE with a wrong checksum (413 if it passed), then SESSION intact (412).
        byte[] bad = { 0x11, 0x03, 0x04, 0x00, 0x12, 0x55 };
        byte[] good = { 0x11, 0x03, 0x04, 0x00, 0x13, 0 };
        good[5] = ProtocolUtils.computeChecksum(good);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(bad, 0, bad.length);
        stream.write(good, 0, good.length);
        // run is called on the test thread, so it returns at the end of the stream with every
        // error already recorded.
        new ReaderThread(LiveProtocol.INSTANCE, new ByteArrayInputStream(stream.toByteArray()),
                new ByteArrayOutputStream()).run();
        // The end of the stream is a lost link.
        assertEquals(Arrays.asList(412, 402), new ArrayList<Integer>(listener.errors));
    }

    @Test
    public void encryptionPadsToTheBlockAndNeedsTheCredentials() {
        byte[] encrypted = DesCipher.encrypt(new byte[] { 1, 2, 3 });
        // Three bytes pad to one 8-byte block, and decrypt keeps the zero padding.
        assertEquals(8, encrypted.length);
        assertArrayEquals(new byte[] { 1, 2, 3, 0, 0, 0, 0, 0 }, DesCipher.decrypt(encrypted));
        ProtocolUtils.secretKey = placeholderKey;
        ProtocolUtils.secret = placeholderSecret;
        // With the credentials put back to what they were before LinkTestBase set them, encrypt
        // gives null.
        assertNull(DesCipher.encrypt(new byte[] { 1, 2, 3 }));
    }

    @Test
    public void valuesUpdateTheSignalsOfTheirChannelsAndReachTheCaller() throws Exception {
        ClientRegistry.INSTANCE.scheduler.indices = 2;
        ClientRegistry.INSTANCE.scheduler.statusCodes = new int[] { 0, 2 };
        Signal rpm = new Signal();
        rpm.msgId = 0x100;
        rpm.dlc = 8;
        rpm.numBytes = 2;
        rpm.mask = 0xFFFF;
        rpm.factor = 2500;
        rpm.motorola = true;
        rpm.gauge = true;
        rpm.multiply = true;
        Signal door = new Signal();
        door.msgId = 0x300;
        door.dlc = 8;
        door.numBytes = 1;
        door.mask = 0x01;
        // Each signal gets its own channel with a NONE value set, added to the shared channel list
        // that the dispatcher updates.
        for (Signal signal : Arrays.asList(rpm, door)) {
            Channel channel = new Channel(signal == rpm ? DraleLixUtils.SignalNameRpm
                    : DraleLixUtils.SignalNameFrontLeftDoorStatus);
            channel.reading = new ValueSet(new ArrayList<Signal>(Arrays.asList(signal)), null, "NONE");
            ClientRegistry.INSTANCE.syncState.channels.add(channel);
        }
        // After the type 0x11, 26 is the size of the two 13-byte items. Each item is two zero
        // bytes, the message id 0x0100 or 0x0300 matching its signal, dlc 8 and eight data bytes.
        PacketDispatcher.handleMessage(dataFrame(0x11, 26,
                0, 0, 0x01, 0x00, 8, 0x1F, 0x40, 0, 0, 0, 0, 0, 0,
                0, 0, 0x03, 0x00, 8, 0x01, 0, 0, 0, 0, 0, 0, 0,
                0));
        assertArrayEquals(new byte[] { 0x1F, 0x40, 0, 0, 0, 0, 0, 0 }, rpm.payload);
        assertTrue(door.valid);
        HashMap<String, Data> data = next(listener.data);
        // 0x1F40 is 8000, and 8000 × 2500 × 0.0001 gives 2000; the door payload 0x01 meets mask
        // 0x01, giving 1.
        assertEquals(2000.0, data.get("SignalNameRpm").getValue(), 1e-9);
        assertEquals(1.0, data.get("SignalNameFrontLeftDoorStatus").getValue(), 0);

        // An OBD mode 03 item: one trouble code, 0x0301.
        PacketDispatcher.handleMessage(dataFrame(0x11, 0, 7, 0x03, 0x01, 0, 3, 1, 0x03, 0x01));
        assertEquals(Arrays.asList("P0301"), next(listener.dtcCodes));
    }
}
