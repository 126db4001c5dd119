/*
 * Marks whether a row records an insertion or a deletion.
 */
package com.dortevan.persistencelayer.entities.util;

public enum ActivityCode {
    INSERT,
    DELETE
}
