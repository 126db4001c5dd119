/*
 * JPA entity for SRC_JURISDICTION_AUTHORITY: links a jurisdiction to an authority, with a position
 * in the key and a zone level, and is written by a batch. Apart from authorityKey, the links are
 * numeric NKeys only.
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

@Data
@Entity
@Table(name = "SRC_JURISDICTION_AUTHORITY")
public class SRCJurisdictionAuthority {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long srcJurisdictionAuthorityId;

    private Long jurisdictionAuthorityNKey;

    private Long jurisdictionNKey;

    private String authorityKey;

    private Long authorityNKey;

    private Long positionInKey;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    /**
     * A plain Long here, while SRCAuthority holds its zone levels as the AuthorityLevel enum.
     */
    private Long zoneLevel;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
