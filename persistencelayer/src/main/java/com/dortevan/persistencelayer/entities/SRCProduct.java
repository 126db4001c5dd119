/*
 * Holds one SRC_PRODUCT row as a JPA entity. The product, its map group, company and category each
 * carry a string key next to a numeric NKey, alongside validity and audit timestamps.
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
@Table(name = "SRC_PRODUCT")
public class SRCProduct {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long srcProductId;

    private String productKey;

    private Long productNKey;

    private String productMapGroupKey;

    private Long productMapGroupNKey;

    private String companyKey;

    private Long companyNKey;

    private String sourceProductCode;

    private String productCategoryKey;

    private Long productCategoryNKey;

    private String productGroupName;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private Long batchId;

    /**
     * Stored by constant name, so reordering ActivityCode constants is harmless but renaming one
     * makes rows saved under the old name fail to load.
     */
    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
