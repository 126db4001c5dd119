/*
 * Four run states; in the tests only COMPLETE batches count as successful, while ERROR and PENDING
 * do not.
 */
package com.dortevan.persistencelayer.entities.util;

public enum StatusValue {
    PENDING,
    COMPLETE,
    ERROR,
    CANCELLED
}
