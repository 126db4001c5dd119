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
import lombok.EqualsAndHashCode;

/**
 * Value equality without the id: a product staged by two regions is saved once.
 */
@Data
@Entity
@Table(name = "STG_PRODUCT")
public class STGProduct {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Exclude
    private Long productId;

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

    private Long extractId;

    private Long batchId;

    private String productCategoryName;

    private String description;

    private Long contentVersion;

    private String productMapGroupCompany;

    private String productMapGroupName;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    /**
     * The product's category key for every mapping method: the auth-product treatments store
     * that key, as category key or as product key depending on the method.
     */
    public String getMappingKey(final String treatmentMappingMethod) {
        return productCategoryKey;
    }
}
