/*
 * JPA entity for CFG_REGION_STATE: one state value attached to the region named by
 * extractRegionId.
 */
package com.dortevan.persistencelayer.entities;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "CFG_REGION_STATE")
public class CFGRegionState {

    /**
     * Set by the database on insert; null on a new instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long regionStateId;

    private String state;

    private Long extractRegionId;

    private LocalDateTime lastUpdateDate;
}
