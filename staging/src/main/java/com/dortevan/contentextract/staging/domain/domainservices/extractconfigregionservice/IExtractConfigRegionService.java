/*
 * Contract for a full and a Lite load of an extract's regions, for deleting them, and for their
 * newest update time.
 */
package com.dortevan.contentextract.staging.domain.domainservices.extractconfigregionservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

public interface IExtractConfigRegionService {
    List<ExtractConfigRegion> findExtractConfigRegions(Long extractId);

    /**
     * Regions with their state rows only.
     */
    List<ExtractConfigRegion> findExtractConfigRegionsLite(Long extractId);

    void deleteByExtractId(Long extractID);

    Optional<LocalDateTime> findLatestLastUpdateDate(Long extractId);

}
