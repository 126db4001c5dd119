/*
 * Records one staging run in STG_EXECUTION: the extract and batch it served, start and end times,
 * a status, a message and the process id. No equals is generated, so equality is object identity.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.StatusValue;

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
@Table(name = "STG_EXECUTION")
public class STGExecution {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long stagingExecutionsId;

    private Long extractId;

    private Long batchId;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    @Enumerated(EnumType.STRING)
    private StatusValue status;

    /**
     * Allows messages of up to 10000 characters, far past the 255-character default.
     */
    @Column(length = 10000)
    private String message;

    private Long contentVersion;

    private String processId;
}
