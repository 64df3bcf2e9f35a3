package com.dralelix.clientapi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class which should exposes all the methods needed to exploit an OBD dongle. {@link UserVehicle}
 * is a singleton: a unique instance is allocated and is used by everyone who owns a reference to
 * it.
 *
 */
public enum UserVehicle {
    /**
     * Being an enum constant, INSTANCE is created once by the JVM on first use. That first use
     * also runs the constructor below.
     */
    INSTANCE;

    DraleLixListnerInterface listener = null;


    private HashMap<String, Data> lastAvailable;
    private HashMap<String, Data> lastUpdated;

    UserVehicle() {
        lastAvailable = new HashMap<>();
        lastUpdated = new HashMap<>();
        // Registers the notifier with ClientController as soon as the singleton exists, before
        // init() supplies a listener.
        ClientController.INSTANCE.listener = new UserVehicleNotifier();
    }

    /**
     *
     * @param listenerTmp Listener, which is already implemented, which you need bound to get data
     *                    from OBD II dongle.
     */
    public final void init(DraleLixListnerInterface listenerTmp) {
        listener = listenerTmp;
    }


    /**
     *
     * Enables the simulation mode, launching a simulation, if there is no device connected or one
     * that is being simulated.
     *
     * @param status `true` to enable the simulation mode, `false` to disable it.
     * @return `true` if the option was executed otherwise `false`.
     */
    public final boolean setSimulationMode(boolean status) {
        // Disabling works only while a simulation runs. Enabling works only when none runs and no
        // device is connected. Every other case, including asking for the current state again,
        // returns false and changes nothing.
        if (!status && ClientRegistry.INSTANCE.running) {
            ClientController.INSTANCE.refresh();
            ClientRegistry.INSTANCE.running = status;
            return true;
        } else if (status && !ClientRegistry.INSTANCE.running) {
            if (!ClientRegistry.INSTANCE.scheduler.connected) {
                ClientRegistry.INSTANCE.running = status;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Queries if a simulation is currently running.
     * @return `true` if the simulation has been started otherwise `false`.
     */
    public final boolean isSimulationModeEnabled() {
        return ClientRegistry.INSTANCE.running;
    }

    /**
     * Tries a connection to an OBD dongle.
     *
     * @return `true` if a connection can be established, otherwise `false`.
     */
    public final boolean connect(int service) {
        // ready is cleared before starting, so a second connect() returns false until something
        // sets ready back to true.
        if (ClientRegistry.INSTANCE.scheduler.ready) {
            ClientRegistry.INSTANCE.scheduler.ready = false;
            ClientController.INSTANCE.start(service);
            return true;
        } else {
            return false;
        }
    }

    /**
     * After a connection with an OBD dongle is established this method can be called in order to
     * query the dongle for some signals.
     *
     * @param desiredSignals {@link ArrayList<Integer>} of signals which the third party
     *                                                                    user is interested in.
     *
     * @return `true` if an appliance is present and the request is successful, otherwise `false`.
     */
    public final boolean setDesiredSignals(ArrayList<Integer> desiredSignals) {
        // Nothing is sent while canQuery is false; the caller only gets false back.
        if (ClientRegistry.INSTANCE.scheduler.canQuery) {
            ClientController.INSTANCE.configure(desiredSignals);
            return true;
        } else {
            return false;
        }
    }

    public final boolean askDtcCodes() {
        if (ClientRegistry.INSTANCE.scheduler.canQuery) {
            ClientController.INSTANCE.sendRequestType3();
            return true;
        } else {
            return false;
        }
    }

    public final boolean askDtcNumber() {
        if (ClientRegistry.INSTANCE.scheduler.canQuery) {
            ClientController.INSTANCE.sendRequestType1();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries to disconnect from an OBD dongle.
     */
    public final void disconnect() {
        // Does nothing when not connected, so calling it twice is harmless.
        if (ClientRegistry.INSTANCE.scheduler.connected) {
            ClientController.INSTANCE.refresh();
        }
    }

    /**
     * This method queries an internal data structure for all the signal that can be received from
     * an OBD dongle.
     * @return {@link HashMap} which contains all the symbolic names of the signals that can be
     * received from a connected dongle.
     */
    public final HashMap<String, Data> getLastAvailable() {
        synchronized (lastAvailable) {
            // Returns a shallow copy made under the lock, so callers can iterate it while other
            // threads keep writing. The Data objects inside are still shared.
            return (HashMap<String, Data>) lastAvailable.clone();
        }
    }

    final void putAvailable(String key, Data value) {
        synchronized (lastAvailable) {
            lastAvailable.put(key, value);
        }
    }

    /**
     * This method queries an internal data structure for all the signal that available data were
     * received from an OBD dongle.
     * @return {@link HashMap} which contains data for all signal that have updated values.
     */
    public final HashMap<String, Data> getLastUpdated() {
        synchronized (lastUpdated) {
            return (HashMap<String, Data>) lastUpdated.clone();
        }
    }

    final void clearUpdated() {
        synchronized (lastUpdated) {
            lastUpdated.clear();
        }
    }

    final void putUpdated(String key, Data value) {
        synchronized (lastUpdated) {
            lastUpdated.put(key, value);
        }
    }
}
