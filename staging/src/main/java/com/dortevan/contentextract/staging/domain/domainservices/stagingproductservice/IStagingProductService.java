package com.dortevan.contentextract.staging.domain.domainservices.stagingproductservice;

import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.IStagingDataCommon;
import com.dortevan.persistencelayer.entities.STGProduct;

import java.util.List;

/**
 * Stages products for one extract in two steps. createProducts builds the products and holds them
 * in memory by extract ID. persistProducts writes a given list. getAccumulatedProducts returns
 * what createProducts last built for that extract, so createProducts has to run first.
 */
public interface IStagingProductService extends IStagingDataCommon {

    /**
     * Get the number of distinct product categories from the source tables.
     *
     * @param batchId Current batch ID
     * @param extractConfiguration the extract configuration
     * @return number of distinct product categories in source tables.
     */
    Long getProductCategoryNum(Long batchId, ExtractConfiguration extractConfiguration);

    /**
     * Create the staging products for the extract and keep them as accumulated products.
     *
     * @param batchId Current batch ID
     * @param extractConfiguration the extract configuration
     * @param contentVersion current content version
     */
    void createProducts(Long batchId, ExtractConfiguration extractConfiguration, Long contentVersion);

    /**
     * Persist the products to the staging table.
     *
     * @param stgProducts List of products to be persisted
     */
    void persistProducts(List<STGProduct> stgProducts);

    /**
     * Get hold of the accumulated products. These can be used in further processing or to build the target object for serialization.
     *
     * @return List of products which were current as of the processing of this extract.
     */
    List<STGProduct> getAccumulatedProducts(Long extractId);
}
