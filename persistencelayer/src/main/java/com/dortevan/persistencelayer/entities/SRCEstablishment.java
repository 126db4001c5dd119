/*
 * JPA entity for SRC_ESTABLISHMENT: one establishment of a company for an authority and tax type,
 * valid from startDate to endDate and written by a batch. It implements both
 * IHasEffectiveDateRange and IHasAuthority. It can therefore pass through date-range handling and
 * through the authority handling also used for SRCAuthority.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.IHasAuthority;
import com.dortevan.persistencelayer.entities.util.IHasEffectiveDateRange;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "SRC_ESTABLISHMENT")
public class SRCEstablishment implements IHasEffectiveDateRange, IHasAuthority {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long establishmentId;

    private String establishmentKey;

    private String taxParentJurLocKey;

    private String companyKey;

    private String authorityType;

    private String authorityKey;

    /**
     * A Boolean, so null is possible as well as true and false.
     */
    private Boolean isEstablished;

    private String taxType;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long batchId;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    /** Merge precedence label; not stored. */
    @Transient
    private String precedence;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IHasEffectiveDateRange> T copyEntity() {
        // Lombok's toBuilder copies every field, including the id and precedence, so a saved copy
        // updates the same row unless the id is reset. The unchecked cast lets the caller choose
        // T.
        return (T) toBuilder().build();
    }

    @Override
    public String findAuthorityType() {
        return authorityType;
    }

    @Override
    public String findAuthorityKey() {
        return authorityKey;
    }
}
