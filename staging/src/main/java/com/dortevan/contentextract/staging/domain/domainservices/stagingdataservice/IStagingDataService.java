/*
 * Contract for staging a whole extract batch: processBatch runs the staging steps for one batch
 * and content version, alongside the inherited delete operations.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingdataservice;

import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;

public interface IStagingDataService extends IStagingDataCommon{
    void processBatch(ExtractConfiguration extractConfiguration, Long batchId, Long contentVersion);
}
