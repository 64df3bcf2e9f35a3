/*
 * Turns each whitespace-separated text line in ClientRegistry's activeKeys into a message id and
 * data bytes. It stores the bytes in every channel signal registered under that id's "id:" label,
 * marks the signal valid and stamps it with the current time. After all lines are handled it asks
 * the simulator listener to publish cached data. ValueSet.update later decodes these payloads and
 * treats them as stale after 500 ms.
 */
package com.dralelix.clientapi;

import java.util.Iterator;

final class DataLineParser implements Runnable {
    DataLineParser() {
    }

    @Override
    public final void run() {
        Iterator<String> it = ClientRegistry.INSTANCE.activeKeys.iterator();
        while (it.hasNext()) {
            // Field 4 holds the hex message id, field 5 the data length, the rest the hex data bytes.
            String msg = it.next();
            String[] parts = msg.split("\\s+");
            // A line with fewer than six fields, or with non-hex text, throws here and stops the
            // whole pass, so no publish happens.
            int msgId = Integer.parseInt(parts[4], 16);
            // If more byte fields follow than the stated length allows, the write past the end of
            // the array throws.
            byte[] data = new byte[Integer.parseInt(parts[5])];
            for (int i = 6; i < parts.length; i++) {
                data[i - 6] = (byte) Integer.parseInt(parts[i], 16);
            }

            String label = IdUtils.formatIdLabel(msgId);
            Iterator<Channel> channels = ClientRegistry.INSTANCE.syncState.channels.iterator();
            while (channels.hasNext()) {
                Channel ch = channels.next();
                ValueSet reading = ch.reading;
                if ((reading).parameters.containsKey(label)) {
                    Signal sig = reading.parameters.get(label);
                    sig.payload = data;
                    if (reading.mode.equalsIgnoreCase("NONE")) {
                        ch.unit = sig.unit;
                    }
                    sig.valid = true;
                    sig.updateTime = System.currentTimeMillis();
                }
            }
        }
        SimulatorProtocol.INSTANCE.listener.publishCachedData();
    }
}
