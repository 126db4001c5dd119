/*
 * JPA entity for CFG_ELEMENT_VALUE: an element and its elementValue within the region named by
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
@Table(name = "CFG_ELEMENT_VALUE")
public class CFGElementValue {

    /**
     * Filled in by the database on insert, so it is null on a new instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long elementValueId;

    private String element;

    private String elementValue;

    private Long extractRegionId;

    private LocalDateTime lastUpdateDate;
}
