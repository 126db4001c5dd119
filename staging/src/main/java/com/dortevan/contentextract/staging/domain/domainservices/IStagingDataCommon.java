/*
 * Declares operations that delete staging data by extract ID, some also narrowed by content
 * version.
 */
package com.dortevan.contentextract.staging.domain.domainservices;

public interface IStagingDataCommon {
    void deleteAllStagingData(Long extractId);

    void deletePreviousContent(Long contentVersion, Long extractId);

    /**
     * Parameter order is reversed from deletePreviousContent: extractId comes first.
     */
    void deleteStagingData(Long extractId, Long contentVersion);
}
