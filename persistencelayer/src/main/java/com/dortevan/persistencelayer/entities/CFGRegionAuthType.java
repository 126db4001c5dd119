/*
 * JPA entity for CFG_REGION_AUTH_TYPE: one authorityType attached to the region named by
 * extractRegionId.
 */
package com.dortevan.persistencelayer.entities;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "CFG_REGION_AUTH_TYPE")
public class CFGRegionAuthType {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long regionAuthTypeId;

    private String authorityType;

    private Long extractRegionId;

    private LocalDateTime lastUpdateDate;
}
