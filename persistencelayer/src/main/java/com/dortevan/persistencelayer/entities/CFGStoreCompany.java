/*
 * JPA entity for CFG_STORE_COMPANY: one companyKey attached to the extract given by extractId.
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
@Table(name = "CFG_STORE_COMPANY")
public class CFGStoreCompany {

    /**
     * Set by the database on insert; null before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long storeCompanyId;

    private String companyKey;

    private Long extractId;

    private LocalDateTime lastUpdateDate;
}
