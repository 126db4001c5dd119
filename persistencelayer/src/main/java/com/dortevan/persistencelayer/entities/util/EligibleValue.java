/*
 * Holds three eligibility values: ELIGIBLE, NOElIGIBLE and CANCEL.
 */
package com.dortevan.persistencelayer.entities.util;

public enum EligibleValue {
    ELIGIBLE,
    NOElIGIBLE,
    CANCEL
}
