/*
 * JPA entity for CFG_PROD_MAP_GROUP: a named group for a companyKey, owned by the extract given by
 * extractId.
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
@Table(name = "CFG_PROD_MAP_GROUP")
public class CFGProdMapGroup {

    /**
     * Filled in by the database on insert; null before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long prodMapGroupId;

    private String companyKey;

    private String name;

    private Long extractId;

    private LocalDateTime lastUpdateDate;
}
