/*
 * JPA entity for SRC_AUTHORITY_OPTION: a named option value for an authority, valid from startDate
 * to endDate and written by a batch. It implements IHasEffectiveDateRange, and copyEntity gives a
 * field-by-field copy through the Lombok builder.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.IHasEffectiveDateRange;

import java.time.LocalDateTime;

import javax.persistence.Column;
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
@Table(name = "SRC_AUTHORITY_OPTION")
public class SRCAuthorityOption implements IHasEffectiveDateRange {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long authorityOptionId;

    private String authorityOptionKey;

    private String authorityKey;

    /** Company key of the data provider that owns the option. */
    private String companyKey;

    private String optionName;

    /**
     * The value field is stored in column option_value rather than a column named after the field.
     */
    @Column(name = "option_value")
    private String value;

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
        // The copy keeps authorityOptionId and precedence, so saving it updates the original row
        // unless the id is cleared. A wrong T fails with ClassCastException at the caller.
        return (T) toBuilder().build();
    }
}
