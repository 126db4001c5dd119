package com.dortevan.contentextract.staging.domain.domainservices.stagingtreatmentsservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;
import com.dortevan.persistencelayer.entities.STGTreatment;

import java.util.List;

public interface IStagingTreatmentsService extends IStagingDataCommon {

    /**
     * Adds this region's treatments to uniqueTreatments and saves the region's treatment groups,
     * their treatments and the jurisdiction-product treatments.
     */
    void createTreatmentGroupsAndJurProdTreatments(Long batchId, ExtractConfiguration extractConfiguration,
            ExtractConfigRegion extractConfigRegion, Long contentVersion, List<STGTreatment> uniqueTreatments);
}
