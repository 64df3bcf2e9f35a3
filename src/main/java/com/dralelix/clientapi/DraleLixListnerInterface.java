package com.dralelix.clientapi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface founding the communication between a third party and a connected OBDII device. It's
 * needed to implement an object implementing all the method of this class in order to be able
 * to communicate and receive data from OBD II dongle.
 *
 */
public interface DraleLixListnerInterface {
    /**
     * Is called by {@link UserVehicle} when a connection with an OBD device is successfully
     * established.
     */
    void onConnectionSuccessful(int protocol);
    /**
     * Is called by {@link UserVehicle} every time new data is received from an OBD dongle.
     * @param data New data received from dongle.
     */
    void onNewData(HashMap<String, Data> data);

    /**
     * Is called each time an error is detected.
     * @param errorCode Error code that characterize the occurred error.
     */
    void onError(int errorCode);
    /**
     * Is called when a disconnection from a dongle is successful. It's called in reply to a
     * disconnection attempt.
     */
    void onDisconnection();

    /**
     * Receives the trouble codes as five-character strings, a system letter followed by four hex
     * digits, in the format ByteUtils.parseDtcCodes builds.
     */
    void onDtcCodesAvailable(ArrayList<String> dtcCodes);

    /**
     * Receives only how many trouble codes there are, without the codes themselves.
     */
    void onDtcNumberAvailable(int numberDtcCodes);
}
