/*
 * JPA entity for CFG_DISP_EXCEPTION: a displayName set against an authorityKey within the region
 * named by extractRegionId.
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
@Table(name = "CFG_DISP_EXCEPTION")
public class CFGDispException {

    /**
     * Filled in by the database on insert, so it is null on a new instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long dispExceptionId;

    private String authorityKey;

    private String displayName;

    private Long extractRegionId;

    private LocalDateTime lastUpdateDate;
}
