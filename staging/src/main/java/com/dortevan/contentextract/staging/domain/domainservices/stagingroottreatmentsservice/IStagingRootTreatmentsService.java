package com.dortevan.contentextract.staging.domain.domainservices.stagingroottreatmentsservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;
import com.dortevan.persistencelayer.entities.CFGElementValue;
import com.dortevan.persistencelayer.entities.SRCRule;
import com.dortevan.persistencelayer.entities.STGAuthProdTreatment;
import com.dortevan.persistencelayer.entities.STGProduct;
import com.dortevan.persistencelayer.entities.STGTreatment;

import java.util.Collection;
import java.util.List;

/**
 * Contract to define operations for services related to treatment record create/update.
 */
public interface IStagingRootTreatmentsService extends IStagingDataCommon {

    /**
     * Create and Update STGTreatment and STGAuthProdTreatment.
     * @param batchId batch ID that represents the current content version
     * @param extractConfig custom extract configuration holding the auth IDs, company IDs, etc.
     * @param extractConfigRegion to hold all taxType cfgElementValues
     * @param contentVersion content version
     * @param products all active products that matches the region tag in extract config.
     */
    void createStgTreatmentsAndStgAuthProdTreatments(Long batchId,
                                                     ExtractConfiguration extractConfig,
                                                     ExtractConfigRegion extractConfigRegion,
                                                     Long contentVersion,
                                                     List<STGProduct> products);

    /**
     * Gets the accumulated root treatments staged for this extract.
     *
     * @param extractId Extract ID of the treatments to be retrieved.
     * @return Collection of STGTreatment objects staged for this extract
     */
    Collection<STGTreatment> getAccumulatedRootTreatments(Long extractId);

    /**
     * Gets the accumulated authProductTreatments staged for this extract.
     *
     * @param extractId Extract ID of the treatments to be retrieved.
     * @return Collection of STGAuthProdTreatment objects staged for this extract
     */
    Collection<STGAuthProdTreatment> getAccumulatedAuthProdTreatments(Long extractId);

    /**
     * Persists a List of STGAuthProdTreatment to the staging table.  Also, uses the deltas to identify the
     * oldStgAuthProdTreatment row that matches the deltas and deactivates them as well.
     *
     * @param stgAuthProdTreatments The list of STGAuthProdTreatment objects to persist.
     * @param extractId ID of the extract the rows belong to
     */
    void persistAuthProdTreatments(List<STGAuthProdTreatment> stgAuthProdTreatments, Long extractId);

    /**
     * Persists a List of STGTreatment to the staging table.
     *
     * @param stgTreatments The list of STGTreatment objects to persist.
     */
    void persistTreatments(List<STGTreatment> stgTreatments);

    /**
     * Helper method to check if a rule is for a certain tax type.
     * @return true if the rule data matches any of the cfgElementValues, false if not.
     */
    boolean ruleMatchesCfgElementValues(SRCRule rule, List<CFGElementValue> cfgElementValues);
}
