/*
 * A single enum instance holds the client's shared tables and state: signals and measurements by
 * key, value sets by channel id, the selected and active id lists, text lines for parsing, and the
 * sync state. buildViews first calls the scheduler's prepare step. When the scheduler's status
 * check passes and the registry is not yet marked initialized, it parses the bundled model
 * resource for the current vehicle id. It then registers one single-signal value set under each of
 * a fixed list of ids, taking signals from parametersByKey by the names in ModelConfig.allSignals.
 * IdUtils, DataLineParser and ValueSet read these fields directly.
 */
package com.dralelix.clientapi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

enum ClientRegistry {
    INSTANCE;

    /**
     * Keyed by the strings held in ModelConfig.allSignals; a missing key gives null, and that null
     * is then passed into a value set.
     */
    HashMap<String, Signal> parametersByKey = new HashMap<String, Signal>();
    /**
     * Keyed by IdUtils.formatKey text, such as "p12m1" for subtype 12 and type 1.
     */
    HashMap<String, Measurement> measurementsByKey = new HashMap<String, Measurement>();
    /**
     * Filled by buildViews and read by IdUtils when channels are built and when limits are
     * checked; an id with no entry gets no channel.
     */
    HashMap<Integer, ValueSet> valueSetsById = new HashMap<>();
    ByteUtils scheduler;
    SyncState syncState;
    ArrayList<Integer> selectedIds;
    ArrayList<Integer> activeIds;
    ArrayList<String> activeKeys;
    boolean initialized;
    boolean loaded;
    boolean running;
    boolean ready;
    {
        scheduler = new ByteUtils();
        syncState = new SyncState();
        selectedIds = new ArrayList<Integer>();
        // The same list object as IdUtils.allIds is shared here, not copied, so a change made
        // through either name shows in both.
        activeIds = IdUtils.allIds;
        activeKeys = new ArrayList<String>();
        initialized = false;
        loaded = false;
        running = false;
        ready = false;
    }

