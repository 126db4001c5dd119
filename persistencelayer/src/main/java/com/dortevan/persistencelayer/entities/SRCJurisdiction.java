/*
 * JPA entity for SRC_JURISDICTION, holding only a generated id and the batchId of the load that
 * wrote it.
 */
package com.dortevan.persistencelayer.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "SRC_JURISDICTION")
public class SRCJurisdiction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long jurisdictionId;

    private Long batchId;
}
