package com.dortevan.persistencelayer.entities;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "CFG_REGION")
public class CFGRegion {

    @Id
    private Long extractRegionId;

    private Long extractId;

    /** Country name, upper case as in SRCJurisdictionLocation.countryName (e.g. "UNITED STATES"). */
    private String country;

    private String displayNameDefault;

    private LocalDateTime lastUpdateDate;
}
