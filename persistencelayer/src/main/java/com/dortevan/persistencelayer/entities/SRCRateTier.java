/*
 * Maps one SRC_RATE_TIER row: an amount band from amountLow to amountHigh with its own rate and
 * flat fee. It is tied to its rate only through the rateKey and rateNKey values, with no JPA
 * association, so loading a tier never loads an SRCRate.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "SRC_RATE_TIER")
public class SRCRateTier {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long rateTierId;

    private String rateTierKey;

    private Long rateTierNKey;

    private String rateKey;

    private Long rateNKey;

    /**
     * Band edges use the same 38-digit, 10-decimal declaration as the rate columns, e.g. 10000.00
     * to 49999.99.
     */
    @Column(precision = 38, scale = 10)
    private BigDecimal amountLow;

    @Column(precision = 38, scale = 10)
    private BigDecimal amountHigh;

    @Column(precision = 38, scale = 10)
    private BigDecimal rate;

    @Column(precision = 38, scale = 10)
    private BigDecimal flatFee;

    private String rateCode;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
