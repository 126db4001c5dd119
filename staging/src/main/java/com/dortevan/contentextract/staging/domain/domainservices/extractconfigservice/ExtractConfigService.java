/*
 * Assembles one extract's configuration from its extract row, store companies, product map groups
 * and regions, and fills in the extract's company name for a given batch. It can also delete that
 * configuration, list all extract ids and report the newest update time across all its parts.
 * Region loading, deletion and dating are delegated to IExtractConfigRegionService, which this
 * class uses instead of the region DAOs. The class keeps no state beyond the injected
 * collaborators.
 */
package com.dortevan.contentextract.staging.domain.domainservices.extractconfigservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.domain.domainservices.extractconfigregionservice.IExtractConfigRegionService;
import com.dortevan.contentextract.staging.util.DateUtils;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGExtractDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGProdMapGroupDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGStoreCompanyDao;
import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.SRCCompany;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtractConfigService implements IExtractConfigService {
    private final ICFGExtractDao extractDao;
    private final ICFGStoreCompanyDao extractStoreCompanyDao;
    private final ICFGProdMapGroupDao extractProductMapGroupDao;
    private final IExtractConfigRegionService extractConfigRegionService;
    private final ISRCCompanyDao companyDao;

    @Autowired
    public ExtractConfigService(ICFGExtractDao extractDao,
                                ICFGStoreCompanyDao extractStoreCompanyDao,
                                ICFGProdMapGroupDao extractProductMapGroupDao,
                                IExtractConfigRegionService extractConfigRegionService, ISRCCompanyDao companyDao) {
        this.extractDao = extractDao;
        this.extractStoreCompanyDao = extractStoreCompanyDao;
        this.extractProductMapGroupDao = extractProductMapGroupDao;
        this.extractConfigRegionService = extractConfigRegionService;
        this.companyDao = companyDao;
    }

    @Override
    public Optional<ExtractConfiguration> findExtractConfiguration(Long extractId, Long batchId) {
        // The extract row may be absent: every later step that touches it checks for null, while
        // the list lookups still run, so a configuration can hold only child rows.
        ExtractConfiguration extractConfiguration = ExtractConfiguration.builder()
                .extractId(extractId)
                .extract(extractDao.findByExtractId(extractId))
                .build();
        // Default a missing content begin date to the earliest possible content date.
        if (extractConfiguration.getExtract() != null && extractConfiguration.getExtract().getContentBeginDate() == null) {
            // This sets the value on the entity object the DAO returned, so callers see the
            // default instead of null.
            extractConfiguration.getExtract().setContentBeginDate(CFGExtract.EARLIEST_POSSIBLE_CONTENT_DATE);
        }
        extractConfiguration.getStoreCompanies().addAll(extractStoreCompanyDao.fetchAllByExtractId(extractId));
        extractConfiguration.getProductMapGroups().addAll(extractProductMapGroupDao.fetchAllByExtractId(extractId));
        // Full region load, so each region comes back with all five child lists filled.
        extractConfiguration.getRegions().addAll(extractConfigRegionService.findExtractConfigRegions(extractId));
        if (extractConfiguration.getExtract() != null) {
            // The company is found by the extract's company key for this batch. If none exists,
            // the whole call fails with ExtractProcessingException instead of returning a
            // configuration without a name. No lookup happens when the extract row is missing.
            SRCCompany currentCompany = companyDao.getCurrentCompany(batchId, extractConfiguration.getExtract().getCompanyKey())
                    .orElseThrow(() -> new ExtractProcessingException(String.format("Unable to find a company for company key: %s", extractConfiguration.getExtract().getCompanyKey())));
            extractConfiguration.getExtract().setCompanyName(currentCompany.getName());
        }
        // A null extract with one store company still yields a present configuration; only all
        // four parts missing gives empty.
        return hasNoData(extractConfiguration) ? Optional.empty() : Optional.of(extractConfiguration);
    }

    /**
     * True only when the extract row is null and all three lists are empty.
     */
    private boolean hasNoData(ExtractConfiguration extractConfiguration) {
        return extractConfiguration.getExtract() == null
                && extractConfiguration.getStoreCompanies().isEmpty()
                && extractConfiguration.getProductMapGroups().isEmpty()
                && extractConfiguration.getRegions().isEmpty();
    }

    @Override
    public void deleteExtractConfiguration(Long extractID) {
        // Removes the extract row, then its store companies, product map groups and all region
        // data through the region service.
        extractDao.delete(extractID);
        extractStoreCompanyDao.deleteByExtractId(extractID);
        extractProductMapGroupDao.deleteByExtractId(extractID);
        extractConfigRegionService.deleteByExtractId(extractID);
    }

    @Override
    public List<Long> getAllExtractIds() {
        return extractDao.findAllExtractIds();
    }

    @Override
    public Optional<LocalDateTime> findLatestLastUpdateDate(Long extractId) {
        // Newest of the extract row's own update date and the newest dates of its store companies,
        // product map groups and region data.
        LocalDateTime result = extractDao.findLastUpdateDate(extractId);
        result = DateUtils.findLatestDate(result, extractStoreCompanyDao.findLatestUpdateDate(extractId));
        result = DateUtils.findLatestDate(result, extractProductMapGroupDao.findLatestUpdateDate(extractId));
        // The region service's empty Optional is turned back into null so it folds like the DAO
        // values.
        result = DateUtils.findLatestDate(result, extractConfigRegionService.findLatestLastUpdateDate(extractId).orElse(null));

        // Empty only when the fold ends null.
        return Optional.ofNullable(result);
    }

    @Override
    public List<ExtractConfigRegion> getAllExtractRegions(Long extractId) {
        // The same fully loaded regions that findExtractConfiguration puts into the configuration.
        return extractConfigRegionService.findExtractConfigRegions(extractId);
    }
}
