/*
 * Sequences the per-entity staging services for one extract batch, and also offers three ways to
 * delete staged rows plus a static hook that drops an extract's entries from those services'
 * static in-memory maps. processBatch creates products once, then for each configured region
 * builds store locations, jurisdictions, authorities and treatments. Products and treatments go
 * into lists shared across all regions; after the loop their de-duplicated contents are persisted,
 * and content from earlier versions is removed last. Each delete method hands the same identifiers
 * to every per-entity service in turn.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingdataservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.stagingauthoritiesservice.IStagingAuthoritiesService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingauthoritiesservice.StagingAuthoritiesService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingjurisdictionservice.IStagingJurisdictionService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingjurisdictionservice.StagingJurisdictionService;
import com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice.IStagingLocationService;
import com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice.StagingLocationService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingproductservice.IStagingProductService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingproductservice.StagingProductService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingroottreatmentsservice.IStagingRootTreatmentsService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingroottreatmentsservice.StagingRootTreatmentsService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingstorelocationservice.IStagingStoreLocationService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingtreatmentsservice.IStagingTreatmentsService;
import com.dortevan.persistencelayer.daos.contentextract.ISTGExecutionDao;
import com.dortevan.persistencelayer.entities.STGProduct;
import com.dortevan.persistencelayer.entities.STGTreatment;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class StagingDataService implements IStagingDataService {
    private static final Logger LOG = ESAPI.getLogger(StagingDataService.class);

    /**
     * Collaborators that this class only sequences; all creation, persistence and deletion work
     * happens inside them or in the execution DAO.
     */
    private final IStagingProductService stagingProductService;
    private final IStagingLocationService stagingLocationService;
    private final IStagingStoreLocationService stagingStoreLocationService;
    private final IStagingJurisdictionService stagingJurisdictionService;
    private final IStagingTreatmentsService stagingTreatmentsService;
    private final IStagingAuthoritiesService stagingAuthoritiesService;
    private final IStagingRootTreatmentsService stagingRootTreatmentsService;
    /**
     * Clears execution records in deleteAllStagingData and deletePreviousContent;
     * deleteStagingData leaves them in place.
     */
    private final ISTGExecutionDao stgExecutionDao;


    /**
     * Spring constructor injection; every field is final, so the service keeps no mutable instance
     * state of its own.
     */
    @Autowired
    public StagingDataService(final IStagingProductService stagingProductService,
                              final IStagingLocationService stagingLocationService,
                              final IStagingStoreLocationService stagingStoreLocationService,
                              final IStagingJurisdictionService stagingJurisdictionService,
                              final IStagingTreatmentsService stagingTreatmentsService,
                              final IStagingAuthoritiesService stagingAuthoritiesService,
                              final IStagingRootTreatmentsService stagingRootTreatmentsService,
                              final ISTGExecutionDao stgExecutionDao) {
        this.stagingProductService = stagingProductService;
        this.stagingLocationService = stagingLocationService;
        this.stagingStoreLocationService = stagingStoreLocationService;
        this.stagingJurisdictionService = stagingJurisdictionService;
        this.stagingTreatmentsService = stagingTreatmentsService;
        this.stagingAuthoritiesService = stagingAuthoritiesService;
        this.stagingRootTreatmentsService = stagingRootTreatmentsService;
        this.stgExecutionDao = stgExecutionDao;
    }


    /**
     * Regions run one after another, and later steps can read what earlier ones left in the
     * services' in-memory maps, so the call order inside the loop should not be changed without
     * checking those reads; the jurisdiction service, for one, builds its rows from the locations
     * accumulated for the extract.
     */
    @Override
    public void processBatch(ExtractConfiguration extractConfiguration, Long batchId, Long contentVersion) {
        // Shared across all regions: the treatments step receives this same list for every region,
        // and it is de-duplicated and persisted only once after the loop.
        List<STGTreatment> uniqueTreatments = new ArrayList<>();

        //Products are created once per extract, before the regions.
        stagingProductService.createProducts(batchId, extractConfiguration, contentVersion);

        // Likewise shared across regions and handed to the root-treatments step; whatever products
        // it holds when the loop ends are de-duplicated and persisted in one call.
        List<STGProduct> uniqueProds = new ArrayList<>();

        //Processing per Region
        for(ExtractConfigRegion configRegion: extractConfiguration.getRegions()) {
            // Start and end of each region are logged with company, extract name, country and a
            // timestamp, so the time spent per region can be read from the log.
            LOG.info(Logger.EVENT_UNSPECIFIED,String.format("Started to process region for company %s, extract: %s, and country: %s at: %s."
                    , extractConfiguration.getExtract().getCompanyName()
                    , extractConfiguration.getExtract().getName()
                    , configRegion.getExtractRegion().getCountry()
                    , LocalDateTime.now()));


            //Generate store locations.
            stagingStoreLocationService.createStoreLocations(batchId, extractConfiguration, configRegion, contentVersion);

            //Produces list of jurisdictions for the region.
            stagingJurisdictionService.createStagingJurisdictions(batchId, extractConfiguration, configRegion, contentVersion);

            //Produces authorities and the jurisdiction-authority mappings.
            stagingAuthoritiesService.createAuthoritiesAndJurAuthorities(batchId, extractConfiguration, configRegion, contentVersion);

            // Administrative jurisdiction-authority rows for the region are created after the
            // ordinary authorities and mappings for that region.
            stagingAuthoritiesService.createAdminJurAuthorities(batchId, extractConfiguration, configRegion, contentVersion);

            //Produces treatments and authority-product treatments.
            stagingRootTreatmentsService.createStgTreatmentsAndStgAuthProdTreatments(batchId, extractConfiguration, configRegion, contentVersion, uniqueProds);

            // Gets the shared uniqueTreatments list, so treatments gathered for the first region
            // are still present while later regions are processed.
            stagingTreatmentsService.createTreatmentGroupsAndJurProdTreatments(batchId, extractConfiguration, configRegion, contentVersion, uniqueTreatments);

            LOG.info(Logger.EVENT_UNSPECIFIED,String.format("Completed processing region for company %s, extract: %s, and country: %s at: %s."
                    , extractConfiguration.getExtract().getCompanyName()
                    , extractConfiguration.getExtract().getName()
                    , configRegion.getExtractRegion().getCountry()
                    , LocalDateTime.now()));

        }

        // distinct() keeps the first occurrence of each product by STGProduct.equals and preserves
        // encounter order; for example P1, P2, P1 gathered from two regions becomes P1, P2, so a
        // product seen in several regions is persisted once.
        List<STGProduct> uniqueProdCrossRegion = uniqueProds.stream().distinct().collect(Collectors.toList());
        stagingProductService.persistProducts(uniqueProdCrossRegion);

        List<STGTreatment> uniqueTreatmentsCrossRegion = uniqueTreatments.stream().distinct().collect(Collectors.toList());
        // Treatments are persisted through the root-treatments service after the same distinct()
        // pass, not through the treatments service that filled the list.
        stagingRootTreatmentsService.persistTreatments(uniqueTreatmentsCrossRegion);


        // Cleanup of older content runs last, after all new rows are written; if any earlier step
        // throws, this line is not reached and the previous content version stays in staging.
        deletePreviousContent(contentVersion, extractConfiguration.getExtractId());
    }

    /**
     * Deletes every staged row for the extract regardless of content version, across all seven
     * per-entity services, and then its execution records.
     */
    @Override
    public void deleteAllStagingData(Long extractId) {
        stagingLocationService.deleteAllStagingData(extractId);
        stagingStoreLocationService.deleteAllStagingData(extractId);
        stagingTreatmentsService.deleteAllStagingData(extractId);
        stagingProductService.deleteAllStagingData(extractId);
        stagingJurisdictionService.deleteAllStagingData(extractId);
        stagingAuthoritiesService.deleteAllStagingData(extractId);
        stagingRootTreatmentsService.deleteAllStagingData(extractId);
        stgExecutionDao.deleteAllByExtractId(extractId);
    }

    /**
     * Called at the end of processBatch with the batch's content version; every service and the
     * execution DAO receive the same pair. Here the content version comes first, the reverse of
     * deleteStagingData's argument order.
     */
    @Override
    public void deletePreviousContent(Long contentVersion, Long extractId) {
        LOG.info(Logger.EVENT_UNSPECIFIED,String.format("Cleaning up previous staging data for extract Id: %s, and latest content version: %s."
                , extractId
                , contentVersion));
        stagingProductService.deletePreviousContent(contentVersion, extractId);
        stagingStoreLocationService.deletePreviousContent(contentVersion, extractId);
        stagingLocationService.deletePreviousContent(contentVersion, extractId);
        stagingRootTreatmentsService.deletePreviousContent(contentVersion, extractId);
        stagingTreatmentsService.deletePreviousContent(contentVersion, extractId);
        stagingJurisdictionService.deletePreviousContent(contentVersion, extractId);
        stagingAuthoritiesService.deletePreviousContent(contentVersion, extractId);
        stgExecutionDao.deleteOldContent(contentVersion, extractId);
        LOG.info(Logger.EVENT_UNSPECIFIED,String.format("Completed cleaning up previous staging data for extract Id: %s, and latest content version: %s."
                , extractId
                , contentVersion));
    }

    /**
     * Removes staged rows for one extract and content version through all seven services, extract
     * id first; unlike the other two delete methods it leaves execution records untouched.
     */
    @Override
    public void deleteStagingData(Long extractId, Long contentVersion) {
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Deleting staging data for extract Id: %s, and content version: %s.", extractId, contentVersion));
        stagingProductService.deleteStagingData(extractId, contentVersion);
        stagingStoreLocationService.deleteStagingData(extractId, contentVersion);
        stagingLocationService.deleteStagingData(extractId, contentVersion);
        stagingRootTreatmentsService.deleteStagingData(extractId, contentVersion);
        stagingTreatmentsService.deleteStagingData(extractId, contentVersion);
        stagingJurisdictionService.deleteStagingData(extractId, contentVersion);
        stagingAuthoritiesService.deleteStagingData(extractId, contentVersion);
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Completed deleting staging data for extract Id: %s, and content version: %s.", extractId, contentVersion));
    }

    /**
     * Static so it can be called without an instance; removes this extract's entries from eight
     * static maps held by five staging service classes. Those maps must already exist: the
     * jurisdiction map, for instance, is assigned only in StagingJurisdictionService's
     * constructor, and as a ConcurrentHashMap it throws on a null extractId.
     */
    public static void removeExtractFromMemory(Long extractId) {
        StagingRootTreatmentsService.getAccumulatedRootTreatmentsMap().remove(extractId);
        StagingAuthoritiesService.getCandidateAuthoritiesMap().remove(extractId);
        StagingAuthoritiesService.getCandidateJurAuthsMap().remove(extractId);
        StagingAuthoritiesService.getCandidateJurAuthsForOrderMap().remove(extractId);
        StagingLocationService.getAccumulatedLocationsMap().remove(extractId);
        StagingJurisdictionService.getAccumulatedJurisdictionsMap().remove(extractId);
        StagingProductService.getAccumulatedProductsMap().remove(extractId);
        StagingAuthoritiesService.getCandidateJurAdminAuthMap().remove(extractId);
    }

}
