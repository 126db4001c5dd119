/*
 * Maps one STG_JURISDICTION row: a jurisdiction's numeric key, its tax parent location key,
 * extract, region, batch and content version, with audit dates. It has no builder and no equals,
 * so it is built with the no-argument constructor and setters and compared by identity.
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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity
@Table(name = "STG_JURISDICTION")
public class STGJurisdiction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long jurisdictionId;

    private Long jurisdictionNKey;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long batchId;

    private Long extractId;

    private Long extractRegionId;

    private String taxParentJurLocKey;

    private Long contentVersion;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
