package com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;
import com.dortevan.persistencelayer.entities.SRCJurisdictionLocation;
import com.dortevan.persistencelayer.entities.STGLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service providing methods related to operations within the STGLocation table.
 * @see IStagingDataCommon
 *
 */
public interface IStagingLocationService extends IStagingDataCommon {

    /**
     * Method will provide the eligible set of states/locations for an extract.
     * @param batchId - current batch Id
     * @param extractConfiguration - data object representing ExtractConfiguration(EXTRConfiguration) table
     * @param extractRegion - region to restrict the set of locations
     * @param metaData - map of codes and descriptions to pass to service class
     * @param contentVersion - content version
     * @return - set of eligible locations for the extract
     */
    Set<STGLocation> getEligibleLocations(Long batchId, ExtractConfiguration extractConfiguration,
        ExtractConfigRegion extractRegion, Map<String, String> metaData, Long contentVersion);

    /**
     * Method will retrieve number of distinct locations for a given extract.
     * @param extractConfiguration - current extract configuration
     * @return - count representing number of distinct states/locations
     */
    int getStatesNumberOfExtract(ExtractConfiguration extractConfiguration);

    /**
     * Method will save the locations for an extract.
     * @param locations - set of locations to be added
     * @param batchId - batch Id that the locations will belong to
     * @param extract - current extract
     * @param region - region under the extract
     * @param contentVersion - content version
     */
    void saveLocations(final Set<STGLocation> locations, final Long batchId, final ExtractConfiguration extract,
        final ExtractConfigRegion region, final Long contentVersion);

    /**
     * Method will retrieve the STGLocation records from the staging table for an extract.
     * @param extractId - extract Id which identifies the staging elements that are needed
     * @return - set of staged locations
     */
    Set<STGLocation> getAccumulatedLocations(final Long extractId);

    /**
     * Method will create a STGLocation from the SRCJurisdictionLocation that is passed into it
     * @param jurisdictionLocation - jurisdictionLocation to use for the creation of STGLocation object
     * @param extractConfiguration - current extract configuration
     * @param batchId - current batch Id
     * @param includeOverride - copy every location level regardless of the extract's include flags
     * @param contentVersion - content version
     * @return - the created STGLocation
     */
    STGLocation createStagingLocation(final SRCJurisdictionLocation jurisdictionLocation,
        final ExtractConfiguration extractConfiguration, final Long batchId, final boolean includeOverride,
        final Long contentVersion);

    /**
     * Method will set the location keys of the given locations.
     * @param locations List of STGLocations to retrieve LocationKeys
     */
    void setLocationKeys(final List<STGLocation> locations);

}
