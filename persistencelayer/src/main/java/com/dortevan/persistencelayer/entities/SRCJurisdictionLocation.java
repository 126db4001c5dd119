/*
 * JPA entity for SRC_JURISDICTION_LOCATION: one location of a company within a jurisdiction,
 * written by a batch. For each of eight levels (country, province, district, state, county, city,
 * postal and postal4) it holds a name plus 2Char, 3Char, Fips and Iso variants. These are followed
 * by a default flag, a tax parent key and a numeric postal4 range.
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
@Table(name = "SRC_JURISDICTION_LOCATION")
public class SRCJurisdictionLocation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long jurisdictionLocationId;

    private String jurisdictionLocationKey;

    private Long jurisdictionLocationNKey;

    private String companyKey;

    private Long companyNKey;

    /**
     * Only the numeric NKey ties the location to its jurisdiction, as in SRCJurisdictionAuthority.
     */
    private Long jurisdictionNKey;

    private String countryName;

    private String country2Char;

    private String country3Char;

    private String countryFips;

    private String countryIso;

    private String provinceName;

    private String province2Char;

    private String province3Char;

    private String provinceFips;

    private String provinceIso;

    private String districtName;

    private String district2Char;

    private String district3Char;

    private String districtFips;

    private String districtIso;

    private String stateName;

    private String state2Char;

    private String state3Char;

    private String stateFips;

    private String stateIso;

    private String countyName;

    private String county2Char;

    private String county3Char;

    private String countyFips;

    private String countyIso;

    private String cityName;

    private String city2Char;

    private String city3Char;

    private String cityFips;

    private String cityIso;

    private String postalName;

    private String postal2Char;

    private String postal3Char;

    private String postalFips;

    private String postalIso;

    private String postal4Name;

    private String postal42Char;

    private String postal43Char;

    private String postal4Fips;

    private String postal4Iso;

    /**
     * A Boolean, so it may be null as well as true or false.
     */
    private Boolean defaultFlag;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private String taxParentJurLocKey;

    /**
     * Both bounds are held as Long, so any leading zeros of a postal4 code are lost; compare them
     * as numbers, not strings.
     */
    private Long postal4RangeMin;

    private Long postal4RangeMax;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
