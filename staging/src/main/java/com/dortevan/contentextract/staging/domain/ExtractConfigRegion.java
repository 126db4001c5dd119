/*
 * Holds one region's CFG rows for staging. Lombok generates getters and a builder but no setters,
 * so fields are set only through the builder, while the lists themselves can still be added to. A
 * list handed to the builder is kept as that same reference.
 */
package com.dortevan.contentextract.staging.domain;

import com.dortevan.persistencelayer.entities.CFGDispException;
import com.dortevan.persistencelayer.entities.CFGElementValue;
import com.dortevan.persistencelayer.entities.CFGRegion;
import com.dortevan.persistencelayer.entities.CFGRegionAuthType;
import com.dortevan.persistencelayer.entities.CFGRegionState;
import com.dortevan.persistencelayer.entities.CFGRegionTaxType;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * One configured region of an extract with its child lists. The builder leaves each list
 * non-null and mutable.
 */
@Getter
@Builder
public class ExtractConfigRegion {

	private Long regionId;

	private CFGRegion extractRegion;

	@Builder.Default
	private List<CFGRegionAuthType> extractRegionAuthTypes = new ArrayList<>();

	@Builder.Default
	private List<CFGRegionState> extractRegionStates = new ArrayList<>();

	@Builder.Default
	private List<CFGRegionTaxType> extractRegionTaxTypes = new ArrayList<>();

	@Builder.Default
	private List<CFGElementValue> extractElementValues = new ArrayList<>();

	@Builder.Default
	private List<CFGDispException> extractDispExceptions = new ArrayList<>();
}
