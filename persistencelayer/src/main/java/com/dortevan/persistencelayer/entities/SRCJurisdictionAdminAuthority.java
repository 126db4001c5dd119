/*
 * JPA entity for SRC_JURISDICTION_ADMIN_AUTHORITY: links a jurisdiction to an admin authority,
 * each by string key and numeric NKey, with an order and a level, and is written by a batch.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "SRC_JURISDICTION_ADMIN_AUTHORITY")
public class SRCJurisdictionAdminAuthority {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long srcJurisdictionAdminAuthorityId;

    private String jurisdictionAdminAuthorityKey;

    private Long jurisdictionAdminAuthorityNKey;

    private String jurisdictionKey;

    private Long jurisdictionNKey;

    private String adminAuthorityKey;

    private Long adminAuthorityNKey;

    /**
     * Uses column admin_order, since a column called order would collide with the SQL keyword
     * ORDER.
     */
    @Column(name = "admin_order")
    private Long order;

    /**
     * Mapped to admin_level rather than a column named level.
     */
    @Column(name = "admin_level")
    private Long level;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
