package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.StatusValue;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * One source content load. A load that finished successfully has status COMPLETE.
 */
@Data
@Entity
@Table(name = "SRC_BATCH")
public class SRCBatch {

    @Id
    private Long batchId;

    @Enumerated(EnumType.STRING)
    private StatusValue status;
}
