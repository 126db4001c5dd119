/*
 * Contract for the jurisdiction step: createStagingJurisdictions builds and saves one region's
 * jurisdictions for an extract, getAccumulatedJurisdictions returns the list held in memory for an
 * extract id, and inherited methods delete staged data.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingjurisdictionservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;
import com.dortevan.persistencelayer.entities.STGJurisdiction;

import java.util.List;

public interface IStagingJurisdictionService  extends IStagingDataCommon {
    void createStagingJurisdictions(Long batchId, ExtractConfiguration extractConfiguration, ExtractConfigRegion configRegion, Long contentVersion);
    List<STGJurisdiction> getAccumulatedJurisdictions(Long extractId);
}
