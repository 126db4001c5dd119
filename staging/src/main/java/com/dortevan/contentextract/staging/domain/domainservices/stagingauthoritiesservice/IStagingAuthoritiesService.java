package com.dortevan.contentextract.staging.domain.domainservices.stagingauthoritiesservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;
import com.dortevan.persistencelayer.entities.SRCAuthority;
import com.dortevan.persistencelayer.entities.SRCEstablishment;
import com.dortevan.persistencelayer.entities.STGAuthority;
import com.dortevan.persistencelayer.entities.STGJurisdiction;
import com.dortevan.persistencelayer.entities.STGJurisdictionAdminAuthority;
import com.dortevan.persistencelayer.entities.STGJurisdictionAuthority;
import com.dortevan.persistencelayer.entities.util.IHasAuthority;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and reads staging authority, jurisdiction authority and admin jurisdiction authority
 * data, all scoped by batch id.
 */
public interface IStagingAuthoritiesService extends IStagingDataCommon
{
    /**
     * Creates the authorities and JUR authorities.
     *
     * @param batchId the batch id
     * @param extractConfiguration the extract configuration
     * @param extractConfigRegion the extract config region
     * @param contentVersion the content version
     */
    void createAuthoritiesAndJurAuthorities(Long batchId,
            ExtractConfiguration extractConfiguration, ExtractConfigRegion extractConfigRegion,
            Long contentVersion);
    
    Collection<STGAuthority> getCandidateAuthorities(Long extractId);

    Collection<STGJurisdictionAuthority> getCandidateJurisdictionAuths(Long extractId);

    /**
     * Admin jurisdiction authorities are created by this separate call, not by
     * createAuthoritiesAndJurAuthorities.
     */
    void createAdminJurAuthorities(Long batchId, ExtractConfiguration extractConfiguration,
            ExtractConfigRegion extractConfigRegion, Long contentVersion);

    /**
     * Each Long key maps to a list of admin authorities. Because the result is a
     * ConcurrentHashMap, it can hold no null key or null value.
     */
    ConcurrentHashMap<Long, List<STGJurisdictionAdminAuthority>> getCandidateAdminJurisdictionAuths(
            Long extractId);

    /**
     * Retrieve candidate juricsdiction authorities ordered.
     * 
     * @param extractId Extract Id.
     * @return Retrieved staging juricsdiction authorities.
     */
    Collection<STGJurisdictionAuthority> getCandidateJurisdictionAuthsForOrder(Long extractId);

    /**
     * Gets the establishment ranges.
     *
     * @param batchId the batch id
     * @param extractConfiguration the extract configuration
     * @param authority the authority
     * @param jurisdiction the jurisdiction
     * @return the establishment ranges
     */
    List<SRCEstablishment> getEstablishmentRanges(Long batchId,
            ExtractConfiguration extractConfiguration, IHasAuthority authority,
            STGJurisdiction jurisdiction);
    
    List<STGJurisdictionAdminAuthority> getJurAdminAuth(Long extractId,
            STGJurisdiction stgJurisdiction);

    SRCAuthority getSourceAuthority(Long batchId, Long authorityId);
}
