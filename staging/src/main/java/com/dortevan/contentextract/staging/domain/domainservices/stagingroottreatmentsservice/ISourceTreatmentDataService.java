package com.dortevan.contentextract.staging.domain.domainservices.stagingroottreatmentsservice;

import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCProductExempt;
import com.dortevan.persistencelayer.entities.SRCRate;
import com.dortevan.persistencelayer.entities.SRCRateTier;
import com.dortevan.persistencelayer.entities.SRCRule;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Lookups of source data as of a given batch ID, used to build treatments. Lookups that may match
 * nothing return lists. getCompany returns a single company, and SourceTreatmentDataService throws
 * ExtractProcessingException instead of returning null when none is found. getRates also takes
 * startDate and endDate. getRules takes a raw List of product category keys from the hierarchy.
 */
public interface ISourceTreatmentDataService {

    /**
     * Get rate tiers at a specific batch ID and rate key.
     *
     * @param batchId  batch ID that represents the state of data at current batch
     * @param rateKey rate key used to retrieve rate tiers
     * @return a list of rate tiers as of current batch ID
     */
    List<SRCRateTier> getRateTiers(Long batchId, String rateKey);

    /**
     * Get rates at a specific batch ID, company NKey, authority NKey, rate code, and is local.
     *
     * @param batchId batch ID that represents the state of data at current batch ID
     * @param companyNKey company NKey used to add to rate query
     * @param authorityNKey authority NKey used to add to rate query
     * @param rateCode rate code used to add to rate query
     * @param isLocal boolean used to add to rate query
     * @return a list of rates as of current batch ID
     */
    List<SRCRate> getRates(Long batchId, Long companyNKey, Long authorityNKey, String rateCode, Boolean isLocal, LocalDateTime startDate, LocalDateTime endDate);

    /**
     * Get the rules for the given company, authority, content begin date, product category hierarchy,
     * locality and tax type.
     *
     * @return a list of matching SRCRules
     */
    List<SRCRule> getRules(Long batchId, Long companyNKey, Long authorityNKey, LocalDateTime contentBeginDate, List productCategoryKeyInHrchy, Boolean isLocal, String taxType);

    /**
     * Get product exempt ranges at a specific batch ID.
     */
    List<SRCProductExempt> getProdExemptRanges(Long batchId,
                                               String productCategoryKey,
                                               String taxParentJurLocKey,
                                               String authorityType,
                                               String authorityKey,
                                               LocalDateTime contentBeginDate);

    /**
     * Get the current company.
     *
     * @param batchId current batch ID
     * @param companyKey to find the current SRCCompany from
     * @return Current SRCCompany
     */
    SRCCompany getCompany(Long batchId, String companyKey);
}
