/*
 * JPA entity for one staging treatment row: its natural key and NKey, load bookkeeping (region,
 * extract, batch, content version, creation and update times, activity code), pricing values such
 * as rate, flat fee, basis percent and max amount, and the tier rows read with it. Lombok
 * generates accessors, a builder with toBuilder, and no-args and all-args constructors. The copy
 * constructor feeds the all-args one, so a copy shares no tier list with its source.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equal treatment keys are equal treatments. The tiers are written only when the saved treatment
 * is merged (cascade MERGE); the join column is read-only, each tier carries its treatmentId.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "STG_TREATMENT")
public class STGTreatment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database's identity column on insert, so a treatment built in memory has a
     * null id until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long treatmentId;

    @EqualsAndHashCode.Include
    @Column(length = 4000)
    private String treatmentKey;

    private Long treatmentNKey;

    private Long regionId;

    private Long extractId;

    private Long batchId;

    private Long contentVersion;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    /**
     * Precision 38 with scale 10 leaves 28 digits before the point, so a value such as 0.0725 is
     * kept exactly.
     */
    @Column(precision = 38, scale = 10)
    private BigDecimal rate;

    @Column(precision = 38, scale = 10)
    private BigDecimal flatFee;

    private String splitType;

    private String splitAmountType;

    private String displayName;

    @Column(precision = 38, scale = 10)
    private BigDecimal basisPercent;

    @Column(precision = 38, scale = 10)
    private BigDecimal maxAmount;

    private String calculationMethod;

    @Column(length = 4000)
    private String ruleId;

    @Column(length = 4000)
    private String rateId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    @OneToMany(cascade = CascadeType.MERGE, fetch = FetchType.EAGER)
    @JoinColumn(name = "treatment_id", insertable = false, updatable = false)
    @Builder.Default
    @ToString.Exclude
    private List<STGTreatmentTier> treatmentTiers = new ArrayList<>();

    /**
     * Copies every field; the tiers are copied too, into a new list.
     */
    public STGTreatment(final STGTreatment other) {
        // Arguments follow the field declaration order that the all-args constructor takes, so a
        // new field must go in the same place here; other's tier list must be non-null, since it
        // is streamed.
        this(other.treatmentId, other.treatmentKey, other.treatmentNKey, other.regionId, other.extractId,
                other.batchId, other.contentVersion, other.creationDate, other.lastUpdateDate, other.rate,
                other.flatFee, other.splitType, other.splitAmountType, other.displayName, other.basisPercent,
                other.maxAmount, other.calculationMethod, other.ruleId, other.rateId, other.activityCode,
                other.treatmentTiers.stream().map(STGTreatmentTier::new)
                        .collect(Collectors.toCollection(ArrayList::new)));
    }
}
