/*
 * Maps SRC_RULE_QUALIFIER rows that hold only a database-generated id and a batchId. Lombok
 * equality compares both.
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
@Table(name = "SRC_RULE_QUALIFIER")
public class SRCRuleQualifier {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long ruleQualifierId;

    private Long batchId;
}
