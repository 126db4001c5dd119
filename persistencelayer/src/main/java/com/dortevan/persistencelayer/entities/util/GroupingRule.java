/*
 * Offers two grouping rules, AUTHORITY and AUTHORITY_TYPE, as enum constants.
 */
package com.dortevan.persistencelayer.entities.util;

public enum GroupingRule {
    AUTHORITY,
    AUTHORITY_TYPE
}
