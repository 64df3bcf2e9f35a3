package com.dralelix.clientapi;

import java.util.HashMap;

/**
 * Collection of static function.
 *
 */
@SuppressWarnings({
        "WeakerAccess", "unused"})
public class DraleLixUtils {

    /**
     * Is the API version of the library
     *
     * @return The version string of the library.
     */
    static public String getVersion() {
        // This literal is returned as is; nothing else in these files derives or checks it, so it
        // has to be changed here by hand.
        return "1.6.1";
    }


    // Maps each SignalName constant to the constant's own name. Data takes its name from this map,
    // so a new constant without an entry here gives Data objects whose getName() returns null.
    public static final HashMap<Integer, String> nameForIds;

    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameRpm = 0x01;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameSpeed = 0x02;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameHighBeamStatus = 0x03;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameHeadlightsStatus = 0x04;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameFrontFoglightsStatus = 0x05;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameRearFoglightsStatus = 0x06;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameFrontRightDoorStatus = 0x07;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameFrontLeftDoorStatus = 0x08;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameBackRightDoorStatus = 0x09;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameBackLeftDoorStatus = 0x0A;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameGasDoorStatus = 0x0B;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameTrunkStatus = 0x0C;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameRoofStatus = 0x0D;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameSunRoofStatus = 0x0E;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameKeyStatus = 0x0F;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameHoodStatus = 0x10;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameReverseGearLight = 0x11;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameBrakePedal = 0x12;
    /**
     * Constant which representing a pulse signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameLockDoorPulse = 0x13;
    /**
     * Constant which representing a pulse signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameOpenDoorPulse = 0x14;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameClutch = 0x15;
    /**
     * Constant which representing a pulse signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameTrunkOpenPulse = 0x16;
    /**
     * Constant which representing a pulse signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameTrunkClosedPulse = 0x17;
    /**
     * Constant which representing a pulse signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameAntiDistr = 0x18;
    /**
     * Constant which representing a signal. See {@link Data#getName()} to know how to use it.
     */
    public static final int SignalNameOdometer = 0x19;

    static {
        // Filled once when the class loads, which happens before any Data constructor can look up
        // a name. Each id must stay unique: a second put with the same id would silently replace
        // the earlier name.
        nameForIds = new HashMap<>();
        // Order of the puts does not matter for lookups; the map keeps no order of its own.
        nameForIds.put(SignalNameRpm, "SignalNameRpm");
        nameForIds.put(SignalNameSpeed, "SignalNameSpeed");
        nameForIds.put(SignalNameHighBeamStatus, "SignalNameHighBeamStatus");
        nameForIds.put(SignalNameHeadlightsStatus, "SignalNameHeadlightsStatus");
        nameForIds.put(SignalNameFrontFoglightsStatus, "SignalNameFrontFoglightsStatus");
        nameForIds.put(SignalNameRearFoglightsStatus, "SignalNameRearFoglightsStatus");
        nameForIds.put(SignalNameFrontRightDoorStatus, "SignalNameFrontRightDoorStatus");
        nameForIds.put(SignalNameFrontLeftDoorStatus, "SignalNameFrontLeftDoorStatus");
        nameForIds.put(SignalNameBackRightDoorStatus, "SignalNameBackRightDoorStatus");
        nameForIds.put(SignalNameBackLeftDoorStatus, "SignalNameBackLeftDoorStatus");
        nameForIds.put(SignalNameGasDoorStatus, "SignalNameGasDoorStatus");
        nameForIds.put(SignalNameTrunkStatus, "SignalNameTrunkStatus");
        nameForIds.put(SignalNameRoofStatus, "SignalNameRoofStatus");
        nameForIds.put(SignalNameSunRoofStatus, "SignalNameSunRoofStatus");
        nameForIds.put(SignalNameKeyStatus, "SignalNameKeyStatus");
        nameForIds.put(SignalNameHoodStatus, "SignalNameHoodStatus");
        nameForIds.put(SignalNameReverseGearLight, "SignalNameReverseGearLight");
        nameForIds.put(SignalNameBrakePedal, "SignalNameBrakePedal");
        nameForIds.put(SignalNameLockDoorPulse, "SignalNameLockDoorPulse");
        nameForIds.put(SignalNameOpenDoorPulse, "SignalNameOpenDoorPulse");
        nameForIds.put(SignalNameClutch, "SignalNameClutch");
        nameForIds.put(SignalNameTrunkOpenPulse, "SignalNameTrunkOpenPulse");
        nameForIds.put(SignalNameTrunkClosedPulse, "SignalNameTrunkClosedPulse");
        nameForIds.put(SignalNameAntiDistr, "SignalNameAntiDistr");
        nameForIds.put(SignalNameOdometer, "SignalNameOdometer");
    }

    /**
     * This function has a role of translating a signal identifier index in a corresponding human
     * readable string.
     *
     * @param id The signal constant.
     * @return        The string  representation of that signal.
     */
    static public String getStringForSignalId(int id) {
        // The int is boxed to Integer for the lookup. Any id without an entry above, such as 0 or
        // 0x1A, returns null rather than throwing, because HashMap.get yields null for a missing
        // key.
        return nameForIds.get(id);
    }

    /**
     * Stores the credentials of the dongle link: the DESede key (24 characters) and its IV (8
     * characters). Without them the link cannot work.
     *
     * @param username Username of key from which data is retrieved.
     * @param password Password associated to username.
     */
    static public void setUsernameAndPassword(String username, String password) {
        ProtocolUtils.secretKey = username;
        ProtocolUtils.secret = password;
    }

}
