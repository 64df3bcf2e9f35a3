/*
 * Holds one channel's id, its name looked up in DraleLixUtils.nameForIds, a unit text, and the
 * value set that supplies its reading.
 */
package com.dralelix.clientapi;

final class Channel {
    String name;
    Integer id;
    ValueSet reading;
    String unit;
    {
        name = "";
        id = null;
        reading = null;
        unit = "";
    }

    public Channel() {
    }
    public Channel(Integer id) {
        this.id = id;
        name = DraleLixUtils.nameForIds.get(id);
        reading = null;
        unit = "";
    }

}
