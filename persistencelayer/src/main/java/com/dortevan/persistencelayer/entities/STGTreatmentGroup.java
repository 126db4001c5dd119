/*
 * JPA entity for one staging treatment group row: its key and NKey, the same extract, batch,
 * region, content version, timestamp and activity-code columns a treatment has, and an in-memory
 * list of its members. The member list is @Transient, so loading a group never fills it and saving
 * a group never writes it. The copy constructor rebuilds each member through its toBuilder, giving
 * a new member object with the same field values.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equal group NKeys are equal groups. The members are carried in memory only and saved
 * separately, before the group.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "STG_TREATMENT_GROUP")
public class STGTreatmentGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long treatmentGroupId;

    private String treatmentGroupKey;

    @EqualsAndHashCode.Include
    private Long treatmentGroupNKey;

    private Long extractId;

    private Long batchId;

    private Long regionId;

    private Long contentVersion;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    @Transient
    @Builder.Default
    private List<STGTreatmentGroupTreatment> treatmentGroupTreatments = new ArrayList<>();

    /**
     * Copies every field; the members are copied too, into a new list.
     */
    public STGTreatmentGroup(final STGTreatmentGroup other) {
        // Arguments follow the field declaration order; other's member list must be non-null,
        // since it is streamed.
        this(other.treatmentGroupId, other.treatmentGroupKey, other.treatmentGroupNKey, other.extractId,
                other.batchId, other.regionId, other.contentVersion, other.creationDate, other.lastUpdateDate,
                other.activityCode,
                other.treatmentGroupTreatments.stream().map(member -> member.toBuilder().build())
                        .collect(Collectors.toCollection(ArrayList::new)));
    }
}
