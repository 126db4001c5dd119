/*
 * Maps one STG_AUTHORITY row: an authority's names, descriptions, company, zone levels, type, tax
 * codes and content settings as extracted for a region and batch. It implements IHasAuthority by
 * returning its own authorityType and authorityKey fields.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.ContentType;
import com.dortevan.persistencelayer.entities.util.IHasAuthority;

import java.math.BigDecimal;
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
import lombok.EqualsAndHashCode;

/**
 * Equal values are equal authorities (the id is left out): the candidate sets keep one of each.
 */
@Data
@Entity
@Table(name = "STG_AUTHORITY")
public class STGAuthority implements IHasAuthority {

    /**
     * Assigned on insert. Because equality ignores it, saving an authority that sits in a hash set
     * does not change its hash.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Exclude
    private Long authorityId;

    private String authorityKey;

    private Long authorityNKey;

    private String name;

    private String invoiceDescription;

    private String description;

    private String companyKey;

    private Long companyNKey;

    private String productGroup;

    private String regionCode;

    private String registrationMask;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    /**
     * Stored by the IHasAuthority.AuthorityLevel constant name, so renaming a constant stops saved
     * rows from loading.
     */
    @Enumerated(EnumType.STRING)
    private IHasAuthority.AuthorityLevel adminZoneLevel;

    @Enumerated(EnumType.STRING)
    private IHasAuthority.AuthorityLevel effectiveZoneLevel;

    private String authorityType;

    private String locationCode;

    @Column(precision = 38, scale = 10)
    private BigDecimal distanceSalesThreshold;

    private Boolean isTemplate;

    private Boolean isCustomAuthority;

    private String erpTaxCode;

    @Enumerated(EnumType.STRING)
    private ContentType contentType;

    private String unitOfMeasureCode;

    private String officialName;

    private String authorityCategory;

    /**
     * Every non-id field, this one included, feeds hashCode. Changing any of them, such as batchId
     * or activityCode, while the object is in a hash set leaves it under its old hash, where
     * contains and remove miss it.
     */
    private Long batchId;

    private Long extractId;

    private Long extractRegionId;

    private Long contentVersion;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    @Override
    public String findAuthorityType() {
        return authorityType;
    }

    @Override
    public String findAuthorityKey() {
        return authorityKey;
    }
}
