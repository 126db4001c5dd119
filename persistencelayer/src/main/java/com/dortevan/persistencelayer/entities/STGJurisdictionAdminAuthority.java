/*
 * Maps one STG_JURISDICTION_ADMIN_AUTHORITY row pairing a jurisdiction with an administering
 * authority, each by string key and NKey, with an order and a level.
 */
package com.dortevan.persistencelayer.entities;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equal values are equal pairings (the id is left out). No activity code: none is ever set.
 */
@Data
@Entity
@Table(name = "STG_JURISDICTION_ADMIN_AUTHORITY")
public class STGJurisdictionAdminAuthority {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Exclude
    private Long jurisdictionAdminAuthorityId;

    private String jurisdictionAdminAuthorityKey;

    private Long jurisdictionAdminAuthorityNKey;

    private String jurisdictionKey;

    private Long jurisdictionNKey;

    private String adminAuthorityKey;

    private Long adminAuthorityNKey;

    /**
     * Mapped to admin_order because ORDER is an SQL reserved word, and a column named after the
     * field would break the generated statements.
     */
    @Column(name = "admin_order")
    private Long order;

    /**
     * Renamed likewise, to admin_level.
     */
    @Column(name = "admin_level")
    private Long level;

    /**
     * Part of equality, like every field except the id.
     */
    private Long batchId;

    private Long extractId;

    private Long extractRegionId;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long contentVersion;
}
