/*
 * JPA entity for SRC_COMPANY: one company written by a batch, with its string and numeric keys, a
 * parent company key, and four provider keys split into US and international, custom data and
 * content.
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
@Table(name = "SRC_COMPANY")
public class SRCCompany {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long companyId;

    private String companyKey;

    private Long companyNKey;

    private String name;

    private String parentCompanyKey;

    private String usCustomDataProviderKey;

    private String usContentProviderKey;

    private String intlCustomDataProviderKey;

    private String intlContentProviderKey;

    /**
     * A plain id rather than a relation; activityCode below is stored by constant name.
     */
    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
