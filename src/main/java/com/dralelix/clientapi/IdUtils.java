/*
 * Holds fixed id groups and helpers that turn ClientRegistry's selection into channels, build
 * lookup keys, and check whether a set of ids stays within per-category counts. refreshSelection
 * keeps the selected ids that are also active and wraps each in a Channel with its value set. It
 * appends each channel that has a value set to syncState, so buildViews must have run first.
 * formatKey and formatIdLabel produce the map keys used by ValueSet and DataLineParser.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class IdUtils {
    private static HashMap<String, ArrayList<Integer>> idGroups= new HashMap<>();
    private static ArrayList<Integer> securityIds = new ArrayList<>();
    private static ArrayList<Integer> tripIds = new ArrayList<>();
    /**
     * ClientRegistry shares this exact list as its default activeIds.
     */
    static ArrayList<Integer> allIds = new ArrayList<>();
    static {
        tripIds.add(2);
        tripIds.add(1);
        securityIds.add(15);
        securityIds.add(24);
        allIds.add(1);
        allIds.add(2);
        allIds.add(3);
        allIds.add(4);
        allIds.add(7);
        allIds.add(8);
        allIds.add(9);
        allIds.add(10);
        allIds.add(12);
        allIds.add(15);
        allIds.add(16);
        allIds.add(17);
        allIds.add(18);
        allIds.add(25);
        idGroups.put("Trip", tripIds);
        idGroups.put("Security", securityIds);
        idGroups.put("All", allIds);
    }


    static void refreshSelection() {
        // Selection order is kept, and an id selected twice gives two channels.
        ArrayList<Integer> activeIds = new ArrayList<>();

        ArrayList<Integer> localActive = ClientRegistry.INSTANCE.activeIds;
        ArrayList<Integer> localSelection = ClientRegistry.INSTANCE.selectedIds;
        Iterator<Integer> selectionIterator = localSelection.iterator();
        while (selectionIterator.hasNext()) {
            Integer id = selectionIterator.next();
            if (localActive.contains(id)) {
                activeIds.add(id);
            }
        }
        Iterator<Integer> activeIterator = activeIds.iterator();
        while (activeIterator.hasNext()) {
            Integer id = activeIterator.next();
            Channel channel = new Channel(id);
            channel.reading = ClientRegistry.INSTANCE.valueSetsById.get(id);
            if (channel.reading != null) {
                // Channels are appended, not replaced, so calling this again without clearing the
                // syncState lists adds each channel a second time.
                ClientRegistry.INSTANCE.syncState.channels.add(channel);
                // pendingLines gets the channel names in the same order as the channels list.
                ClientRegistry.INSTANCE.syncState.pendingLines.add(channel.name);
            }
        }
    }

    /**
     * Subtype 12 and type 1 give "p12m1". ValueSet passes byte fields here, so a negative byte
     * shows up with its minus sign.
     */
    static String formatKey(int subtype, int type) {
        String key = "";
        key = key + "p";
        key = key + subtype;
        key = key + "m";
        key = key + type;
        return key;
    }
    /**
     * Message id 0x1A0 gives "id:416"; the decimal form must match the keys ValueSet uses for its
     * signals.
     */
    static String formatIdLabel(int msgId) {
        String label = "";
        label = label + "id:";
        label = label + msgId;
        return label;
    }

    /**
     * Counts the distinct message ids of category-1 signals, the distinct message ids of
     * category-2 signals, and the distinct measurement keys across all the given ids' value sets.
     * It returns true when these counts stay at or under 14, 15 and 10. For example, two ids whose
     * category-1 signals share msgId 0x100 count as one. A null list gives true, and an id without
     * a value set throws at set.parameters.
     */
    static boolean isWithinLimits(ArrayList<Integer> ids) {
        ValueSet set;
        Measurement measurement;
        Signal signal;

        ArrayList<Integer> queueUnits = new ArrayList<>();
        ArrayList<Integer> statusUnits = new ArrayList<>();
        ArrayList<String> keyUnits = new ArrayList<>();

        if (ids != null) {
            Iterator<Integer> iterator = ids.iterator();
            while (iterator.hasNext()) {
                int param = iterator.next();
                set = ClientRegistry.INSTANCE.valueSetsById.get(param);
                Iterator<Signal> signalIterator = set.parameters.values().iterator();
                while (signalIterator.hasNext()) {
                    signal = signalIterator.next();
                    if (signal.category == 1) {
                        if (!queueUnits.contains(signal.msgId)) {
                            queueUnits.add(signal.msgId);
                        }
                    } else if (signal.category == 2) {
                        if (!statusUnits.contains(signal.msgId)) {
                            statusUnits.add(signal.msgId);
                        }
                    }
                }
                Iterator<Measurement> measurementIterator = set.measurements.values().iterator();
                while (measurementIterator.hasNext()) {
                    measurement = measurementIterator.next();
                    String str3 = IdUtils.formatKey(measurement.subtype, measurement.type);
                    if (!keyUnits.contains(str3)) {
                        keyUnits.add(str3);
                    }
                }
            }

            return (queueUnits.size() <= 14) && (statusUnits.size() <= 15) && (keyUnits.size() <= 10);
        }
        return true;
    }


}
