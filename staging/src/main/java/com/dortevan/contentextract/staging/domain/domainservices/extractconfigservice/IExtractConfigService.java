/*
 * Contract for loading an extract's configuration for a batch, deleting it, listing all extract
 * ids, finding its newest update time and loading its regions.
 */
package com.dortevan.contentextract.staging.domain.domainservices.extractconfigservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

public interface IExtractConfigService {
    /**
     * Empty when the extract has no data at all.
     */
    Optional<ExtractConfiguration> findExtractConfiguration(Long extractID, Long batchId);

    void deleteExtractConfiguration(Long extractID);

    List<Long> getAllExtractIds();

    Optional<LocalDateTime> findLatestLastUpdateDate(Long extractId);

    List<ExtractConfigRegion> getAllExtractRegions(Long extractId);
}
