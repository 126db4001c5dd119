/*
 * Maps one STG_JURISDICTION_AUTHORITY row linking a jurisdiction's NKey to an authority by key and
 * NKey, with a zone level and the usual extract, batch and audit fields.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Value equality without the id and positionInKey, which change while the objects sit in sets.
 */
@Data
@Entity
@Table(name = "STG_JURISDICTION_AUTHORITY")
public class STGJurisdictionAuthority {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Exclude
    private Long jurisdictionAuthorityId;

    private Long jurisdictionAuthorityNKey;

    private Long jurisdictionNKey;

    private String authorityKey;

    private Long authorityNKey;

    /**
     * Can be set while the object sits in a hash set without moving its hash. Changing any field
     * other than this one and the id would leave the entry under a stale hash.
     */
    @EqualsAndHashCode.Exclude
    private Long positionInKey;

    private Long batchId;

    private Long extractId;

    private Long extractRegionId;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long contentVersion;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    private Long zoneLevel;
}
