package com.dortevan.persistencelayer.entities.util;

/**
 * Location granularity levels; a higher order is a finer level.
 */
public enum LocationAttribute {
    GEOCODE(7),
    POSTCODE(6),
    CITY(5),
    COUNTY(4),
    DISTRICT(3),
    PROVINCE(2),
    STATE(1),
    COUNTRY(0);

    private final int order;

    LocationAttribute(final int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
