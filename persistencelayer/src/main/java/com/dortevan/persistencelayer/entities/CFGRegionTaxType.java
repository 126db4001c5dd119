/*
 * JPA entity for CFG_REGION_TAX_TYPE: one taxType attached to the region named by extractRegionId.
 */
package com.dortevan.persistencelayer.entities;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "CFG_REGION_TAX_TYPE")
public class CFGRegionTaxType {

    /**
     * Set by the database on insert; null on a new instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long regionTaxTypeId;

    private String taxType;

    private Long extractRegionId;

    private LocalDateTime lastUpdateDate;
}
