/*
 * Builds staging product rows for an extract from source product data and keeps them in memory per
 * extract until they are persisted. createProducts resolves each configured product map group to
 * its latest source group for the batch. It loads that group's current products and turns each
 * into an STGProduct marked INSERT, enriched with category and company names. The list is stored
 * under the extract ID and read back through getAccumulatedProducts, while persistProducts writes
 * a given list in bulk and the delete methods hand straight to the staging DAO.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingproductservice;

import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProdMapGroupDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProductCategoryDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProductDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGProductDao;
import com.dortevan.persistencelayer.entities.CFGProdMapGroup;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCProdMapGroup;
import com.dortevan.persistencelayer.entities.SRCProduct;
import com.dortevan.persistencelayer.entities.SRCProductCategory;
import com.dortevan.persistencelayer.entities.STGProduct;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.util.EntityManagerHelper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StagingProductService implements IStagingProductService {
    private static final Logger LOG = ESAPI.getLogger(StagingProductService.class);

    private final ISTGProductDao stgProductDao;
    private final ISRCProdMapGroupDao srcProdMapGroupDao;
    private final ISRCProductDao srcProductDao;
    private final ISRCProductCategoryDao productCategoryDao;
    private final EntityManagerHelper entityManagerHelper;
    private final ISRCCompanyDao srcCompanyDao;
    /**
     * Static, so one map is shared by every instance of the class, keyed by extract ID; each
     * constructor call replaces it with a new empty map, dropping any lists stored before. Lombok
     * generates a static getter and setter for it.
     */
    @Getter
    @Setter
    private static ConcurrentHashMap<Long, List<STGProduct>> accumulatedProductsMap ;

    @Autowired
    public StagingProductService(ISTGProductDao stgProductDao,
                                 ISRCProdMapGroupDao srcProdMapGroupDao,
                                 ISRCProductDao srcProductDao,
                                 ISRCProductCategoryDao productCategoryDao,
                                 EntityManagerHelper entityManagerHelper, ISRCCompanyDao srcCompanyDao) {
        this.stgProductDao = stgProductDao;
        this.srcProdMapGroupDao = srcProdMapGroupDao;
        this.srcProductDao = srcProductDao;
        this.productCategoryDao = productCategoryDao;
        this.entityManagerHelper = entityManagerHelper;
        this.srcCompanyDao = srcCompanyDao;
        accumulatedProductsMap = new ConcurrentHashMap<>();
    }

    @Override
    public Long getProductCategoryNum(Long batchId, ExtractConfiguration extractConfiguration) {

        List<SRCProdMapGroup> currentSrcProdMapGroups = getSourceProdMapGroups(batchId, extractConfiguration.getProductMapGroups());

        // Counts distinct category keys across the current products of all resolved groups; for
        // example, groups whose products have categories [c1, c2] and [c2, c3] give 3. Unlike
        // getNewProducts, products with a null category NKey are still counted here.
        return currentSrcProdMapGroups.stream()
                .map(prodMapGroup -> srcProductDao.findCurrentProducts(prodMapGroup.getProductMapGroupKey(), batchId))
                .filter(srcProducts -> !srcProducts.isEmpty())
                .flatMap(Collection::stream)
                .map(SRCProduct::getProductCategoryKey)
                .distinct()
                .count();
    }

    @Override
    public void createProducts(Long batchId, ExtractConfiguration extractConfiguration, Long contentVersion) {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Started to create products at: " + LocalDateTime.now());
        ArrayList<STGProduct> accumulatedProducts = new ArrayList<>();
        // The empty list is registered before any lookups, so if a lookup below throws, the map
        // still holds an empty list for this extract rather than none; a second call for the same
        // extract replaces the earlier list.
        accumulatedProductsMap.put(extractConfiguration.getExtractId(), accumulatedProducts);
        List<SRCProdMapGroup> currentSrcProdMapGroups = getSourceProdMapGroups(batchId, extractConfiguration.getProductMapGroups());
        List<STGProduct> newProducts = getNewProducts(batchId, extractConfiguration.getExtractId(), currentSrcProdMapGroups, contentVersion);
        // Filling the already registered list in place makes the products visible through
        // getAccumulatedProducts without a second put.
        accumulatedProducts.addAll(newProducts);
        LOG.info(Logger.EVENT_UNSPECIFIED, "Completed creating products at: " + LocalDateTime.now());

    }

    @Override
    public void persistProducts(List<STGProduct> stgProducts) {
        //Assign a null productId to every product before saving
        stgProducts.forEach(stgProduct -> stgProduct.setProductId(null));
        //Sort the list by productNKey
        stgProducts.sort(Comparator.comparing(STGProduct::getProductNKey));
        // The caller's list is changed in place before saving, so passing the list from
        // getAccumulatedProducts also clears IDs and reorders the accumulated products; the sort
        // throws NullPointerException if any productNKey is null, before anything is saved.
        entityManagerHelper.bulkSave(stgProducts);
    }

    @Override
    public List<STGProduct> getAccumulatedProducts(Long extractId) {
        // Returns the same list instance stored by createProducts, not a copy, or null when
        // createProducts has not run for this extract ID since the map was last replaced.
        return accumulatedProductsMap.get(extractId);
    }

    /**
     * Get the list of source product map groups.
     *
     * @param batchId            the batch ID to get the product map groups for
     * @param extractProdMapGroups Configuration object to find the product map groups for a particular company and product map group name
     * @return a list of the product map groups
     */
    private List<SRCProdMapGroup> getSourceProdMapGroups(Long batchId, List<CFGProdMapGroup> extractProdMapGroups) {
        // Each config entry is looked up by company key and name for the batch; entries with no
        // match are dropped without error, and the result keeps the configuration's order.
        return extractProdMapGroups.stream()
                .map(cfgProdMapGroup -> srcProdMapGroupDao.findLatestProdMapGroup(cfgProdMapGroup.getCompanyKey(), cfgProdMapGroup.getName(), batchId))
                .map(oSrcProdMapGroup -> oSrcProdMapGroup.orElse(null))
                .filter(Objects::nonNull)
                .peek(srcProdMapGroup -> LOG.debug(Logger.EVENT_UNSPECIFIED, "Found product map group: " + srcProdMapGroup))
                .collect(Collectors.toList());
    }

    private List<STGProduct> getNewProducts(Long batchId, Long extractId, List<SRCProdMapGroup> prodMapGroups, Long contentVersion) {
        List<STGProduct> newProducts = new ArrayList<>();
        prodMapGroups.forEach(srcProdMapGroup -> {
            // One DAO query per resolved group; products are staged in group order, then in the
            // order the DAO returns them.
            List<SRCProduct> currentProducts = srcProductDao.findCurrentProducts(srcProdMapGroup.getProductMapGroupKey(), batchId);
            for(SRCProduct srcProduct: currentProducts){
                // Products without a category NKey are logged and skipped rather than failing the
                // run; every other current product is staged.
                if(srcProduct.getProductCategoryNKey() == null){
                    LOG.error(Logger.EVENT_FAILURE, String.format("Exclude product that does not have product category nkey: %s", srcProduct));
                    continue;
                }
                newProducts.add(createStagingProduct(srcProduct, extractId, batchId, contentVersion, srcProdMapGroup));
            }
        });
        return newProducts;
    }

    private STGProduct createStagingProduct(SRCProduct srcProduct, Long extractId, Long batchId, Long contentVersion, SRCProdMapGroup prodMapGroup) {
        //Find the source product category, if not found, just use a SRCProductCategory object without any data
        SRCProductCategory productCategory = getProductCategory(srcProduct, batchId);
        // Throws ExtractProcessingException when the company is missing, which stops the whole
        // createProducts call; the lookup runs once per product, not once per group.
        String companyName = getCompanyName(batchId, prodMapGroup.getCompanyKey());

        STGProduct stgProduct = new STGProduct();
        stgProduct.setProductKey(srcProduct.getProductKey());
        stgProduct.setProductNKey(srcProduct.getProductNKey());
        stgProduct.setProductMapGroupKey(srcProduct.getProductMapGroupKey());
        stgProduct.setProductMapGroupNKey(srcProduct.getProductMapGroupNKey());
        stgProduct.setCompanyKey(srcProduct.getCompanyKey());
        stgProduct.setCompanyNKey(srcProduct.getCompanyNKey());
        stgProduct.setSourceProductCode(srcProduct.getSourceProductCode());
        stgProduct.setProductCategoryKey(srcProduct.getProductCategoryKey());
        stgProduct.setProductCategoryNKey(srcProduct.getProductCategoryNKey());
        stgProduct.setProductGroupName(srcProduct.getProductGroupName());
        stgProduct.setCreationDate(srcProduct.getCreationDate());
        stgProduct.setLastUpdateDate(srcProduct.getLastUpdateDate());
        stgProduct.setStartDate(srcProduct.getStartDate());
        stgProduct.setEndDate(srcProduct.getEndDate());
        // Extract, batch and content version come from the call, not from the source row, so every
        // row staged in one run shares them.
        stgProduct.setExtractId(extractId);
        stgProduct.setBatchId(batchId);
        // When no current category was found, name and description come from an object built with
        // no fields set.
        stgProduct.setProductCategoryName(productCategory.getName());
        stgProduct.setDescription(productCategory.getDescription());
        stgProduct.setContentVersion(contentVersion);
        stgProduct.setProductMapGroupCompany(companyName);
        stgProduct.setProductMapGroupName(prodMapGroup.getName());
        //Set activity code to INSERT
        stgProduct.setActivityCode(ActivityCode.INSERT);

        return stgProduct;
    }

    /**
     * Get the company name using the companyKey.
     *
     * @param batchId   current batch ID
     * @param companyKey company key to retrieve the company for
     * @return the company name for the provided companyKey
     */
    private String getCompanyName(Long batchId, String companyKey) {
        // An empty Optional from the DAO becomes an exception carrying the key and batch, so a
        // product is never staged without a company name.
        return srcCompanyDao.getCurrentCompany(batchId, companyKey)
                .map(SRCCompany::getName)
                .orElseThrow(() -> new ExtractProcessingException(String.format("Unable to find company for key: %s and batch: %s", companyKey, batchId)));

    }

    /**
     * Get the product category for the given source product.
     */
    private SRCProductCategory getProductCategory(SRCProduct srcProduct, Long batchId) {
        // orElse builds the fallback object on every call, even when a category is found.
        return productCategoryDao.getCurrentProductCategory(batchId, srcProduct.getProductCategoryKey())
                .orElse(SRCProductCategory.builder().build());
    }

    @Override
    public void deleteAllStagingData(Long extractId) {
        stgProductDao.deleteAllByExtractId(extractId);
    }

    @Override
    public void deletePreviousContent(Long contentVersion, Long extractId) {
        // The DAO takes contentVersion first here but extractId first in deleteStagingData below,
        // so keep each argument order as it is.
        stgProductDao.deleteOldContent(contentVersion, extractId);
    }

    @Override
    public void deleteStagingData(Long extractId, Long contentVersion) {
        stgProductDao.deleteStagingData(extractId, contentVersion);
    }
}
