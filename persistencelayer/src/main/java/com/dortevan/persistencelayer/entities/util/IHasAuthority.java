/*
 * Exposes an authority type and key; RangeCandidateFactory matches rows by key first, then by
 * type.
 */
package com.dortevan.persistencelayer.entities.util;

/**
 * Something that belongs to an authority.
 */
public interface IHasAuthority {

    enum AuthorityLevel {
        COUNTRY,
        STATE,
        PROVINCE,
        DISTRICT,
        COUNTY,
        CITY
    }

    String findAuthorityType();

    String findAuthorityKey();
}
