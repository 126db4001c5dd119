/*
 * JPA entity for one row linking a treatment group to a treatment. Both sides are held as plain
 * key and NKey columns with no JPA association, so nothing is loaded or cascaded through them and
 * links are matched by value. With no Lombok equality annotation, equals is object identity.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Member of a treatment group, linked to it by treatmentGroupKey/NKey values.
 */
@Getter
@Setter
@ToString
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "STG_TREATMENT_GROUP_TREATMENT")
public class STGTreatmentGroupTreatment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long treatmentGroupTreatmentId;

    /**
     * 4000 characters, the same as treatmentKey below and the treatment's own treatmentKey column.
     */
    @Column(length = 4000)
    private String treatmentGroupTreatmentKey;

    private Long treatmentGroupTreatmentNKey;

    /**
     * Default column length, as on the group's own treatmentGroupKey.
     */
    private String treatmentGroupKey;

    private Long treatmentGroupNKey;

    @Column(length = 4000)
    private String treatmentKey;

    private Long treatmentNKey;

    private Long extractId;

    private Long batchId;

    private Long regionId;

    private Long contentVersion;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;
}
