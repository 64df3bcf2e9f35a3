package com.dralelix.clientapi;

/**
 * One CAN signal of the vehicle database: where it sits in its message and how it is decoded.
 * Its value is the one that ValueSet last decoded.
 */
final class Signal {
    /**
     * Attributes absent from the database leave these at their Java defaults.
     */
    int msgId;
    int category;
    int dlc;
    int numBytes;
    int primoByte;
    int mask;
    double factor;
    double value;
    boolean motorola;
    boolean gauge;
    boolean multiply;
    boolean hasValue;
    boolean negate;
    boolean andEnabled;
    boolean valid;
    long updateTime;
    /**
     * The bytes of the last message decoded for msgId.
     */
    byte[] payload;
    String unit;
}
