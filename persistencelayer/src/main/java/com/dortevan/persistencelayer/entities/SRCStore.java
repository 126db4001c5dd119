/*
 * Maps one SRC_STORE row: a store for a company with its name, active flag, notes, address parts
 * from country down to postal4, and audit dates. Lombok's equals and hashCode cover every field,
 * the unstored linkedStgAddressKey included, so setting that key changes equality.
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
import javax.persistence.Transient;

import lombok.Data;

@Data
@Entity
@Table(name = "SRC_STORE")
public class SRCStore {

    /**
     * Null before insert, so an unsaved store and a loaded one with otherwise equal fields are not
     * equal.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long srcStoreId;

    private String storeKey;

    private Long storeNKey;

    private String companyKey;

    private Long companyNKey;

    private String name;

    private Boolean active;

    private String notes;

    private String country;

    private String province;

    private String district;

    private String state;

    private String county;

    private String city;

    private String postal;

    private String postal4;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    /** Key of the STGLocation chosen for the store during staging; not stored. */
    @Transient
    private String linkedStgAddressKey;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
