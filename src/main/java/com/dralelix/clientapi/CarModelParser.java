/*
 * Loads the signal definitions of one vehicle from a CAN database XML stream into
 * ClientRegistry.parametersByKey. Each signal element under the vehicle element whose id matches
 * becomes a Signal, keyed by its key attribute. Attributes that are absent keep the Signal's own
 * field defaults; msgId and mask are read as hexadecimal and the other numbers as decimal. The map
 * is not cleared first, so keys from earlier parses stay and a repeated key takes the later
 * definition. Any exception ends the parse with a printed stack trace and keeps the signals
 * already stored.
 */
package com.dralelix.clientapi;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the CAN database (can_db.carml): one vehicle element a car, one signal element a key of
 * ModelConfig.allSignals, whose attributes are the Signal fields of the same names.
 */
final class CarModelParser {

    static void parse(InputStream in, int vehicle) {
        try {
            NodeList vehicles = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("vehicle");
            for (int i = 0; i < vehicles.getLength(); i++) {
                Element car = (Element) vehicles.item(i);
                // A missing or non-numeric id throws here and ends the parse, including every
                // vehicle after it.
                if (Integer.parseInt(car.getAttribute("id")) != vehicle) {
                    continue;
                }
                NodeList signals = car.getElementsByTagName("signal");
                for (int j = 0; j < signals.getLength(); j++) {
                    Element e = (Element) signals.item(j);
                    Signal sig = new Signal();
                    // msgId="1A0" gives 0x1A0, which is 416; a malformed number ends the parse.
                    sig.msgId = intAttribute(e, "msgId", 16, sig.msgId);
                    sig.category = intAttribute(e, "category", 10, sig.category);
                    sig.dlc = intAttribute(e, "dlc", 10, sig.dlc);
                    sig.numBytes = intAttribute(e, "numBytes", 10, sig.numBytes);
                    sig.primoByte = intAttribute(e, "primoByte", 10, sig.primoByte);
                    sig.mask = intAttribute(e, "mask", 16, sig.mask);
                    if (e.hasAttribute("factor")) {
                        sig.factor = Double.parseDouble(e.getAttribute("factor"));
                    }
                    sig.motorola = booleanAttribute(e, "motorola", sig.motorola);
                    sig.gauge = booleanAttribute(e, "gauge", sig.gauge);
                    sig.multiply = booleanAttribute(e, "multiply", sig.multiply);
                    sig.hasValue = booleanAttribute(e, "hasValue", sig.hasValue);
                    sig.negate = booleanAttribute(e, "negate", sig.negate);
                    sig.andEnabled = booleanAttribute(e, "andEnabled", sig.andEnabled);
                    if (e.hasAttribute("unit")) {
                        sig.unit = e.getAttribute("unit");
                    }
                    ClientRegistry.INSTANCE.parametersByKey.put(e.getAttribute("key"), sig);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int intAttribute(Element e, String name, int radix, int absent) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name), radix) : absent;
    }

    private static boolean booleanAttribute(Element e, String name, boolean absent) {
        // Boolean.parseBoolean gives false for any text other than "true" (in any case), so "yes"
        // yields false rather than the default.
        return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name)) : absent;
    }
}
