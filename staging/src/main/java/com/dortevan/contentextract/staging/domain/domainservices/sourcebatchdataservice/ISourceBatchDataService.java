/*
 * Contract for deleting staged source batches up to an id, minus exclusions.
 */
package com.dortevan.contentextract.staging.domain.domainservices.sourcebatchdataservice;

import java.util.List;

public interface ISourceBatchDataService
{
    void deleteBatchesUpToInclusive(Long batchId, List<Long> doNotDeleteFromLog);
}
