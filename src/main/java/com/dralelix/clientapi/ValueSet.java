/*
 * Groups signals keyed by "id:<msgId>" and measurements keyed by formatKey, and turns their latest
 * raw bytes into one result. update decodes the bytes of each fresh item into its value. Any item
 * not marked valid or ready, or older than 500 ms, makes update return false and leaves the result
 * unchanged. When every item is fresh, the values are combined by mode: NONE keeps the last value
 * iterated, SUM adds them all, and any other mode leaves the result as it was. DataLineParser
 * fills the signal payloads and times, so update only sees new data after that runs.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class ValueSet {
    HashMap<String, Signal> parameters;
    HashMap<String, Measurement> measurements;
    double result;
    String mode;
    {
        parameters = new HashMap<String, Signal>();
        measurements = new HashMap<String, Measurement>();
        mode = "NONE";
        result = 0;
    }

    final boolean update() {
        long time = System.currentTimeMillis();
        boolean hasAllSignals = true;
        Iterator<Signal> parameterValues = parameters.values().iterator();
        while (parameterValues.hasNext()) {
            Signal param = parameterValues.next();
            // A stale or never-received signal keeps its previous value, but it makes the whole
            // update report false.
            if ((!param.valid) || (time - param.updateTime > 500L)) {
                hasAllSignals = false;
            }
            else {
                int data = 0;
                boolean isActive = false;
                // With dlc zero nothing is decoded, and the previous value stays.
                if (param.dlc != 0) {
                    if (param.numBytes > 0) {
                        // Motorola order reads the first byte as the most significant: bytes 0x12
                        // 0x34 from primoByte give 0x1234, while the other order gives 0x3412.
                        if(param.motorola) {
                            for(int i = 0; i < param.numBytes; i++) {
                                data = data << 8;
                                // data is an int, so past 4 bytes the earliest ones are shifted
                                // out. A payload shorter than primoByte plus numBytes throws.
                                data += param.payload[param.primoByte + i] & 0xFF;
                            }
                        } else {
                            for(int i = param.numBytes - 1; i >= 0 ; i--) {
                                data = data << 8;
                                data += param.payload[param.primoByte + i] & 0xFF;
                            }
                        }
                    }

                    if (param.gauge) {
                        if (param.multiply) {
                            // For example, a masked raw value of 1000 with factor 5 gives
                            // 1000*5*0.0001 = 0.5 when multiplying, and 1000/5*0.0001 = 0.02 when
                            // dividing.
                            param.value = ((double) (data & param.mask)) * param.factor * 0.0001D;
                        } else {
                            param.value = (((double) (data & param.mask)) / param.factor) * 0.0001D;
                        }
                    } else {
                        // Flags are always read in forward byte order.
                        int flagData = 0;
                        for(int i=0; i<param.numBytes; i++) {
                            flagData = flagData << 8;
                            flagData += param.payload[param.primoByte + i] & 0xFF;
                        }

                        // With mask 0x06: hasValue needs the bytes to equal 0x06 exactly. Plain
                        // andEnabled needs both bits set, and plain otherwise needs either bit.
                        // negate with andEnabled needs both bits clear, and negate alone needs at
                        // least one clear.
                        if(param.hasValue) {
                            isActive = (flagData == param.mask);
                        } else if (param.negate) {
                            if(param.andEnabled)
                                isActive = ((flagData & param.mask) == 0);
                            else
                                isActive = ((flagData & param.mask) != param.mask);
                        } else {
                            if(param.andEnabled) {
                                isActive = ((flagData & param.mask) == param.mask);
                            } else {
                                isActive = ((flagData & param.mask) > 0);
                            }
                        }

                        param.value = isActive ? 1 : 0;
                    }
                }
            }
        }

        Iterator<Measurement> measurementValues = measurements.values().iterator();
        while (measurementValues.hasNext()) {
            Measurement measurement = measurementValues.next();
            if (!measurement.ready || (time - measurement.timestamp) > 500L) {
                hasAllSignals = false;
            }
            else {
                byte subtype = measurement.subtype;
                byte type = measurement.type;
                double value;
                // Type 1 picks a formula by subtype, and every type-1 branch breaks, so none falls
                // into default. Any other type joins all bytes big-endian into an int.
                switch (type) {
                    case 1:
                        // Subtypes 6 to 9 and 45 use integer math: byte 0 gives -100, 128 gives 0,
                        // and 255 gives 12700/128 = 99.
                        if ((subtype < 6 || subtype > 9) && subtype != 45) {
                            // Subtypes 4, 17, 44, 46, 47, 69, 71 to 76, 82, 90 and 91 scale to 0
                            // to 100: byte 255 gives 100, and 128 gives 12800/255 = 50 after
                            // integer division.
                            if (subtype != 4 && subtype != 17 && subtype != 44 && subtype != 46 && subtype != 47 && subtype != 69 && ((subtype < 71 || subtype > 76) && subtype != 82 && subtype != 90 && subtype != 91)) {
                                // Subtypes 5, 15, 70 and 92 subtract 40, so byte 0 gives -40 and
                                // 130 gives 90.
                                if (subtype != 5 && subtype != 15 && subtype != 70 && subtype != 92) {
                                    if (subtype == 10) {
                                        // Subtype 10 triples the byte, so 100 gives 300.
                                        value = (measurement.data[0] & 255) * 3;
                                        break;
                                    } else if (subtype != 12 && subtype != 50) {
                                        // Subtypes 11, 13, 48 and 51 use the first byte as it is.
                                        if (subtype == 11 || subtype == 13 || subtype == 48 || subtype == 51) {
                                            value = measurement.data[0] & 255;
                                            break;
                                        } else if (subtype >= 20 && subtype <= 27) {
                                            // For subtypes 20 to 27, two or more bytes divide the
                                            // first byte by 200, while a single byte is used raw.
                                            if (measurement.data.length > 1) {
                                                int first = measurement.data[0] & 255;
                                                // The oxygen sensor's voltage, in steps of 5 mV.
                                                value = first / 200.0;
                                                break;
                                            }
                                            value = measurement.data[0] & 255;
                                            break;
                                        } else {
                                            // Any remaining type-1 subtype joins its bytes the
                                            // same way as the default branch, and past 4 bytes the
                                            // earliest ones are shifted out of the int.
                                            byte[] bytes = measurement.data;
                                            int accumulated = 0;
                                            for (int index = 0; index < bytes.length; index++) {
                                                accumulated = (accumulated << 8) + (bytes[index] & 255);
                                            }
                                            value = accumulated;
                                            break;
                                        }
                                    } else {
                                        // Subtypes 12 and 50 read two bytes big-endian and divide
                                        // by 4: 0x1A 0xF8 is 6904, which gives 1726.0.
                                        value = (((measurement.data[0] & 255) << 8) + (measurement.data[1] & 255)) / 4.0;
                                        break;
                                    }
                                } else {
                                    value = (measurement.data[0] & 255) - 40;
                                    break;
                                }
                            } else {
                                value = (measurement.data[0] & 255) * 100 / 255;
                                break;
                            }
                        } else {
                            value = ((measurement.data[0] & 255) - 128) * 100 / 128;
                            break;
                        }
                    default:{
                        byte[] bytes = measurement.data;
                        int accumulated = 0;
                        for (int index = 0; index < bytes.length; index++) {
                            accumulated = (accumulated << 8) + (bytes[index] & 255);
                        }
                        value = accumulated;
                    }
                }
                measurement.value = value;
            }
        }

        if(hasAllSignals){
            if (this.mode.equals("NONE")) {
                Iterator<Signal> iter = parameters.values().iterator();
                while (iter.hasNext()) {
                    // Each assignment overwrites the previous one, so the result is whichever
                    // value HashMap iteration reaches last, with measurements after signals; with
                    // one item it is simply that item's value.
                    this.result = (iter.next()).value;
                }

                Iterator<Measurement> iterator = measurements.values().iterator();
                while (iterator.hasNext()) {
                    this.result = iterator.next().value;
                }
                return true;
            } else if (this.mode.equals("SUM")) {
                // For example, signal values 1 and 0.5 plus a measurement of 3 sum to 4.5.
                this.result = 0;
                Iterator<Signal> signalIterator = parameters.values().iterator();
                while (signalIterator.hasNext()) {
                    this.result += signalIterator.next().value;
                }
                Iterator<Measurement> measurementIterator = measurements.values().iterator();
                while (measurementIterator.hasNext()) {
                    this.result += measurementIterator.next().value;
                }
                return true;
            } else {
                // Any other mode reports success without touching result.
                return true;
            }
        } else {
            return false;
        }
    }




    public ValueSet(ArrayList<Signal> requirements, ArrayList<Measurement> queries, String mode) {
        if (requirements != null) {
            Iterator<Signal> requirementIterator = requirements.iterator();
            while (requirementIterator.hasNext()) {
                Signal rParam = requirementIterator.next();
                // Signals with the same msgId share one key, so the later one in the list replaces
                // the earlier. A null entry throws when its msgId is read.
                parameters.put(IdUtils.formatIdLabel(rParam.msgId), rParam);
            }
        }
        if (queries != null) {
            Iterator<Measurement> queryIterator = queries.iterator();
            while (queryIterator.hasNext()) {
                Measurement query = queryIterator.next();
                // Measurements with the same subtype and type collapse into one entry in the same
                // way.
                measurements.put(IdUtils.formatKey(query.subtype, query.type), query);
            }
        }

        // The given mode replaces the initializer's "NONE". A null mode throws in update once all
        // items are fresh.
        this.mode = mode;
    }
}
