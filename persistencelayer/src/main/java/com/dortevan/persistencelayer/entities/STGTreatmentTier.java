/*
 * JPA entity for one tier of a treatment: a tier order, low and high amount bounds, a rate and a
 * flat fee, with every amount at precision 38 and scale 10. The tier holds no reference to a
 * treatment object; STGTreatment reads its tier list through a read-only join column on this same
 * treatment_id column.
 */
package com.dortevan.persistencelayer.entities;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * Linked to its treatment only by the treatmentId value.
 */
@Getter
@Setter
@ToString
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "STG_TREATMENT_TIER")
public class STGTreatmentTier implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long treatmentTierId;

    /**
     * Must hold the saved treatment's generated id when the tier is written; the tests take that
     * id from the result of the treatment save.
     */
    @Column(name = "treatment_id")
    private Long treatmentId;

    private Long tierOrder;

    @Column(precision = 38, scale = 10)
    private BigDecimal amountLow;

    @Column(precision = 38, scale = 10)
    private BigDecimal amountHigh;

    @Column(precision = 38, scale = 10)
    private BigDecimal rate;

    @Column(precision = 38, scale = 10)
    private BigDecimal flatFee;

    /**
     * Keeps the tier id, so a copy still names the same row.
     */
    public STGTreatmentTier(final STGTreatmentTier other) {
        this(other.treatmentTierId, other.treatmentId, other.tierOrder, other.amountLow, other.amountHigh,
                other.rate, other.flatFee);
    }
}
