package com.dortevan.contentextract.staging.domain;

import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.CFGProdMapGroup;
import com.dortevan.persistencelayer.entities.CFGStoreCompany;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * One extract's configuration: the extract row (may be null), store companies, product map
 * groups and regions. The builder leaves each list non-null and mutable.
 */
@Getter
@Builder
public class ExtractConfiguration {

	private Long extractId;

	private CFGExtract extract;

	@Builder.Default
	private List<CFGStoreCompany> storeCompanies = new ArrayList<>();

	@Builder.Default
	private List<CFGProdMapGroup> productMapGroups = new ArrayList<>();

	@Builder.Default
	private List<ExtractConfigRegion> regions = new ArrayList<>();
}
