/*
 * Maps one SRC_RATE row: a rate, flat fee and maximum amount for an authority and company over a
 * date range, plus three unstored fields filled in during staging. copyEntity builds the copy from
 * toBuilder but gives it a new list holding the same tier objects. Adding or removing tiers on the
 * copy therefore leaves the original's list alone, while edits to a shared SRCRateTier or to
 * associatedRule show through both.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.IHasEffectiveDateRange;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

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
@Table(name = "SRC_RATE")
public class SRCRate implements IHasEffectiveDateRange {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long rateId;

    private String rateKey;

    private Long rateNKey;

    private String companyKey;

    private Long companyNKey;

    private String authorityKey;

    private Long authorityNKey;

    private Boolean isLocal;

    private String rateCode;

    /**
     * Declared as 38 digits with 10 after the decimal point, so a rate of 0.0725 or a fee of
     * 1250.5 fits exactly.
     */
    @Column(precision = 38, scale = 10)
    private BigDecimal rate;

    @Column(precision = 38, scale = 10)
    private BigDecimal flatFee;

    @Column(precision = 38, scale = 10)
    private BigDecimal maxAmount;

    private String splitType;

    private String splitAmountType;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    /** Rule the rate is applied for; not stored. */
    @Transient
    private SRCRule associatedRule;

    /** Tiers attached during staging; null on loaded rows. */
    @Transient
    private List<SRCRateTier> rateTiers;

    /** Merge precedence label; not stored. */
    @Transient
    private String precedence;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IHasEffectiveDateRange> T copyEntity() {
        // Without the explicit rateTiers, toBuilder would hand the same list instance to the copy.
        // A null list stays null.
        return (T) toBuilder()
            .rateTiers(rateTiers == null ? null : new ArrayList<>(rateTiers))
            .build();
    }
}
