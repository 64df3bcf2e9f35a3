/*
 * Holds a set of mutable connection flags and status codes, next to static decoders for the
 * dongle's byte data: big-endian integers, hex text, vehicle identification numbers and diagnostic
 * trouble codes. The instance fields are plain state. prepare and resetScheduler reset parts of
 * that state, and the two status queries scan statusCodes. The static methods share no state, and
 * parseDtcCodes builds each two-byte code with bytesToShort.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;

class ByteUtils {
    String vin = "";
    int mode = 0;
    /**
     * Starts as a single 0 entry, so hasStatusZeroOrOne is true and hasStatusTwo is false until
     * the array is replaced.
     */
    int[] statusCodes = new int[1];
    boolean ready = true;
    boolean connected = false;
    boolean canQuery = false;
    boolean paused = false;
    boolean hasError = false;
    /**
     * The number of message keys the dongle named (KEYS message), and its name (NAME message).
     */
    int indices = 0;
    String name = "";

    /**
     * In a simulation the keys are the CAN type alone, so the CAN database loads.
     */
    void prepare() {
        if (ClientRegistry.INSTANCE.running) {
            // A fresh single 0 entry replaces any earlier codes only while the registry reports
            // running; otherwise the array is left as it is.
            statusCodes = new int[1];
        }
    }

    void resetScheduler() {
        // Clears paused and hasError only; ready, connected and canQuery keep their values.
        paused = false;
        hasError = false;
    }

    boolean hasStatusTwo() {
        // Returns true as soon as any entry equals 2; an empty array gives false.
        for (int exit : this.statusCodes)
            if (exit == 2)
                return true;
        return false;
    }

    boolean hasStatusZeroOrOne() {
        for (int exit : this.statusCodes)
            if (exit == 0 || exit == 1)
                return true;
        return false;
    }

    static int bytesToInt(byte[] b) {
        // Fewer than four bytes, or null, yield 0 instead of an exception; bytes past the fourth
        // are ignored.
        if (b == null || b.length < 4) {
            return 0;
        }

        // Big-endian, so {0x00, 0x00, 0x01, 0x02} gives 258; masking with 0xff keeps negative
        // bytes from sign-extending into the higher bits.
        return (0xff & b[0]) << 24 | (0xff & b[1]) << 16 |
                (0xff & b[2]) << 8 | (0xff & b[3]);
    }

    static short bytesToShort(byte[] b) {
        if (b == null || b.length < 2) {
            return 0;
        }

        // Big-endian and narrowed to short, so {0x01, 0x02} gives 258 and {0xFF, 0xFF} gives -1.
        return (short) ((0xff & b[0]) << 8 | (0xff & b[1]));
    }

    static String bytesToHex(byte[] in) {
        String st = "";
        for (int i = 0; i < in.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so every
            // byte becomes two lowercase digits: 0x0A becomes 10a, then 0a.
            st += Integer.toString((in[i] & 0xff) + 0x100, 16).substring(1);
        }
        return st;
    }

    static String parseVin(int mode, int pid, byte[] data) {
        String result = "";
        // Only a pid of 0x09 or a mode of 0x02 is decoded; any other pair returns null, as does a
        // data length other than 17 or 18.
        if (pid == 0x09 || mode == 0x02) {
            if (data.length >= 17 && data.length <= 18) {
                if (data.length == 17) { // VIN complete
                    // Decoded with the platform default charset.
                    result = new String(data);
                } else if (data.length == 18) { // with extra byte
                    // An 18-byte reply has one leading byte before the 17 characters, so the copy
                    // starts at index 1 and drops that byte.
                    byte[] vinData = new byte[data.length - 1];
                    for (int i = 1; i < data.length; i++) {
                        vinData[i - 1] = data[i];
                    }
                    result = new String(vinData);
                }
            } else {
                //Mode $02 or PID $09 VIN ERROR
                return null;
            }
        } else {
            return null;
        }

        return result;
    }

    static ArrayList<String> parseDtcCodes(byte[] result) {
        ArrayList<String> allResults = new ArrayList<String>();
        int dtc_number;
        try {
            // The first byte is the code count; an empty or null array lands in the catch and
            // yields an empty list. After that the array must hold at least 1 + 2 × count bytes,
            // because later reads sit outside the try.
            dtc_number = result[0] & 0xFF;
        } catch (Exception e) {
            return allResults;
        }
        for (int i = 0; i < dtc_number; i++) {
            char[] dtc_code = new char[5];
            byte[] b = new byte[2];
            b[0] = result[(2 * i) + 1];
            b[1] = result[(2 * i) + 2];
            // Each code is two big-endian bytes at indices 2i+1 and 2i+2; for 0x01 0x33 the value
            // is 0x0133, which the steps below turn into P0133.
            short my_short = bytesToShort(b);
            // The top two bits pick the letter: 00 gives P, 01 gives C, 10 gives B and 11 gives U,
            // so the four branches cover every value.
            if ((my_short & 0xC000) == 0x0000) {
                dtc_code[0] = 'P';
            } else if ((my_short & 0xC000) == 0x4000) {
                dtc_code[0] = 'C';
            } else if ((my_short & 0xC000) == 0x8000) {
                dtc_code[0] = 'B';
            } else if ((my_short & 0xC000) == 0xC000) {
                dtc_code[0] = 'U';
            }


            // Bits 13 and 12 give the second character, 0 to 3.
            if ((my_short & 0x3000) == 0x0000) {
                dtc_code[1] = '0';
            } else if ((my_short & 0x3000) == 0x1000) {
                dtc_code[1] = '1';
            } else if ((my_short & 0x3000) == 0x2000) {
                dtc_code[1] = '2';
            } else if ((my_short & 0x3000) == 0x3000) {
                dtc_code[1] = '3';
            }

            // Each of the three low nibbles matches exactly one j and becomes an uppercase hex
            // digit; 0xC100 therefore becomes U0100.
            for (int j = 0; j < 16; j++) {
                if ((my_short & 0x0F00) == (j * 0x0100)) {
                    if (j < 10) {
                        dtc_code[2] = (char) ('0' + j);
                    } else if (j == 10) {
                        dtc_code[2] = 'A';
                    } else if (j == 11) {
                        dtc_code[2] = 'B';
                    } else if (j == 12) {
                        dtc_code[2] = 'C';
                    } else if (j == 13) {
                        dtc_code[2] = 'D';
                    } else if (j == 14) {
                        dtc_code[2] = 'E';
                    } else if (j == 15) {
                        dtc_code[2] = 'F';
                    }
                }

                if ((my_short & 0x00F0) == (j * 0x0010)) {
                    if (j < 10) {
                        dtc_code[3] = (char) ('0' + j);
                    } else if (j == 10) {
                        dtc_code[3] = 'A';
                    } else if (j == 11) {
                        dtc_code[3] = 'B';
                    } else if (j == 12) {
                        dtc_code[3] = 'C';
                    } else if (j == 13) {
                        dtc_code[3] = 'D';
                    } else if (j == 14) {
                        dtc_code[3] = 'E';
                    } else if (j == 15) {
                        dtc_code[3] = 'F';
                    }
                }

                if ((my_short & 0x000F) == j) {
                    if (j < 10) {
                        dtc_code[4] = (char) ('0' + j);
                    } else if (j == 10) {
                        dtc_code[4] = 'A';
                    } else if (j == 11) {
                        dtc_code[4] = 'B';
                    } else if (j == 12) {
                        dtc_code[4] = 'C';
                    } else if (j == 13) {
                        dtc_code[4] = 'D';
                    } else if (j == 14) {
                        dtc_code[4] = 'E';
                    } else if (j == 15) {
                        dtc_code[4] = 'F';
                    }
                }
            }
            allResults.add(new String(dtc_code));
        }
        return allResults;
    }
}
