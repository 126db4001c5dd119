package com.dortevan.contentextract.staging.domain.domainservices.stagingstorelocationservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;

public interface IStagingStoreLocationService extends IStagingDataCommon {

    /**
     * Builds and saves the region's STG store locations and their STG locations.
     */
    void createStoreLocations(Long batchId, ExtractConfiguration extractConfiguration,
            ExtractConfigRegion extractConfigRegion, Long contentVersion);
}
