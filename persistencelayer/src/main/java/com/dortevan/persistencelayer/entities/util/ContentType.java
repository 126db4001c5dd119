/*
 * Names the two content types, US and INTL, as enum constants.
 */
package com.dortevan.persistencelayer.entities.util;

public enum ContentType {
    US,
    INTL
}
