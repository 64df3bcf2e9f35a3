package com.dralelix.clientapi;

final class Channel {
    String name;
    Integer id;
    ValueSet reading;
    String description;
    {
        name = "";
        id = null;
        reading = null;
        description = "";
    }

    public Channel() {
    }
    public Channel(Integer id) {
        this.id = id;
        name = DraleLixUtils.nameForIds.get(id);
        reading = null;
        description = "";
    }

}
