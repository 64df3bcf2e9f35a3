/*
 * Holds one requested measurement: its type and subtype, raw data bytes, decoded value, a ready
 * flag and a timestamp. ValueSet.update checks the flag and timestamp and then decodes the bytes.
 */
package com.dralelix.clientapi;

final class Measurement {
    String rawText;
    byte type;
    byte subtype;
    byte[] data;
    double value;
    boolean ready = false;
    long timestamp;
    String unit;
    byte flags = 0;
    byte extra = ((byte) -6);

    public Measurement(int type, int subtype, String name, String minValue, String maxValue, String rawText, String unit) {
        // The casts keep only the low 8 bits, so a value of 200 is stored as -56.
        this.type = (byte) type;
        this.subtype = (byte) subtype;
        // The bounds are only parsed; the results are discarded.
        try {
            Double.valueOf(Double.parseDouble(minValue));
        } catch (NumberFormatException ignorable) {
        }
        try {
            Double.valueOf(Double.parseDouble(maxValue));
        } catch (NumberFormatException ignorable) {
        }
        this.rawText = rawText;
        this.unit = unit;
    }
}
