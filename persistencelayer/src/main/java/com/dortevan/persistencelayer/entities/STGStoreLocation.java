/*
 * Maps one STG_STORE_LOCATION row joining a store to a location by their keys and NKeys. It
 * repeats the store's company, name, active flag, notes and address parts from country to postal4.
 * It has no builder and no equals, so it is filled through setters and compared by identity.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity
@Table(name = "STG_STORE_LOCATION")
public class STGStoreLocation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long storeLocationId;

    /**
     * This key and locationKey both allow 1000 characters, the same length STGLocation declares
     * for its locationKey, so a key value from that table fits here too.
     */
    @Column(length = 1000)
    private String storeLocationKey;

    private Long storeLocationNKey;

    private Long extractId;

    @Column(length = 1000)
    private String locationKey;

    private Long locationNKey;

    private String storeKey;

    private Long storeNKey;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long batchId;

    private String companyKey;

    private Long companyNKey;

    private String name;

    private Boolean active;

    private String notes;

    private String country;

    private String district;

    private String province;

    private String state;

    private String county;

    private String city;

    private String postal;

    private String postal4;

    private Long contentVersion;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
