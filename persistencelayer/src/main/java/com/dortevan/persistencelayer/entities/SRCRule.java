/*
 * Maps one SRC_RULE row: a rule for an authority, tax type and product category, with its order,
 * codes, calculation method, basis percent and exempt or no-tax flags over a date range. It is
 * Serializable as well as a JPA entity. copyEntity returns a toBuilder copy whose fields, all
 * immutable values, are shared with the original.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.IHasEffectiveDateRange;

import java.io.Serializable;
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
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "SRC_RULE")
public class SRCRule implements IHasEffectiveDateRange, Serializable {

    /**
     * Fixed so that serialized forms stay compatible when fields change. Otherwise Java derives an
     * id from the class shape, and that id changes whenever a field is added.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long ruleId;

    private String ruleKey;

    private Long companyNKey;

    private String authorityKey;

    private Long authorityNKey;

    private Boolean isLocal;

    private String taxType;

    private String productCategoryKey;

    private Long ruleOrder;

    private String code;

    private String exemptReasonCode;

    private String rateCode;

    private String calculationMethod;

    @Column(precision = 38, scale = 10)
    private BigDecimal basisPercent;

    private String invoiceDescription;

    private Boolean exempt;

    private Boolean noTax;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    /** Merge precedence label; not stored. */
    @Transient
    private String precedence;

    /**
     * Because the cast is unchecked, the caller's T must be SRCRule or a supertype. Any other
     * choice fails at the caller, not here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends IHasEffectiveDateRange> T copyEntity() {
        return (T) toBuilder().build();
    }
}
