/*
 * Unit tests of the decoding rules. ByteUtils turns trouble-code bytes and big-endian words into
 * values, ValueSet decodes CAN signals and OBD measurements into one result, and CarModelParser
 * keeps only the vehicle asked for. The helpers build a ready signal and run it through a
 * single-signal ValueSet, so each test checks one rule against a worked payload. The parser test
 * borrows the shared ClientRegistry map and restores it afterwards.
 */
package com.dralelix.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * Trouble codes and numbers, signal decoding and the CAN database.
 */
public class DecodingRulesTest {

    @Test
    public void dtcCodesTakeTheirLetterFromTheTopTwoBits() {
        // The leading 4 is the code count. The top two bits of each pair's first byte pick P, C, B
        // or U (0x03 is 00, 0x41 is 01, 0x8A is 10, 0xC1 is 11). The remaining bits and the second
        // byte give the digits, so 0x8A 0xBC reads B0ABC.
        byte[] codes = { 4, 0x03, 0x01, 0x41, 0x23, (byte) 0x8A, (byte) 0xBC, (byte) 0xC1, 0x00 };
        assertEquals(Arrays.asList("P0301", "C0123", "B0ABC", "U0100"), ByteUtils.parseDtcCodes(codes));
    }

    @Test
    public void bytesToIntAndShortAreBigEndianWithTheirSign() {
        assertEquals(511, ByteUtils.bytesToInt(new byte[] { 0, 0, 0x01, (byte) 0xFF }));
        assertEquals(-1, ByteUtils.bytesToInt(new byte[] { -1, -1, -1, -1 }));
        // Any length other than four bytes gives 0.
        assertEquals(0, ByteUtils.bytesToInt(new byte[] { 1, 2, 3 }));
        assertEquals(-32768, ByteUtils.bytesToShort(new byte[] { (byte) 0x80, 0 }));
    }

    private static Signal signal(int mask, byte... payload) {
        Signal signal = new Signal();
        signal.dlc = 8;
        signal.numBytes = payload.length;
        signal.mask = mask;
        signal.payload = payload;
        // The signal is valid and has a current timestamp, so only the mask and the payload decide
        // its value.
        signal.valid = true;
        signal.updateTime = System.currentTimeMillis();
        return signal;
    }

    /** The value that ValueSet decodes, or null when it is not ready. */
    private static Double decode(Signal signal) {
        ValueSet set = new ValueSet(new ArrayList<Signal>(Arrays.asList(signal)), null, "NONE");
        return set.update() ? set.result : null;
    }

    private static Double flag(int mask, boolean negate, boolean andEnabled) {
        Signal signal = signal(mask, (byte) 0x05);
        signal.negate = negate;
        signal.andEnabled = andEnabled;
        return decode(signal);
    }

    @Test
    public void gaugesDecodeInTheirByteOrder() {
        // In Motorola order 0x1F40 is 8000, and multiply gives 8000 × 2500 × 0.0001 = 2000; the
        // payload 0x1F80 is 8064, which gives 2016.
        Signal motorola = signal(0xFFFF, (byte) 0x1F, (byte) 0x40);
        motorola.gauge = true;
        motorola.motorola = true;
        motorola.multiply = true;
        motorola.factor = 2500;
        assertEquals(2000.0, decode(motorola), 1e-9);
        motorola.payload = new byte[] { 0x1F, (byte) 0x80 };
        assertEquals(2016.0, decode(motorola), 1e-9);
        // In Intel order 0x40 0x1F reads as the same 8000, which is divided by the factor because
        // multiply is off.
        Signal intel = signal(0xFFFF, (byte) 0x40, (byte) 0x1F);
        intel.gauge = true;
        intel.factor = 0.5;
        assertEquals(8000 / 0.5 * 0.0001, decode(intel), 1e-9);
    }

