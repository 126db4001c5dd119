package com.dortevan.contentextract.staging.domain.domainservices;

public interface IStagingDataCommon {
    void deleteAllStagingData(Long id);

    void deletePreviousContent(Long batchId, Long extractConfigId);

    void deleteStagingData(Long batchId, Long extractConfigId);
}
