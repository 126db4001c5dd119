/*
 * Maps one SRC_PRODUCT_CATEGORY row. Lombok supplies the builder and both constructors: the
 * no-argument one JPA needs to instantiate loaded rows, and the all-argument one the builder
 * calls.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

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
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "SRC_PRODUCT_CATEGORY")
public class SRCProductCategory {

    /**
     * Stays null on builder-made objects until they are saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long srcProductCategoryId;

    private String productCategoryKey;

    private String name;

    private String description;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