    /**
     * Against 0b101, a plain flag is 1 when any mask bit is set and andEnabled needs every mask
     * bit. negate tests the cleared bits instead, so 0x06 negated is 1 through the clear bit 0x02.
     */
    @Test
    public void flagsTestTheirMaskBits() {
        // The payload is 0x05.
        assertEquals(1.0, flag(0x04, false, false), 0);
        assertEquals(0.0, flag(0x02, false, false), 0);
        assertEquals(0.0, flag(0x06, false, true), 0);
        assertEquals(1.0, flag(0x05, false, true), 0);
        assertEquals(1.0, flag(0x06, true, false), 0);
        assertEquals(0.0, flag(0x05, true, false), 0);
        assertEquals(1.0, flag(0x02, true, true), 0);
        assertEquals(0.0, flag(0x04, true, true), 0);
    }

    @Test
    public void aValueOlderThan500MsIsNotReady() {
        Signal old = signal(0x01, (byte) 0x01);
        // At 600 ms old the value is past the 500 ms limit, so update reports it as not ready.
        old.updateTime -= 600;
        assertNull(decode(old));
    }

    private static Measurement oxygenSensor() {
        Measurement oxygen = new Measurement(1, 20, "O2", "0", "1.275", "", "V");
        oxygen.data = new byte[] { (byte) 180, (byte) 128 };
        return oxygen;
    }

    @Test
    public void anObdMeasurementIsWaitedForThenDecoded() {
        Measurement oxygen = oxygenSensor();
        ValueSet set = new ValueSet(null, new ArrayList<Measurement>(Arrays.asList(oxygen)), "NONE");
        // The measurement is not ready yet, so update stays false until ready and a timestamp are
        // set.
        assertFalse(set.update());
        oxygen.ready = true;
        oxygen.timestamp = System.currentTimeMillis();
        assertTrue(set.update());
        assertEquals(0.9, set.result, 1e-9);
    }

    @Test
    public void aSumIsTakenAfreshOnEachUpdate() {
        Measurement oxygen = oxygenSensor();
        oxygen.ready = true;
        oxygen.timestamp = System.currentTimeMillis();
        ValueSet sum = new ValueSet(new ArrayList<Signal>(Arrays.asList(signal(0x01, (byte) 0x01))),
                new ArrayList<Measurement>(Arrays.asList(oxygen)), "SUM");
        assertTrue(sum.update());
        assertTrue(sum.update());
        // The result is 1.0 from the flag plus 0.9 from the sensor; a sum that kept adding would
        // read 2.8 after the second update.
        assertEquals(1.9, sum.result, 1e-9);
    }

    @Test
    public void theParserReadsOnlyTheVehicleAskedFor() {
        String carml = "<carml><vehicle id=\"1\"><signal key=\"RPM\" msgId=\"1A0\" mask=\"FF\" factor=\"2.5\""
                + " motorola=\"true\" unit=\"rpm\"/></vehicle><vehicle id=\"2\"><signal key=\"RPM\" msgId=\"2B0\"/>"
                + "<signal key=\"SPEED\" msgId=\"2B1\"/></vehicle></carml>";
        HashMap<String, Signal> found = ClientRegistry.INSTANCE.parametersByKey;
        // The map belongs to the singleton; the copy is put back in finally so later tests keep
        // their database.
        HashMap<String, Signal> saved = new HashMap<String, Signal>(found);
        try {
            found.clear();
            CarModelParser.parse(new ByteArrayInputStream(carml.getBytes(StandardCharsets.UTF_8)), 1);
            assertEquals(1, found.size());
            Signal rpm = found.get("RPM");
            assertEquals(0x1A0, rpm.msgId);
            assertEquals(0xFF, rpm.mask);
            assertEquals(2.5, rpm.factor, 0);
            assertTrue(rpm.motorola);
            assertEquals("rpm", rpm.unit);

            found.clear();
            CarModelParser.parse(new ByteArrayInputStream(carml.getBytes(StandardCharsets.UTF_8)), 2);
            assertEquals(2, found.size());
            assertEquals(0x2B0, found.get("RPM").msgId);
            // Attributes that are absent keep the Signal defaults.
            assertFalse(found.get("RPM").motorola);
            assertNull(found.get("RPM").unit);
        } finally {
            found.clear();
            found.putAll(saved);
        }
    }
}
