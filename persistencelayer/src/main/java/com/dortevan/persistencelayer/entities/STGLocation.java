/*
 * Maps one STG_LOCATION row: a location for a company and jurisdiction, given as address parts
 * from country to postal4. Each part has 2-char, 3-char, FIPS and ISO variants, and the row adds a
 * postal range, a default flag and a tax parent key. getLocKeyWithoutComp joins the main address
 * parts into one colon-separated key. The builder lets callers derive a changed copy of a location
 * before saving it.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Column;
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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Value equality without the id: the location sets keep one of each equal location. Every field
 * is declared here so that toBuilder() copies all of them.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "STG_LOCATION")
public class STGLocation {

    /**
     * Assigned on insert. Since equality skips it, saving a location held in a hash set keeps its
     * hash unchanged.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Exclude
    private Long locationId;

    /**
     * Allows up to 1000 characters instead of the 255-character default.
     */
    @Column(length = 1000)
    private String locationKey;

    private Long locationNKey;

    private Long extractId;

    private Long batchId;

    private String companyKey;

    private Long companyNKey;

    private Long jurisdictionNKey;

    private String country;

    private String country2Char;

    private String country3Char;

    private String countryFips;

    private String countryIso;

    private Long contentVersion;

    /**
     * Kept by constant name, so rows saved under a renamed ActivityCode constant no longer load.
     */
    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    private String province;

    private String province2Char;

    private String province3Char;

    private String provinceFips;

    private String provinceIso;

    private String district;

    private String district2Char;

    private String district3Char;

    private String districtFips;

    private String districtIso;

    private String state;

    private String state2Char;

    private String state3Char;

    private String stateFips;

    private String stateIso;

    private String county;

    private String county2Char;

    private String county3Char;

    private String countyFips;

    private String countyIso;

    private String city;

    private String city2Char;

    private String city3Char;

    private String cityFips;

    private String cityIso;

    private String postal;

    private String postal2Char;

    private String postal3Char;

    private String postalFips;

    private String postalIso;

    private String postal4;

    private String postal42Char;

    private String postal43Char;

    private String postal4Fips;

    private String postal4Iso;

    private Boolean isDefault;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private String taxParentJurLocKey;

    private String postalRangeMin;

    private String postalRangeMax;

    /**
     * The location key without the company: country to postal range max, nulls skipped, joined
     * with ":". Never null.
     */
    public String getLocKeyWithoutComp() {
        // Only the ten main parts take part, not the 2-char, 3-char, FIPS or ISO variants. For
        // example, country "US", state "WA", city "SEATTLE" and postal "98101" with the rest null
        // give "US:WA:SEATTLE:98101", and all ten null give an empty string. Skipped parts leave
        // no gap, so the key alone does not show which level a part came from.
        return Stream.of(country, province, district, state, county, city, postal, postal4,
                postalRangeMin, postalRangeMax)
                .filter(Objects::nonNull).collect(Collectors.joining(":"));
    }
}
