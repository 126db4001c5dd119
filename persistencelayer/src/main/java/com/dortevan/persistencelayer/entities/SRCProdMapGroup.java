/*
 * Maps one row of the SRC_PROD_MAP_GROUP table through JPA. Lombok generates the accessors,
 * toString, and an equals and hashCode that cover every field, the id included.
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

import lombok.Data;

@Data
@Entity
@Table(name = "SRC_PROD_MAP_GROUP")
public class SRCProdMapGroup {

    /**
     * Null until the entity is inserted, when the database identity column assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long srcProdMapGroupId;

    private String productMapGroupKey;

    private String companyKey;

    private String name;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
