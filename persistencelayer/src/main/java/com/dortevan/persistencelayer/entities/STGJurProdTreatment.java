/*
 * Maps one STG_JUR_PROD_TREATMENT row tying a jurisdiction and a product or category to a
 * treatment group for a tax type and authority type over a date range. Its builder has no
 * toBuilder. Only getters, setters and toString are generated, so instances compare by identity.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Linked to its group by treatmentGroupKey/NKey values, not by an association.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "STG_JUR_PROD_TREATMENT")
public class STGJurProdTreatment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long jurProdTreatmentId;

    private Long jurProdTreatmentNKey;

    private Long extractId;

    /**
     * The jurisdiction is held only by its numeric key; no string jurisdiction key field exists
     * here.
     */
    private Long jurisdictionNKey;

    private String productCategoryKey;

    private Long productCategoryNKey;

    private String productKey;

    private Long productNKey;

    private String treatmentGroupKey;

    private Long treatmentGroupNKey;

    private String taxType;

    private String authorityType;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private Long batchId;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long extractRegionId;

    private Long contentVersion;

    /**
     * Stored by constant name, not by ordinal.
     */
    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
