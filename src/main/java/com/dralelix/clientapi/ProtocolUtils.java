/*
 * Reads and checks the framing of dongle messages: a 0x11 start byte, then either a one-byte
 * length at index 1 or, when that byte is 0, a big-endian two-byte length at indices 2 and 3, then
 * the payload and a trailing checksum byte. Every accessor branches on byte 1 in the same way.
 */
package com.dralelix.clientapi;

class ProtocolUtils {
    static String secretKey;
    static String secret;

    static {
        secretKey = "YOUR_SECRET_KEY";
        secret = "YOUR_SECRET";
    }

    static int getHeaderLength(byte[] buffer) {
        if (buffer[1] != 0x00) {
            return 5;
        } else {
            return 7;
        }
    }

    static final int getPayloadLength(byte[] buffer) {
        if (buffer[1] != 0x00) {
            return buffer[1];
        } else {
            return ByteUtils.bytesToShort(new byte[]{buffer[2], buffer[3]});
        }
    }

    static final byte getMessageType(byte[] buffer) {
        if (buffer[1] != 0x00) {
            return buffer[2];
        } else {
            return buffer[4];
        }
    }

    static final int getFrameSize(byte[] buffer) {
        int size;
        if (buffer[1] != 0x00) {
            // Short form: [0x11, 0x04, four payload bytes, checksum] gives 2 + 4 + 1 - 1 = 6, the
            // index of the checksum byte and not the frame length.
            size = 2 + buffer[1] + 1;
        } else {
            size = 4 + ByteUtils.bytesToShort(new byte[]{buffer[2], buffer[3]}) + 1;
        }
        return size - 1;
    }

    static final boolean isValidStart(byte[] data) {
        return data[0] == (byte) 0x11;
    }

    static final boolean isChecksumValid(byte[] buffer) {
        byte checksum = buffer[buffer.length - 1];
        byte sum = 0;
        int i;
        if (buffer[1] != 0x00) {
            i = 1;
        } else {
            i = 2;
        }
        for (; i < buffer.length - 1; i++) {
            sum -= buffer[i];
        }
        if (sum == checksum) {
            return true;
        } else {
            return false;
        }
    }

    static final byte computeChecksum(byte[] buffer) {
        byte checksum = 0;
        int y;
        int longPayloadLength;
        if (buffer[1] != 0x00) {
            longPayloadLength = buffer[1];
            y = 1;
        } else {
            longPayloadLength = ByteUtils.bytesToShort(new byte[]{buffer[2], buffer[3]});
            y = 2;
        }
        // The checksum is the negated byte sum, wrapping modulo 256, from index 1 in the short
        // form or 2 in the long form up to index length + 1.
        for (int i = y; i < longPayloadLength + 2; i++) {
            checksum -= buffer[i];
        }
        return checksum;
    }
}