    final void buildViews() {
        scheduler.prepare();
        boolean enabled = scheduler.hasStatusZeroOrOne();
        if (enabled && !initialized) {
            InputStream inputStream = null;
            try {
                // getResourceAsStream resolves the name relative to this class's package and
                // returns null when the resource is absent; that null is still handed to the
                // parser.
                inputStream = ClientRegistry.class.getResourceAsStream("can_db.carml");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The vehicle id comes from syncState, which SyncState starts at -1.
            CarModelParser.parse(inputStream, syncState.vehicleId);
        }
        // Each id gets a value set with a single signal; the measurement lists are built but not attached.
        ArrayList<Signal> signalsForId2 = new ArrayList<>();
        // Index 1 of ModelConfig.allSignals feeds id 2, but the mapping below is not in order
        // (index 5 goes to id 4, index 3 to id 8), so keep each index and id pair together when
        // editing.
        signalsForId2.add(parametersByKey.get(ModelConfig.allSignals.get(1)));
        ArrayList<Measurement> secondGroups = new ArrayList<>();
        secondGroups.add(measurementsByKey.get(IdUtils.formatKey(13, 1)));
        // With mode NONE and one signal, ValueSet.update sets the result to that signal's decoded
        // value; the null measurement list leaves the set's measurements empty.
        valueSetsById.put(2, new ValueSet(signalsForId2, null, "NONE"));
        ArrayList<Signal> signalsForId1 = new ArrayList<>();
        signalsForId1.add(parametersByKey.get(ModelConfig.allSignals.get(0)));
        ArrayList<Measurement> hdl = new ArrayList<>();
        hdl.add(measurementsByKey.get(IdUtils.formatKey(12, 1)));
        valueSetsById.put(1, new ValueSet(signalsForId1,  null, "NONE"));
        ArrayList<Signal> signalsForId25 = new ArrayList<>();
        signalsForId25.add(parametersByKey.get(ModelConfig.allSignals.get(2)));
        valueSetsById.put(25, new ValueSet(signalsForId25,  null, "NONE"));
        ArrayList<Signal> signalsForId4 = new ArrayList<>();
        signalsForId4.add(parametersByKey.get(ModelConfig.allSignals.get(5)));
        valueSetsById.put(4, new ValueSet(signalsForId4,  null, "NONE"));
        ArrayList<Signal> signalsForId7 = new ArrayList<>();
        signalsForId7.add(parametersByKey.get(ModelConfig.allSignals.get(4)));
        valueSetsById.put(7, new ValueSet(signalsForId7,  null, "NONE"));
        ArrayList<Signal> signalsForId8 = new ArrayList<>();
        signalsForId8.add(parametersByKey.get(ModelConfig.allSignals.get(3)));
        valueSetsById.put(8, new ValueSet(signalsForId8,  null, "NONE"));
        ArrayList<Signal> signalsForId9 = new ArrayList<>();
        signalsForId9.add(parametersByKey.get(ModelConfig.allSignals.get(17)));
        valueSetsById.put(9, new ValueSet(signalsForId9,  null, "NONE"));
        ArrayList<Signal> signalsForId10 = new ArrayList<>();
        signalsForId10.add(parametersByKey.get(ModelConfig.allSignals.get(18)));
        valueSetsById.put(10, new ValueSet(signalsForId10,  null, "NONE"));
        ArrayList<Signal> signalsForId12 = new ArrayList<>();
        signalsForId12.add(parametersByKey.get(ModelConfig.allSignals.get(7)));
        valueSetsById.put(12, new ValueSet(signalsForId12,  null, "NONE"));
        ArrayList<Signal> signalsForId15 = new ArrayList<>();
        signalsForId15.add(parametersByKey.get(ModelConfig.allSignals.get(9)));
        valueSetsById.put(15, new ValueSet(signalsForId15,  null, "NONE"));
        ArrayList<Signal> signalsForId16 = new ArrayList<>();
        signalsForId16.add(parametersByKey.get(ModelConfig.allSignals.get(8)));
        valueSetsById.put(16, new ValueSet(signalsForId16,  null, "NONE"));
        ArrayList<Signal> signalsForId17 = new ArrayList<>();
        signalsForId17.add(parametersByKey.get(ModelConfig.allSignals.get(6)));
        valueSetsById.put(17, new ValueSet(signalsForId17,  null, "NONE"));
        ArrayList<Signal> signalsForId18 = new ArrayList<>();
        signalsForId18.add(parametersByKey.get(ModelConfig.allSignals.get(12)));
        valueSetsById.put(18, new ValueSet(signalsForId18,  null, "NONE"));
        ArrayList<Signal> signalsForId19 = new ArrayList<>();
        signalsForId19.add(parametersByKey.get(ModelConfig.allSignals.get(10)));
        valueSetsById.put(19, new ValueSet(signalsForId19,  null, "NONE"));
        // Ids 19 to 24 are not in IdUtils.allIds, so with the default activeIds refreshSelection
        // never turns them into channels. Id 3 is in allIds but gets no value set here, so it is
        // skipped there.
        ArrayList<Signal> signalsForId20 = new ArrayList<>();
        signalsForId20.add(parametersByKey.get(ModelConfig.allSignals.get(11)));
        valueSetsById.put(20, new ValueSet(signalsForId20,  null, "NONE"));
        ArrayList<Signal> signalsForId21 = new ArrayList<>();
        signalsForId21.add(parametersByKey.get(ModelConfig.allSignals.get(13)));
        valueSetsById.put(21, new ValueSet(signalsForId21,  null, "NONE"));
        ArrayList<Signal> signalsForId22 = new ArrayList<>();
        signalsForId22.add(parametersByKey.get(ModelConfig.allSignals.get(14)));
        valueSetsById.put(22, new ValueSet(signalsForId22,  null, "NONE"));
        ArrayList<Signal> signalsForId23 = new ArrayList<>();
        signalsForId23.add(parametersByKey.get(ModelConfig.allSignals.get(15)));
        valueSetsById.put(23, new ValueSet(signalsForId23,  null, "NONE"));
        ArrayList<Signal> signalsForId24 = new ArrayList<>();
        signalsForId24.add(parametersByKey.get(ModelConfig.allSignals.get(16)));
        valueSetsById.put(24, new ValueSet(signalsForId24,  null, "NONE"));
    }
}
