package com.dralelix.clientapi;

/**
 * One received signal sample: id, value, unit and reception time. The fields are package-private,
 * so classes in this package can read and set them directly.
 */
public class Data {
    String signalName;
    int signalId;
    double value;
    String unit;
    long timestamp;
    boolean hasExtra;

    /**
     * Leaves every field at its default: name and unit null, value 0.0, timestamp 0.
     */
    public Data() {
    }

    public Data(int signalId, double value, String unit, long timestamp) {
        this.signalId = signalId;
        // Null when signalId has no entry in DraleLixUtils.nameForIds.
        this.signalName = DraleLixUtils.getStringForSignalId(signalId);
        this.value = value;
        this.unit = unit;
        this.timestamp = timestamp;
    }

    public Data(int signalId, double value, String unit, long timestamp, boolean hasExtra) {
        this.signalId = signalId;
        this.signalName = DraleLixUtils.getStringForSignalId(signalId);
        this.value = value;
        this.unit = unit;
        this.timestamp = timestamp;
        this.hasExtra = hasExtra;
    }

    /**
     * Is the name assigned to a particular signal received from dongle.
     *
     * @return Name assigned to signal this {@link Data} represent.
     */
    public String getName() {
        return signalName;
    }

    /**
     * Contains the value received from OBD dongle.
     *
     * @return The value.
     */
    public double getValue() {
        return value;
    }

    /**
     * Contains the unit of mesurament associated to value received from OBD knob.
     *
     * @return Unit of measurement.
     */
    public String getUm() {
        return unit;
    }

    /**
     * Contains the timestamp of reception of a signal from an OBD knob. It represents the number of
     * milliseconds since January 1, 1970, midnight UTC. Has the same signification of timestamps
     * present in {@link System}.
     *
     * @return Timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }


    /**
     * @return A string representing an instance of this class.
     */
    public String toVerbose() {
        String txt = "";
        // String concatenation prints a null name or unit as the text "null" instead of failing.
        txt += "Name: " + signalName + " - Id: " + signalId + " - Value: " + value + " - Um: " + unit + " - Timestamp: " + timestamp;
        return txt;
    }
}
