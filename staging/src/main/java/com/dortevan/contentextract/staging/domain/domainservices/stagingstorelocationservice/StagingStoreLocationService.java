/*
 * Builds staging store-location records for one extract region by linking each source store to a
 * staging location. createStoreLocations first gets the eligible staging locations from the
 * staging location service. When stores are included, it selects the region's stores and resolves
 * each one to a source jurisdiction location through a ten-step cascade that runs from most to
 * least specific, and each step tries the company's custom data provider key before the standard
 * one. The resolved staging location is added to the shared eligible set and its key is recorded
 * on the store, and getLocationByStore then reads that key back to build an STGStoreLocation, so
 * resolution must come before lookup for each store. The store locations are then bulk-saved, and
 * locations are saved according to the extract's include-locations and include-stores flags, while
 * a group of searchBy helpers matches stores against in-memory staging locations by country,
 * state, county, city, postal range and postal4 range.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingstorelocationservice;

import com.google.common.collect.Range;
import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.domain.domainservices.daodelegates.JurisdictionLocationsDelegate;
import com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice.IStagingLocationService;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionLocDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCStoreDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGStoreLocationDao;
import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.CFGStoreCompany;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCJurisdictionLocation;
import com.dortevan.persistencelayer.entities.SRCStore;
import com.dortevan.persistencelayer.entities.STGLocation;
import com.dortevan.persistencelayer.entities.STGStoreLocation;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.util.EntityManagerHelper;
import com.dortevan.persistencelayer.util.KeyUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Handles creating addresses and store addresses.
 */
@Service
public class StagingStoreLocationService implements IStagingStoreLocationService  {
    /**
     * ESAPI logger shared by every method here; messages carry store names and location keys for
     * tracing how each store was resolved.
     */
    private static final Logger LOG = ESAPI.getLogger(StagingStoreLocationService.class);
    /**
     * Compared with String.equals, which is case-sensitive, against the region country and the
     * jurisdiction country name. It chooses the US content provider key and state-based store
     * selection, so a region stored as "United States" takes the international branch.
     */
    private static final String COUNTRY_NAME_UNITED_STATES = "UNITED STATES";
    /**
     * Format used by logLocationFound; String.format fills the search description, the store and
     * the location in that order.
     */
    private static final String STORE_LOCATION_DEBUG_STATEMENT = "Store location found in \"%s\". store: %s, location %s";
    private static final String MATCHED_FOR_STORE = "Matched for store: ";
    /**
     * Spring fills this from the property and falls back to true when the property is absent.
     */
    @Value("${switch.filter.zip4.flag: true}")
    private Boolean switchFilterZip4Flag;

    /**
     * Source of stores; getStoresByExtract asks it for the latest stores of each configured store
     * company.
     */
    private final ISRCStoreDao storeDao;
    /**
     * Runs the per-step jurisdiction-location queries of the cascade and is also handed to the
     * delegate built in createStoreLocations.
     */
    private final ISRCJurisdictionLocDao srcJurisdictionLocDao;
    /**
     * Only used to build the jurisdiction-locations delegate.
     */
    private final ISRCCompanyDao srcCompanyDao;
    /**
     * Target of the three delete operations at the end of the class.
     */
    private final ISTGStoreLocationDao stgStoreLocationDao;
    /**
     * Produces the eligible staging locations, creates staging locations from source jurisdiction
     * locations, assigns their keys and saves location sets.
     */
    private final IStagingLocationService stagingLocationService;
    /**
     * Writes the built store locations in one bulk operation.
     */
    private final EntityManagerHelper entityManagerHelper;

    private JurisdictionLocationsDelegate jurisdictionLocationsDelegate = null;

    /**
     * Constructor.
     *
     * @param storeDao Store DAO object reference.
     * @param srcJurisdictionLocDao SRC Jurisdiction Location DAO object reference.
     * @param srcCompanyDao SRC Company DAO object reference.
     * @param stgStoreLocationDao Staging Store Location DAO object reference.
     * @param stagingLocationService Staging location service reference.
     * @param entityManagerHelper Helper used for bulk saving.
     */
    @Autowired
    public StagingStoreLocationService(ISRCStoreDao storeDao, ISRCJurisdictionLocDao srcJurisdictionLocDao,
            ISRCCompanyDao srcCompanyDao, ISTGStoreLocationDao stgStoreLocationDao,
            IStagingLocationService stagingLocationService, EntityManagerHelper entityManagerHelper) {
        this.storeDao = storeDao;
        this.srcJurisdictionLocDao = srcJurisdictionLocDao;
        this.srcCompanyDao = srcCompanyDao;
        this.stgStoreLocationDao = stgStoreLocationDao;
        this.stagingLocationService = stagingLocationService;
        this.entityManagerHelper = entityManagerHelper;
    }

    /**
     * Runs the whole pass for one batch and region in five ordered steps. contentCompanyKeys
     * starts empty and goes to getEligibleLocations, and afterwards getStoreLocations reads its
     * "standardDataProvider" entry as the standard content key. eligibleNewLocations is the same
     * set object that store resolution later grows, so a save in step 5 includes locations added
     * for stores. Only Boolean.TRUE counts as a set flag; a null flag behaves like false.
     */
    @Override
    public void createStoreLocations(Long currentBatchId, ExtractConfiguration extractConfiguration,
            ExtractConfigRegion extractConfigRegion, Long contentVersion) {
        LOG.debug(Logger.EVENT_UNSPECIFIED,
                "Started to create addresses and store addresses at: " + LocalDateTime.now());
        // The root extract's include flags drive every branch below.
        CFGExtract rootExtract = extractConfiguration.getExtract();
        // 1. Create the STGLocations based on the SRCJurisdictionLocations.
        Map<String,String> contentCompanyKeys = new HashMap<>();
        // Step 1: the eligible set is built before any store is looked at, and stores are later
        // matched against it by key.
        Set<STGLocation> eligibleNewLocations = stagingLocationService
                .getEligibleLocations(currentBatchId, extractConfiguration, extractConfigRegion,
                        contentCompanyKeys, contentVersion);
        LOG.debug(Logger.EVENT_UNSPECIFIED, "after getEligibleLocations ");
        // Collected here so that step 3 can filter against it and step 4 can persist it. It stays
        // empty when stores are excluded, and bulkSave is then called with the empty list.
        List<STGStoreLocation> newStoreLocations = new ArrayList<>();
        // 2. Build the STGStoreLocations from the SRCStores.
        if (Boolean.TRUE.equals(rootExtract.getIncludeStores())) {
            // Built per run rather than in the constructor, over the same two DAOs;
            // getStoreLocations and everything beneath it dereference this field.
            jurisdictionLocationsDelegate
                    = new JurisdictionLocationsDelegate(srcCompanyDao, srcJurisdictionLocDao);
            // Besides returning store locations, this call may add new staging locations to
            // eligibleNewLocations and sets linked address keys on the stores.
            newStoreLocations.addAll(getStoreLocations(eligibleNewLocations, currentBatchId, extractConfiguration,
                    extractConfigRegion, contentCompanyKeys, contentVersion));
            LOG.debug(Logger.EVENT_UNSPECIFIED, "after getStoreLocations ");
        }
        // 3. Determine currently eligible STGLocations based on current extract
        // configuration.
        if (!Boolean.TRUE.equals(rootExtract.getIncludeLocations())
                && Boolean.TRUE.equals(rootExtract.getIncludeStores())) {
            // only keep and save the addresses linked to stores
            eligibleNewLocations = eligibleNewLocations.stream()
                    .filter(location -> newStoreLocations.stream()
                            .anyMatch(storeLocation -> storeLocation.getLocationKey()
                                    .equals(location.getLocationKey())))
                    .collect(Collectors.toSet());
            // With stores but no locations, the set was just narrowed to locations whose key
            // appears on some store location. For example, eligible keys L1, L2 and L3 with store
            // locations only on L2 save just L2. This is the only save of locations for that flag
            // combination, because both branches of step 5 need another combination. The narrowing
            // compares each location with every store location, so its cost grows with the product
            // of the two sizes.
            stagingLocationService.saveLocations(eligibleNewLocations,
                    currentBatchId, extractConfiguration, extractConfigRegion, contentVersion);
            LOG.debug(Logger.EVENT_UNSPECIFIED, "after saveMergedLocations");

        }
        // 4. save the store addresses
        persistStoreLocations(newStoreLocations);
        LOG.debug(Logger.EVENT_UNSPECIFIED, "after persistStoreLocations");
        // 5. save the addresses
        if (Boolean.TRUE.equals(rootExtract.getIncludeLocations())) {
            // Step 5 covers the other flag combinations. Include-locations saves the full eligible
            // set, including locations added for stores. Neither flag saves an empty set, so
            // saveLocations still runs for the batch. The stores-only combination was already
            // saved in step 3 and falls through both branches here.
            stagingLocationService.saveLocations(eligibleNewLocations,
                    currentBatchId, extractConfiguration, extractConfigRegion, contentVersion);
        } else if (!Boolean.TRUE.equals(rootExtract.getIncludeLocations())
                && !Boolean.TRUE.equals(rootExtract.getIncludeStores())) {
            // if neither addresses nor stores are selected.
            stagingLocationService.saveLocations(new HashSet<>(),
                    currentBatchId, extractConfiguration, extractConfigRegion, contentVersion);
        }
        LOG.info(Logger.EVENT_UNSPECIFIED,
                "Completed creating addresses and store addresses at: " + LocalDateTime.now());
    }

    /**
     * Store locations are written through the entity manager helper's bulk save rather than
     * through the staging store-location DAO.
     */
    private void persistStoreLocations(List<STGStoreLocation> storeLocations) {
        entityManagerHelper.bulkSave(storeLocations);
    }

    /**
     * Builds one store location per region store that ends up linked to an eligible staging
     * location. Stores without a link are dropped, apart from the log lines written during
     * resolution.
     */
    private List<STGStoreLocation> getStoreLocations(Set<STGLocation> eligibleNewLocations,
        Long batchId, ExtractConfiguration extractConfiguration,
         ExtractConfigRegion extractConfigRegion, Map<String,String> contentCompanyKeys, Long contentVersion) {
        List<STGStoreLocation> storeLocations = new ArrayList<>();
        List<SRCStore> storesByExtractRegion
                = getStoresByExtractRegion(batchId, extractConfiguration, extractConfigRegion);

        // Null when the map holds no such entry; the value feeds the second attempt of each
        // cascade step.
        String standardCompany = contentCompanyKeys.get("standardDataProvider");
        // For each store, resolution must run first, because it sets the store's linked address
        // key and may add the location to the set that getLocationByStore then reads. Swapping the
        // two calls would look up a key that has not yet been set for stores resolved in this run.
        for (SRCStore srcStore : storesByExtractRegion) {
            findAndAddStgLocationForStore(batchId, extractConfiguration,
                    srcStore, eligibleNewLocations, standardCompany, contentVersion);

            // An empty result means no store location is created for this store; a present one
            // means the linked key was found in the set.
            getLocationByStore(eligibleNewLocations,
                    batchId, extractConfiguration, extractConfigRegion, srcStore ,standardCompany)
                    .ifPresent(matchingLocation -> storeLocations
                            .add(createStoreLocation(matchingLocation, srcStore, batchId,
                         extractConfiguration, contentVersion)));
        }
        // Order follows the store order from getStoresByExtractRegion.
        return storeLocations;
    }

    /* find a srcLoc & generate one staging Loc record */
    private void findAndAddStgLocationForStore(Long batchId, ExtractConfiguration extractConfiguration,
            SRCStore srcStore, Set<STGLocation> eligibleNewLocations, String standardContentKey, Long contentVersion) {
        // Resolves one store to a source jurisdiction location and turns it into a staging
        // location in the shared set. The store's location fields are uppercased once here, with
        // null kept as null, so the cascade compares normalized values; for example, a state "ca"
        // becomes "CA".
        String state = srcStore.getState() == null ? null : srcStore.getState().toUpperCase();
        String province = srcStore.getProvince() == null ? null : srcStore.getProvince().toUpperCase();
        String county = srcStore.getCounty() == null ? null : srcStore.getCounty().toUpperCase();
        String city = srcStore.getCity() == null ?  null : srcStore.getCity().toUpperCase();
        String country = srcStore.getCountry() == null ? null : srcStore.getCountry().toUpperCase();
        String postal = srcStore.getPostal() == null ? null : srcStore.getPostal().toUpperCase();
        String postal4 = srcStore.getPostal4() == null ? null : srcStore.getPostal4().toUpperCase();
        // Passed through to the cascade unchanged and may be null.
        Boolean includeRange = extractConfiguration.getExtract().getIncludeRanges();

        // Stays null unless the cascade returns a location.
        SRCJurisdictionLocation storeSrcLocation = null;

        // The try covers only the company lookup and the cascade. Creating and keying the staging
        // location below runs outside it, so exceptions there reach createStoreLocations.
        try {
            // The company is resolved by the delegate for this batch from the extract's company
            // key.
            SRCCompany currentCompany = jurisdictionLocationsDelegate.getCurrentCompany(batchId,
                    extractConfiguration.getExtract().getCompanyKey());
            // When the company has no custom key, the first attempt of each cascade step queries
            // with null.
            String customDataProviderKey = currentCompany.getUsCustomDataProviderKey();

            storeSrcLocation = getSrcLocBasedOnStoreInfo(
                    batchId,
                    srcStore,
                    standardContentKey,
                    customDataProviderKey,
                    country,
                    province,
                    state,
                    county,
                    city,
                    postal,
                    postal4,
                    includeRange);
        } catch (Exception ex) {
            // Any failure, including an ambiguity exception thrown by a cascade step, is logged
            // with the store name and the store is skipped.
            LOG.error(Logger.EVENT_FAILURE, "met exception in getSrcLocBasedOnStoreInfo : "
                    + ex.getMessage() + "when process store " + srcStore.getName());
            // Early return: no staging location is created and the linked key is left as it was.
            // getLocationByStore then finds a location only if the store already carried a link.
            return;
        }
            if (storeSrcLocation != null) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "One Src addresses found for store " + srcStore.getName()
                + " src location : " + storeSrcLocation.getJurisdictionLocationKey());
                // A fresh staging location is built for every resolved store, even when one with
                // the same key already exists in the set.
                STGLocation storeStglocation = stagingLocationService
                        .createStagingLocation(storeSrcLocation,
                                extractConfiguration, batchId, true, contentVersion);
                // Keys are assigned before the duplicate check below, which compares by location
                // key.
                stagingLocationService.setLocationKeys(Collections.singletonList(storeStglocation));

                LOG.info(Logger.EVENT_UNSPECIFIED, "Create one STG address "
                    + storeStglocation.getLocationKey() + "for store " + srcStore.getName());
                // Duplicates are detected by location key alone, scanning the whole set. If two
                // stores resolve to locations with equal keys, only the first is added and both
                // get that key as their link.
                Optional<STGLocation> matchedStgAddress = eligibleNewLocations
                        .stream()
                        .filter(stgLocation -> stgLocation.getLocationKey()
                                .equals(storeStglocation.getLocationKey()))
                        .findAny();
                    if (!matchedStgAddress.isPresent()) {
                        LOG.info(Logger.EVENT_UNSPECIFIED,
                                "Adding found location to appropriate lists after verifying it was not present.");
                        // Mutates the caller's set, which createStoreLocations saves later.
                        eligibleNewLocations.add(storeStglocation);
                        // This key is what getLocationByStore uses to pick the store's location.
                        srcStore.setLinkedStgAddressKey(storeStglocation.getLocationKey());
                        LOG.info(Logger.EVENT_UNSPECIFIED, "Set " + storeStglocation.getLocationKey()
                                + " to store " + srcStore.getName());
                    } else {
                        LOG.info(Logger.EVENT_UNSPECIFIED, "Matched address " + matchedStgAddress.get().getLocationKey()
                                + " for store " + srcStore.getName());
                        // Both branches store the same key, because the match was found by key
                        // equality.
                        srcStore.setLinkedStgAddressKey(storeStglocation.getLocationKey());
                        LOG.info(Logger.EVENT_UNSPECIFIED, "Set " + matchedStgAddress.get().getLocationKey()
                                + " to store " + srcStore.getName());
                    }
            } else {
                // Without a source location, the store gets no link from this run, and
                // getLocationByStore returns empty for it unless it carried a link before.
                LOG.error(Logger.EVENT_FAILURE, "Not find any address for store " + srcStore.getName());
            }
    }

    /**
     * Gets the source jurisdiction locations matching the store's postal and postal4 info.
     *
     * @param  batchId batchId of the current batch
     * @param  standardContentKey content provider key to search with
     * @param  country country to be matched
     * @param  province province to be matched
     * @param  state state to be matched
     * @param  postal postal code to be matched
     * @param  postal4 postal4, such as 4000-5600, left value <= right value.
     * @return the matching source jurisdiction locations
     */
    public Set<SRCJurisdictionLocation> getSrcLocBasedOnStorePostal4Info(
        Long batchId,
        String standardContentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange
    ) {
        // Step 1 query: fetches candidates by batch, provider key, country, province, state and
        // postal, uppercasing each of the first three when it is non-null. The method is public,
        // and the store postal4 must be non-null, as the cascade guarantees before calling.
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao.getJurisdictionLocsForLocationStep12(
            batchId, standardContentKey, country != null ?
                country.toUpperCase() : null, province != null ?
                    province.toUpperCase() : null, state != null ?
                        state.toUpperCase() : null, postal);

        // Keeps only candidates whose postal4 name contains the store's postal4 range. For
        // example, store "4500" inside location "4000-5600" stays, while location "4600-5600"
        // drops. Candidates with a null postal4 name are removed before postal4Match runs. A
        // non-numeric value on either side makes postal4Match throw ExtractProcessingException,
        // which ends the whole cascade for this store.
        storeJurisdictionLocations = storeJurisdictionLocations.stream()
            .filter(l -> l.getPostal4Name() != null && postal4Match(postal4, l.getPostal4Name()))
            .collect(Collectors.toSet());

        return storeJurisdictionLocations;
    }

    /* get Srclocation for store with country, province, state, postal and postal4 info */
    private SRCJurisdictionLocation matchStoreLocPostalGeo(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange
    ) throws Exception {
        // Step 1 accepts only a single candidate. Two or more throw a plain Exception, which stops
        // the remaining steps for this store instead of falling through, and zero returns null so
        // the next attempt runs.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations =
            getSrcLocBasedOnStorePostal4Info(
            batchId, contentKey, country, province, state, county, city, postal, postal4, includeRange);

        if (storeJurisdictionLocations.size() > 1) {
            throw new Exception("met at least two matches src addresses at matchStoreLocPostalGeo for store " + srcStore.getName());
        }

        if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 1");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country, province, state, county, city and PostalGeo info */
    private SRCJurisdictionLocation matchStoreLocCountyCityPostal(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {
        // Step 2 matches on country, province, state, county, city and postal. Country, state,
        // county and city are uppercased directly, so they must be non-null here, while province
        // may be null. The cascade enters this step only with county, city and postal set.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
                .getJurisdictionLocsForLocationStep2(
                    batchId,
                    contentKey,
                    country.toUpperCase(),
                    province != null ? province.toUpperCase() : null,
                    state.toUpperCase(),
                    county.toUpperCase(),
                    city.toUpperCase(),
                    postal);

        // More than one match throws and ends the cascade for the store; zero matches return null
        // so the next attempt runs.
        if (storeJurisdictionLocations.size() > 1) {
            throw new Exception("met at least two matches src addresses at matchStoreLocCountyCityPostal for store " + srcStore.getName());
        }

        if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 2");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country, province, state, city and PostalGeo info */
    private SRCJurisdictionLocation matchStoreLocCityPostal(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {
        // Step 3 matches on country, province, state, city and postal. Unlike steps 1 and 2,
        // several matches do not throw: one flagged as default is picked, and when none is flagged
        // the step returns null so the cascade moves on.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
                .getJurisdictionLocsForLocationStep3(
                    batchId,
                    contentKey,
                    country.toUpperCase(),
                    province != null ? province.toUpperCase() : null,
                    state.toUpperCase(), city.toUpperCase(), postal);

        if (storeJurisdictionLocations.size() > 1) {
            // findAny on a Set: when several candidates carry the default flag, which one comes
            // back is not fixed. A null flag counts as not default.
            foundLocation = storeJurisdictionLocations.stream().
                filter(srcJurisdiction -> srcJurisdiction.getDefaultFlag() != null && srcJurisdiction.getDefaultFlag().equals(true)).findAny().orElse(null);
            if (foundLocation == null) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Failed to find default locations for store " + srcStore.getName() + " in step 3 as not find default one in multiple addresses");
            } else  {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 3 after filtered default one");
            }
        } else if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 3");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country ,province, state, county and PostalGeo info */
    private SRCJurisdictionLocation matchStoreLocCountyPostal(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {
        // Step 4 works like step 3 but uses county instead of city, with the same default-flag
        // rule for several matches.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
            .getJurisdictionLocsForLocationStep4(
            batchId,
            contentKey,
            country.toUpperCase(),
            province != null ? province.toUpperCase() : null,
            state.toUpperCase(),
            county.toUpperCase(),
            postal);

        if (storeJurisdictionLocations.size() > 1) {
            foundLocation = storeJurisdictionLocations.stream().
                filter(srcJurisdiction -> srcJurisdiction.getDefaultFlag() != null && srcJurisdiction.getDefaultFlag().equals(true)).findAny().orElse(null);
            if (foundLocation == null) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Failed to find default locations for store " + srcStore.getName() + " in step 4 as not find default one in multiple addresses");
            } else  {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 4 after filtered default one");
            }
        } else if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 4");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country ,province, state and PostalGeo info */
    private SRCJurisdictionLocation matchStoreLocPostal(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {
        // Step 5 matches on country, province, state and postal only. Several matches are narrowed
        // by the default flag, as in step 3.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
                .getJurisdictionLocsForLocationStep5(
                    batchId,
                    contentKey,
                    country.toUpperCase(),
                    province != null ? province.toUpperCase() : null,
                    state.toUpperCase(), postal);

        // With several matches and none flagged default, null is returned and the cascade
        // continues to coarser steps.
        if (storeJurisdictionLocations.size() > 1) {
            foundLocation = storeJurisdictionLocations.stream().
                filter(srcJurisdiction -> srcJurisdiction.getDefaultFlag() != null && srcJurisdiction.getDefaultFlag().equals(true)).findAny().orElse(null);
            if (foundLocation == null) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Failed to find default locations for store " + srcStore.getName() + " in step 5 as not find default one in multiple addresses");
            } else  {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 5 after filtered default one");
            }
        } else if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 5");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country ,province, state, county, city */
    private SRCJurisdictionLocation matchStoreLocCountyCity(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {
        // Step 6 matches on country, province, state, county and city without postal. Ambiguity
        // throws, as in step 2.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
                .getJurisdictionLocsForLocationStep6(
                    batchId,
                    contentKey,
                    country.toUpperCase(),
                    province != null ? province.toUpperCase() : null,
                    state.toUpperCase(), county.toUpperCase(),city.toUpperCase());
        if (storeJurisdictionLocations.size() > 1) {
            throw new Exception("met at least two matches src addresses at matchStoreLocCountyCity for store " + srcStore.getName());
        }

        if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 6");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country ,province, state, city */
    private SRCJurisdictionLocation matchStoreLocCity(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {
        // Step 7 matches on country, province, state and city. Several matches fall back to one
        // flagged default, or to null.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
                .getJurisdictionLocsForLocationStep7(
                    batchId,
                    contentKey,
                    country.toUpperCase(),
                    province != null ? province.toUpperCase() : null,
                    state.toUpperCase(), city.toUpperCase());

        if (storeJurisdictionLocations.size() > 1) {
            foundLocation = storeJurisdictionLocations.stream().
                filter(srcJurisdiction -> srcJurisdiction.getDefaultFlag() != null && srcJurisdiction.getDefaultFlag().equals(true)).findAny().orElse(null);
            if (foundLocation == null) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Failed to find default locations for store " + srcStore.getName() + " in step 7 as not find default one in multiple addresses");
            } else  {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 7 after filtered default one");
            }
        } else if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 7");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country ,province, state, county */
    private SRCJurisdictionLocation matchStoreLocCounty(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {

        // Step 8 matches on country, province, state and county. Ambiguity throws.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
            .getJurisdictionLocsForLocationStep8(
                batchId,
                contentKey,
                country.toUpperCase(),
                province != null ? province.toUpperCase() : null,
                state.toUpperCase(),
                county.toUpperCase());

        if (storeJurisdictionLocations.size() > 1) {
            throw new Exception("met at least two matches src addresses at matchStoreLocCounty for store " + srcStore.getName());
        }

        if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 8");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country ,province, state */
    private SRCJurisdictionLocation matchStoreLocState(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {

        // Step 9 matches on country, province and state. It runs for every store still unresolved,
        // so state is uppercased here and must be non-null.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
            .getJurisdictionLocsForLocationStep9(
                batchId,
                contentKey,
                country.toUpperCase(),
                province != null ? province.toUpperCase() : null,
                state.toUpperCase());

        if (storeJurisdictionLocations.size() > 1) {
            throw new Exception("met at least two matches src addresses at matchStoreLocState for store " + srcStore.getName());
        }

        if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 9");
        }

        return foundLocation;
    }

    /* get Srclocation for store with country */
    private SRCJurisdictionLocation matchStoreLocCountry(
        Long batchId,
        SRCStore srcStore,
        String contentKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange) throws Exception {
        
        // Step 10 matches on country alone and is the last resort. More than one match throws, and
        // none leaves the store unresolved.
        SRCJurisdictionLocation foundLocation = null;
        Set<SRCJurisdictionLocation> storeJurisdictionLocations = srcJurisdictionLocDao
            .getJurisdictionLocsForLocationStep10(
                batchId,
                contentKey,
                country.toUpperCase());

        if (storeJurisdictionLocations.size() > 1) {
            throw new Exception("met at least two matches src addresses at matchStoreLocCountry for store " + srcStore.getName());
        }
        
        if (storeJurisdictionLocations.size() == 1) {
            foundLocation = storeJurisdictionLocations.iterator().next();
            LOG.info(Logger.EVENT_UNSPECIFIED, "Find address for store " + srcStore.getName() + " in step 10");
        }

        return foundLocation;
    }

    /* call different steps which verify the level of address info of store, such as in 
    country, province, state, county, city, or only postal info */
    private SRCJurisdictionLocation getSrcLocBasedOnStoreInfo(
        Long batchId,
        SRCStore srcStore,
        String standardContentKey,
        String customDataProviderKey,
        String country,
        String province,
        String state,
        String county,
        String city,
        String postal,
        String postal4,
        Boolean includeRange
    ) throws Exception {
        // Tries the ten steps from most to least specific and stops at the first hit. Each step
        // runs with the custom data provider key, and again with the standard key only if that
        // found nothing, while guards skip steps whose fields are null. For example, a store with
        // postal and county but no postal4 or city skips steps 1, 2, 3, 6 and 7 and tries 4, 5, 8,
        // 9 and 10 in turn until one returns a location. A throw from any attempt leaves this
        // method at once.
        SRCJurisdictionLocation storeJurisdictionLocation = null;

        // postal4 alone is not enough; step 1 also needs the base postal.
        if (postal != null && postal4 != null) {
            storeJurisdictionLocation = matchStoreLocPostalGeo(
                batchId,
                srcStore,
                customDataProviderKey,
                country,
                province,
                state,
                county,
                city,
                postal,
                postal4,
                includeRange
            );
            // The standard key is tried only after the custom key found nothing, and the same
            // pattern repeats in every step below.
            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocPostalGeo(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange
                );
            }
        }

        // Every later step checks the result for null first, so a found location skips all
        // remaining queries.
        if (storeJurisdictionLocation == null && county != null && city != null && postal != null) {
            storeJurisdictionLocation = matchStoreLocCountyCityPostal(
                batchId,
                srcStore,
                customDataProviderKey,
                country,
                province,
                state,
                county,
                city,
                postal,
                postal4,
                includeRange);
            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocCountyCityPostal(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        // Reached when step 2 found nothing or was skipped because county was missing.
        if (storeJurisdictionLocation == null && city != null && postal != null) {
            storeJurisdictionLocation = matchStoreLocCityPostal(
                batchId,
                srcStore,
                customDataProviderKey,
                country,
                province,
                state,
                county,
                city,
                postal,
                postal4,
                includeRange);
            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocCityPostal(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        if (storeJurisdictionLocation == null && county != null && postal != null) {
            storeJurisdictionLocation = matchStoreLocCountyPostal(
                    batchId,
                    srcStore,
                    customDataProviderKey,
                    country,
                    province,
                    state,
                    county,
                    city,
                    postal,
                    postal4,
                    includeRange);
            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocCountyPostal(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        // Needs only postal; this is the last step that uses it.
        if (storeJurisdictionLocation == null && postal != null) {
            storeJurisdictionLocation = matchStoreLocPostal(
                batchId,
                srcStore,
                customDataProviderKey,
                country,
                province,
                state,
                county,
                city,
                postal,
                postal4,
                includeRange);
            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocPostal(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        // From here on, postal is no longer used, so stores without postal start matching at this
        // step.
        if (storeJurisdictionLocation == null && county != null && city != null) {
            storeJurisdictionLocation = matchStoreLocCountyCity(
                    batchId,
                    srcStore,
                    customDataProviderKey,
                    country,
                    province,
                    state,
                    county,
                    city,
                    postal,
                    postal4,
                    includeRange);
            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocCountyCity(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        if (storeJurisdictionLocation == null && city != null) {
            storeJurisdictionLocation = matchStoreLocCity(
                    batchId,
                    srcStore,
                    customDataProviderKey,
                    country,
                    province,
                    state,
                    county,
                    city,
                    postal,
                    postal4,
                    includeRange);
            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocCity(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        if (storeJurisdictionLocation == null && county != null) {

            storeJurisdictionLocation = matchStoreLocCounty(
                    batchId,
                    srcStore,
                    customDataProviderKey,
                    country,
                    province,
                    state,
                    county,
                    city,
                    postal,
                    postal4,
                    includeRange);

            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocCounty(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        // Steps 9 and 10 have no field guard and always run when nothing earlier matched.
        if (storeJurisdictionLocation == null) {

            storeJurisdictionLocation = matchStoreLocState(
                    batchId,
                    srcStore,
                    customDataProviderKey,
                    country,
                    province,
                    state,
                    county,
                    city,
                    postal,
                    postal4,
                    includeRange);

            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocState(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        if (storeJurisdictionLocation == null) {

            storeJurisdictionLocation = matchStoreLocCountry(
                    batchId,
                    srcStore,
                    customDataProviderKey,
                    country,
                    province,
                    state,
                    county,
                    city,
                    postal,
                    postal4,
                    includeRange);

            if (storeJurisdictionLocation == null) {
                storeJurisdictionLocation = matchStoreLocCountry(
                        batchId,
                        srcStore,
                        standardContentKey,
                        country,
                        province,
                        state,
                        county,
                        city,
                        postal,
                        postal4,
                        includeRange);
            }
        }

        // Null means that no step matched; the caller then logs the miss and leaves the store
        // unlinked.
        return storeJurisdictionLocation;
    }

    /**
     * Creates a STGStoreLocation entity based on a SRCStore and STGLocation.
     *
     * @param stgLocation The STGLocation entity.
     * @param store The SRCStore entity.
     * @param batchId The ID of the current batch.
     * @param extractConfiguration The extract configuration.
     * @return A new STGStoreLocation entity.
     */
    private STGStoreLocation createStoreLocation(STGLocation stgLocation, SRCStore store, Long batchId,
            ExtractConfiguration extractConfiguration, Long contentVersion) {
        // Descriptive fields are copied from the store. Only the location keys come from the
        // staging location, while the batch, extract id and content version come from the run.
        STGStoreLocation storeLocation = new STGStoreLocation();
        // Composite key; for example, store key "S1" and location key "L9" give "S1:L9". The N-key
        // on the next line is derived from it, so this key must be set first.
        storeLocation.setStoreLocationKey(store.getStoreKey() + ":" + stgLocation.getLocationKey());
        storeLocation.setStoreLocationNKey(KeyUtils.generateNKey(storeLocation.getStoreLocationKey()));
        storeLocation.setExtractId(extractConfiguration.getExtractId());
        storeLocation.setLocationKey(stgLocation.getLocationKey());
        storeLocation.setLocationNKey(stgLocation.getLocationNKey());
        storeLocation.setStoreKey(store.getStoreKey());
        storeLocation.setStoreNKey(store.getStoreNKey());
        // Creation and update dates come from the store record, not from the current time.
        storeLocation.setCreationDate(store.getCreationDate());
        storeLocation.setLastUpdateDate(store.getLastUpdateDate());
        storeLocation.setBatchId(batchId);
        storeLocation.setCompanyKey(store.getCompanyKey());
        storeLocation.setCompanyNKey(store.getCompanyNKey());
        storeLocation.setName(store.getName());
        storeLocation.setActive(store.getActive());
        storeLocation.setNotes(store.getNotes());
        storeLocation.setCountry(store.getCountry());
        storeLocation.setDistrict(store.getDistrict());
        storeLocation.setProvince(store.getProvince());
        storeLocation.setState(store.getState());
        storeLocation.setCounty(store.getCounty());
        storeLocation.setCity(store.getCity());
        storeLocation.setPostal(store.getPostal());
        storeLocation.setPostal4(store.getPostal4());
        storeLocation.setContentVersion(contentVersion);
        // Always INSERT, so each run builds new records rather than updates.
        storeLocation.setActivityCode(ActivityCode.INSERT);
        return storeLocation;
    }

    /**
     * Returns the store's linked address if it exists among the eligible locations.
     *
     * @param eligibleNewLocations the eligible staging locations
     * @param batchId the ID of the current batch
     * @param extractConfiguration the extract configuration
     * @param extractConfigRegion the extract region configuration
     * @param srcStore the store to look up
     * @return The store's determined location.
     */
    public Optional<STGLocation> getLocationByStore(Set<STGLocation> eligibleNewLocations,
            Long batchId, ExtractConfiguration extractConfiguration,
            ExtractConfigRegion extractConfigRegion, SRCStore srcStore,
            String standardCompany) {
        // The result is chosen only by the linked key. This call also logs a warning when the set
        // has no non-deleted location of the region country.
        List<STGLocation> locations
                = getRegionLocations(eligibleNewLocations, batchId,
                extractConfigRegion.getExtractRegion().getCountry(), extractConfiguration.getExtractId());
        boolean includeRange = Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeRanges());
        boolean includePostal4 = Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludePostal4());
        boolean includeStores = Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeStores());

        // Stays empty unless the linked key finds a location.
        Optional<STGLocation> locationFound = Optional.empty();
            // Exceptions from reading the link or comparing keys are caught below and produce an
            // empty result. For example, a location with a null key makes equals throw, and the
            // store is then treated as unlinked.
            try {
                // A null or empty key counts as no link.
                if (srcStore.getLinkedStgAddressKey() != null &&
                        StringUtils.isNotEmpty(srcStore.getLinkedStgAddressKey())) {
                    LOG.info(Logger.EVENT_UNSPECIFIED,
                        "store: " + srcStore.getName() + " has linked address "
                        + srcStore.getLinkedStgAddressKey());

                    // Matches by exact key equality against the whole eligible set rather than the
                    // region-filtered list, so DELETE-coded locations and locations of other
                    // countries still qualify.
                    locationFound = eligibleNewLocations.stream()
                        .filter(l -> l.getLocationKey()
                            .equals(srcStore.getLinkedStgAddressKey()))
                        .findAny();

                    if (locationFound.isPresent()) {
                        return locationFound;
                    }
                }
                // Reached both when there is no key and when the key was not found in the set.
                LOG.info(Logger.EVENT_UNSPECIFIED, "store: " + srcStore.getName() + " does not have linked address ");
            } catch (Exception ex) {
                // no linked address, will continue
                LOG.error(Logger.EVENT_UNSPECIFIED, "No location find with reason: " + ex.getMessage() + "for store: " + srcStore.toString());
            }

        return locationFound;
    }

    /**
     * Debug-only; nothing is logged when the optional is empty.
     */
    private void logLocationFound(SRCStore srcStore, Optional<STGLocation> locationFound, String searchDescription) {
        locationFound.ifPresent(stgLocation -> LOG.debug(Logger.EVENT_UNSPECIFIED,
                String.format(STORE_LOCATION_DEBUG_STATEMENT, searchDescription, srcStore, stgLocation)));
    }

    /**
     * Country-level match: the location must match the store's country and have every finer field
     * null, from state through postal4 and both postal range bounds. More than one such location
     * throws ExtractProcessingException instead of choosing.
     */
    private Optional<STGLocation> searchByCountry(List<STGLocation> locations, SRCStore store) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry()) && Objects.isNull(location.getState())
                        && Objects.isNull(location.getCounty()) && Objects.isNull(location.getCity())
                        && Objects.isNull(location.getPostal()) && Objects.isNull(location.getPostalRangeMin())
                        && Objects.isNull(location.getPostalRangeMax()) && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        if (candidateLocations.size() > 1) {
            throw new ExtractProcessingException("Multiple locations found for store: " + store);
        }
        return candidateLocations.stream().findFirst();
    }

    /**
     * True when the store country equals the location's full name, 2-character code or 3-character
     * code, ignoring case; for example, "us" matches a location whose 2-character code is "US". A
     * null location or a null store country is never a match.
     */
    private boolean isMatchOnCountry(STGLocation location, String storeCountry) {
        return !Objects.isNull(location) && !Objects.isNull(storeCountry)
                && (storeCountry.equalsIgnoreCase(location.getCountry())
                || storeCountry.equalsIgnoreCase(location.getCountry2Char())
                || storeCountry.equalsIgnoreCase(location.getCountry3Char()));
    }

    /**
     * The same three-way test for state, so a store with a null state matches no location at state
     * level or finer.
     */
    private boolean isMatchOnState(STGLocation location, String storeState) {
        return !Objects.isNull(location) && !Objects.isNull(storeState)
                && (storeState.equalsIgnoreCase(location.getState())
                || storeState.equalsIgnoreCase(location.getState2Char())
                || storeState.equalsIgnoreCase(location.getState3Char()));
    }

    /**
     * State-level match: country and state must match, and county and everything finer must be
     * null. Ambiguity throws.
     */
    private Optional<STGLocation> searchByState(List<STGLocation> locations, SRCStore store) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry())
                        && isMatchOnState(location, store.getState())
                        && Objects.isNull(location.getCounty()) && Objects.isNull(location.getCity())
                        && Objects.isNull(location.getPostal()) && Objects.isNull(location.getPostalRangeMin())
                        && Objects.isNull(location.getPostalRangeMax()) && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        if (candidateLocations.size() > 1) {
            throw new ExtractProcessingException("Multiple locations found in searchByState for store: " + store);
        }

        return candidateLocations.stream().findFirst();
    }

    /**
     * County-level match: adds a county match, with city and all postal fields null. Ambiguity
     * throws.
     */
    private Optional<STGLocation> searchByCounty(List<STGLocation> locations, SRCStore store) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry())
                        && isMatchOnState(location, store.getState())
                        && isMatchOnCounty(location, store)
                        && Objects.isNull(location.getCity())
                        && Objects.isNull(location.getPostal()) && Objects.isNull(location.getPostalRangeMin())
                        && Objects.isNull(location.getPostalRangeMax()) && Objects.isNull(location.getPostal4())
                ).collect(Collectors.toList());
        if (candidateLocations.size() > 1) {
            throw new ExtractProcessingException("Multiple locations found in searchByCounty for store: " + store);
        }

        return candidateLocations.stream().findFirst();
    }

    /**
     * City-level match with all postal fields null. A null location city never matches.
     */
    private Optional<STGLocation> searchByCity(List<STGLocation> locations, SRCStore store) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                        && isMatchOnCity(location, store) && Objects.isNull(location.getPostal())
                        && Objects.isNull(location.getPostalRangeMin())
                        && Objects.isNull(location.getPostalRangeMax()) && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        // With several candidates, one flagged default is returned, or empty when none is flagged,
        // rather than the first candidate.
        if (candidateLocations.size() > 1) {
           return candidateLocations.stream()
                    .filter(location -> location.getIsDefault() != null
                            && location.getIsDefault().equals(true))
                    .findAny();
        }

        return candidateLocations.stream().findFirst();
    }

    /**
     * County and city both match and the postal fields are null. Ambiguity throws.
     */
    private Optional<STGLocation> searchByCountyCity(List<STGLocation> locations, SRCStore store) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                        && isMatchOnCounty(location, store) && isMatchOnCity(location, store)
                        && Objects.isNull(location.getPostal())
                        && Objects.isNull(location.getPostalRangeMin())
                        && Objects.isNull(location.getPostalRangeMax()) && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        if (candidateLocations.size() > 1) {
            throw new ExtractProcessingException("Multiple locations found in searchByCountyCity for store: " + store);
        }

        return candidateLocations.stream().findFirst();
    }

    /**
     * Postal-level match with postal4 null. Without ranges, the location postal must equal the
     * store's exactly. With ranges, the location needs both bounds and the store postal must fall
     * inside them; for example, store "30005" matches bounds "30000" and "30099".
     */
    private Optional<STGLocation> searchByPostal(List<STGLocation> locations, SRCStore store, boolean isIncludeRange) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                        && ((!isIncludeRange && isMatchOnPostalNoRange(location, store))
                        || ( isIncludeRange
                        && (location.getPostalRangeMax() != null && location.getPostalRangeMin() != null)
                        && isMatchOnPostalRange(location, store.getPostal())))
                        && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        // Several matches resolve to one flagged default, or to empty when none is flagged.
        if (candidateLocations.size() > 1) {
            return candidateLocations.stream()
                    .filter(location -> location.getIsDefault() != null
                            && location.getIsDefault().equals(true))
                    .findAny();
        }
        return candidateLocations.stream().findFirst();
    }

    /**
     * Works like searchByPostal and adds a county match; several matches resolve to a
     * default-flagged one or to empty.
     */
    private Optional<STGLocation> searchByCountyPostal(List<STGLocation> locations,
                                                       SRCStore store, boolean isIncludeRange) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                        && isMatchOnCounty(location, store)
                        && ( (!isIncludeRange && isMatchOnPostalNoRange(location, store))
                        || (isIncludeRange && (location.getPostalRangeMax() != null && location.getPostalRangeMin() != null)
                        && isMatchOnPostalRange(location, store.getPostal())))
                        && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        if (candidateLocations.size() > 1) {
            return candidateLocations.stream()
                    .filter(location -> location.getIsDefault() != null
                            && location.getIsDefault().equals(true))
                    .findAny();
        }
        return candidateLocations.stream().findFirst();
    }

    /**
     * Ignores case. A null location city never matches, and a null store city is not equal to a
     * non-null location city.
     */
    private boolean isMatchOnCity(STGLocation location, SRCStore store) {
        return Objects.nonNull(location) && Objects.nonNull(store) && Objects.nonNull(location.getCity())
                && location.getCity().equalsIgnoreCase(store.getCity());
    }

    /**
     * Same rule as the city test, applied to county.
     */
    private boolean isMatchOnCounty(STGLocation location, SRCStore store) {
        return Objects.nonNull(location) && Objects.nonNull(store) && Objects.nonNull(location.getCounty())
                && location.getCounty().equalsIgnoreCase(store.getCounty());
    }

    /**
     * Exact, case-sensitive equality with both sides non-null; for example, "30005" matches
     * "30005" but not "30005 ".
     */
    private boolean isMatchOnPostalNoRange(STGLocation location, SRCStore store) {
        return  (location.getPostal() != null && store.getPostal() != null) && Objects.equals(location.getPostal(), store.getPostal());
    }

    /**
     * Postal4 matches when the text is equal, or when the store's value lies inside the location's
     * range; for example, store "4500" matches location "4000-5600". Equal strings short-circuit
     * before postal4Match, so only unequal values can hit its parse error.
     */
    private boolean isMatchOnPostal4NoRange(STGLocation location, SRCStore store) {
        return  (Objects.nonNull(location.getPostal4()) && Objects.nonNull(store.getPostal4()))
            && (Objects.equals(location.getPostal4(), store.getPostal4())
                || postal4Match(store.getPostal4(), location.getPostal4()));
    }

    /**
     * City and postal match with postal4 null, accepting either an exact postal or a range
     * depending on isIncludeRange.
     */
    private Optional<STGLocation> searchByCityPostal(List<STGLocation> locations, SRCStore store, boolean isIncludeRange) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                        && isMatchOnCity(location, store) && ((!isIncludeRange && isMatchOnPostalNoRange(location, store))
                        || (isIncludeRange
                        && (location.getPostalRangeMax() != null && location.getPostalRangeMin() != null)
                        && isMatchOnPostalRange(location, store.getPostal())))
                        && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        // If multiple locations match this store we have to use the default.
        if (candidateLocations.size() > 1) {
            // Prefers a default-flagged candidate among several.
            Optional<STGLocation> matchedLoc = candidateLocations.stream()
                    .filter(location -> location.getIsDefault() != null
                            && location.getIsDefault().equals(true))
                    .findAny();
            if (matchedLoc.isPresent()) {
                return matchedLoc;
            } else {
                // With no default among several, falls back to the city-level search over the full
                // list, which may itself return a default or empty.
                return searchByCity(locations, store);
            }
        }
        return candidateLocations.stream().findFirst();
    }

    /**
     * County, city and postal all match with postal4 null. Ambiguity throws.
     */
    private Optional<STGLocation> searchByCountyCityPostal(List<STGLocation> locations,
            SRCStore store, boolean isIncludeRange) {
        List<STGLocation> candidateLocations = locations.stream().filter(location ->
                isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                        && isMatchOnCounty(location, store) && isMatchOnCity(location, store)
                        && (( !isIncludeRange && isMatchOnPostalNoRange(location, store))
                        || (isIncludeRange && (location.getPostalRangeMax() != null && location.getPostalRangeMin() != null)
                        && isMatchOnPostalRange(location, store.getPostal())))
                        && Objects.isNull(location.getPostal4()))
                .collect(Collectors.toList());
        if (candidateLocations.size() > 1) {
            throw new ExtractProcessingException("Multiple locations found in searchByCountyCityPostal for store: " + store);
        }

        return candidateLocations.stream().findFirst();
    }

    /**
     * Null-tolerant, case-insensitive equality: (null, null) is true, (null, "A") is false and
     * ("a", "A") is true.
     */
    private boolean isEqualWithNullsAndCase(String string1, String string2) {
        return (string1 == null) ? (string2 == null) : (string1.equalsIgnoreCase(string2));
    }

    /**
     * Strict variant where any null gives false, so (null, null) is false; the state selection
     * uses this one.
     */
    private boolean isEqualWithNotNullsAndCase(String string1, String string2) {
        return string1 != null && string2 != null && string1.equalsIgnoreCase(string2);
    }

    /**
     * Closed-range test on numeric postals. When a bound is missing, it matches only if both
     * bounds and the store postal are all null. Otherwise both bounds and the postal are parsed as
     * longs; for example, bounds "123450000" and "123459999" contain "123456789" from
     * formStorePostal4. A non-numeric value throws NumberFormatException, which is not caught
     * here.
     */
    private boolean isMatchOnPostalRange(STGLocation location, String storePostal) {
        if (location.getPostalRangeMin() == null || location.getPostalRangeMax() == null) {
            if (location.getPostalRangeMin() == null && location.getPostalRangeMax() == null && storePostal == null) {
                return true;
            }
            return false;
        }

        // Guava's Range.closed includes both ends and throws IllegalArgumentException when the
        // minimum exceeds the maximum.
        Range<Long> locationRange = Range.closed(Long.parseLong(location.getPostalRangeMin()),
                Long.parseLong(location.getPostalRangeMax()));

        // A null store postal never falls inside a bounded range.
        return (storePostal != null) && locationRange.contains(Long.parseLong(storePostal));
    }

    private boolean isTheSameRange(STGLocation location1, STGLocation location2) {
        if (location1.getPostalRangeMin() == null) {
            return (location1.getPostalRangeMax() == null)
                    && (location1.getPostalRangeMin() == location2.getPostalRangeMin())
                    && (location1.getPostalRangeMax() == location2.getPostalRangeMax());
        }

        // When the first location has a minimum, both bounds are compared with String.equals.
        return
                location1.getPostalRangeMin().equals(location2.getPostalRangeMin()) &&
                        location1.getPostalRangeMax().equals(location2.getPostalRangeMax());
    }

    /**
     * Parses a postal4 value into start and end through the two AtomicInteger out-parameters.
     * "4000-5600" gives 4000 and 5600, and a single value "4500" gives 4500 for both. It splits at
     * the first hyphen only, so "1-2-3" leaves "2-3" as the end, which then fails to parse.
     */
    private void getStartNEnd(String postal4Name, AtomicInteger start, AtomicInteger end) {
        try {
            String rangeStart = postal4Name;
            String rangeEnd = postal4Name;
            if (postal4Name.contains("-")) {
                int hyphenIndex = postal4Name.indexOf("-");
                rangeStart = postal4Name.substring(0, hyphenIndex);
                rangeEnd = postal4Name.substring(hyphenIndex + 1);
            }

            start.set(Integer.parseInt(rangeStart));
            end.set(Integer.parseInt(rangeEnd));
        } catch (NumberFormatException e) {
            // Parse failures become ExtractProcessingException carrying the raw value. A null
            // input throws NullPointerException from contains, which this catch does not convert.
            throw new ExtractProcessingException(" postal 4 code is abnormal: " + postal4Name);
        }
    }

    //true when the store's postal4 range lies within the location's postal4 range.
    public Boolean postal4Match(String storePostal4Name, String locationPostal4) {
        // Both sides are parsed before comparing, so a malformed value on either side throws
        // before any result is returned.
        AtomicInteger storeStart = new AtomicInteger(0);
        AtomicInteger storeEnd = new AtomicInteger(0);

        getStartNEnd(storePostal4Name, storeStart, storeEnd);

        AtomicInteger locStart = new AtomicInteger(0);
        AtomicInteger locEnd = new AtomicInteger(0);

        getStartNEnd(locationPostal4, locStart, locEnd);

        // Containment, inclusive at both ends. Store "4000-5600" inside location "4000-5600" is
        // true, store "3999" inside "4000-5600" is false, and store "4500-5700" fails on the end.
        return storeStart.get() >= locStart.get() && storeEnd.get() <= locEnd.get();
    }

    /**
     * Postal plus postal4 search on country and state. Without ranges, it needs an exact postal
     * and a matching postal4. With ranges, it compares the concatenated postal and postal4 against
     * the location's numeric range. More than one result throws.
     */
    private Optional<STGLocation> searchByPostalPostal4(List<STGLocation> locations, SRCStore store, boolean isIncludeRange, boolean isIncludePostal4) {
        List<STGLocation> candidateLocations = new ArrayList<>();

        // isIncludeRange is a primitive, autoboxed for equals, so false takes this branch and true
        // takes the range branch.
        if (Boolean.FALSE.equals(isIncludeRange)) {
            candidateLocations = locations.stream().filter(location ->
                    isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                            && isMatchOnPostalNoRange(location, store)
                            && isMatchOnPostal4NoRange(location, store)).collect(Collectors.toList());
        } else {  // if include range
            // The narrower county-and-city filter is tried first and needs both fields on the
            // store; otherwise the list stays empty and the broader filter below runs.
            if (store.getCounty() != null && store.getCity() != null) { // try county and city first
                candidateLocations = locations.stream().filter(location ->
                    isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                    && isMatchOnCounty(location, store) && isMatchOnCity(location, store)
                    && (location.getPostalRangeMax() != null && location.getPostalRangeMin() != null
                    && isMatchOnPostalRange(location,formStorePostal4(store)))).collect(Collectors.toList());
            } 

            // The fallback also runs when the county-and-city filter matched nothing.
            if (candidateLocations.isEmpty()) {
                candidateLocations = locations.stream().filter(location ->
                    isMatchOnCountry(location, store.getCountry()) && isMatchOnState(location, store.getState())
                    && (location.getPostalRangeMax() != null && location.getPostalRangeMin() != null
                    && isMatchOnPostalRange(location, formStorePostal4(store)))).collect(Collectors.toList());
            }
        }

        // Ambiguity is an error here rather than a default-flag choice.
        if (candidateLocations.size() > 1) {
            throw new ExtractProcessingException("Multiple locations found in searchByPostalPostal4 for store: " + store);
        }

        return candidateLocations.stream().findFirst();
    }

    /**
     * For example, postal "12345" with postal4 "6789" gives "123456789", and without postal4 it
     * gives "123450000". A null postal yields text beginning with "null", which then fails to
     * parse as a number.
     */
    private String formStorePostal4(SRCStore store) {
        return store.getPostal4() != null ?
                store.getPostal() + store.getPostal4() : store.getPostal() + "0000";
    }

    /**
     * Returns a list of staging locations for the given country.
     *
     * @param eligibleNewLocations the eligible staging locations
     * @param batchId The ID of the current batch.
     * @param country The country.
     * @param extractID The extract ID.
     * @return A list of STGLocation entities.
     */
    public List<STGLocation> getRegionLocations(Set<STGLocation> eligibleNewLocations, Long batchId,
            String country, Long extractID) {
        // Uses exact, case-sensitive equality against the location's full country name and
        // excludes DELETE-coded locations. A null country matches only locations whose country is
        // null.
        List<STGLocation> locations = eligibleNewLocations.stream().filter(stgLocation ->
                Objects.equals(country, stgLocation.getCountry())
                        && (stgLocation.getActivityCode() != ActivityCode.DELETE))
                .collect(Collectors.toList());

        // An empty list is logged as a warning and still returned, so callers receive no
        // exception.
        if (locations.isEmpty()) {
            LOG.warning(Logger.EVENT_UNSPECIFIED, "No staging addresses were found while creating store "
                    + "addresses for batch: " + batchId + ", extractId: " + extractID + ", country: " + country);
        }

        return locations;
    }

    /**
     * Gets the list of stores belonging to the extract region.
     *
     * @param batchId batchId of the current batch
     * @param extractConfiguration the extract configuration whose store companies are used
     * @param extractConfigRegion the region whose stores should be retrieved
     * @return List of stores matched to the region
     */
    private List<SRCStore> getStoresByExtractRegion(Long batchId,
            ExtractConfiguration extractConfiguration, ExtractConfigRegion extractConfigRegion) {
        // Loads all latest stores of the configured store companies and keeps only those inside
        // the region.
        List<SRCStore> selectedStores = new ArrayList<>();
        List<SRCStore> stores = getStoresByExtract(batchId, extractConfiguration);
        LOG.debug(Logger.EVENT_UNSPECIFIED, "after getStoresByExtract ");
        // The company decides which content provider key finds the region's jurisdiction location:
        // the US key for the "UNITED STATES" region and the international key elsewhere.
        SRCCompany currentCompany = jurisdictionLocationsDelegate.getCurrentCompany(batchId,
                extractConfiguration.getExtract().getCompanyKey());
        SRCJurisdictionLocation regionJurisdictionLocation;
        if (extractConfigRegion.getExtractRegion().getCountry().equals(COUNTRY_NAME_UNITED_STATES)) {
            regionJurisdictionLocation = jurisdictionLocationsDelegate.getRegionJurisdictionLocation(batchId,
                    extractConfigRegion.getExtractRegion().getCountry(),
                    currentCompany.getUsContentProviderKey());
        } else {
            regionJurisdictionLocation = jurisdictionLocationsDelegate.getRegionJurisdictionLocation(batchId,
                    extractConfigRegion.getExtractRegion().getCountry(),
                    currentCompany.getIntlContentProviderKey());
        }
        LOG.debug(Logger.EVENT_UNSPECIFIED, "before processStoreForSelection ");
        // State lookups for every store use the US content provider key, which only matters on the
        // state-based branch of processStoreForSelection.
        for (SRCStore store : stores) {
            processStoreForSelection(batchId, extractConfigRegion, regionJurisdictionLocation, store,
                    currentCompany.getUsContentProviderKey()).ifPresent(selectedStores::add);
        }
        return selectedStores;
    }

    /**
     * Branches on the region jurisdiction location's country name: "UNITED STATES" selects by the
     * region's configured states, and anything else selects by country. It returns the store
     * itself or empty, so the caller can add it with ifPresent.
     */
    private Optional<SRCStore> processStoreForSelection(
            Long batchId,
            ExtractConfigRegion extractConfigRegion,
            SRCJurisdictionLocation regionJurisdictionLocation,
            SRCStore store, String companyKey) {
        SRCStore selectedStore = null;
        if (regionJurisdictionLocation.getCountryName().equals(COUNTRY_NAME_UNITED_STATES)) { // For United States compare with states

            if (isStoreSelectedBasedOnState(batchId, extractConfigRegion, store, companyKey)) {  // select store
                selectedStore = store;
            }

        } else if (isStoreSelectedBasedOnCountry(regionJurisdictionLocation, store)) {  // for other Countries compare with country
            selectedStore = store;
        }
        return Optional.ofNullable(selectedStore);
    }

    /**
     * Exact, case-sensitive equality of the store country with the region's 2-character code or
     * full name. 3-character codes and different casing do not select the store.
     */
    private boolean isStoreSelectedBasedOnCountry(SRCJurisdictionLocation regionJurisdictionLocation, SRCStore store) {
       return Objects.equals(regionJurisdictionLocation.getCountry2Char(), store.getCountry())
                               || Objects.equals(regionJurisdictionLocation.getCountryName(), store.getCountry());
    }

    /**
     * Looks up every configured region state through the delegate on each call, so the lookups
     * repeat for every store. A store matches when its state equals a region state's 2-character
     * code, name or 3-character code, ignoring case. A null store state or an empty list of region
     * states selects nothing.
     */
    private boolean isStoreSelectedBasedOnState(
            Long batchId,
            ExtractConfigRegion extractConfigRegion,
            SRCStore store, String companyKey) {
        boolean result = false;

        List<SRCJurisdictionLocation> locations = extractConfigRegion.getExtractRegionStates().stream()
                .map(regionState -> jurisdictionLocationsDelegate.getStateJurisdictionLocation(batchId, regionState, companyKey))
                .collect(Collectors.toList());

        // Stops at the first matching region state.
        for (SRCJurisdictionLocation location: locations) {
            if (isEqualWithNotNullsAndCase(location.getState2Char(), store.getState())
                    || isEqualWithNotNullsAndCase(location.getStateName(), store.getState())
                    || isEqualWithNotNullsAndCase(location.getState3Char(), store.getState())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Makes one DAO call per configured store company, passing DELETE as the activity code.
     * Results are appended in company order without removing duplicates.
     */
    private List<SRCStore> getStoresByExtract(Long batchId, ExtractConfiguration extractConfiguration) {
        List<SRCStore> results = new ArrayList<>();
        for (CFGStoreCompany storeCompany : extractConfiguration.getStoreCompanies()) {
            results.addAll(storeDao.findLatestStores(storeCompany.getCompanyKey(), batchId, ActivityCode.DELETE));
        }
        return results;
    }

    /**
     * Delegates deletion by extract id alone, with no content version.
     */
    @Override
    public void deleteAllStagingData(Long extractId) {
        stgStoreLocationDao.deleteAllByExtractId(extractId);
    }

    /**
     * Passes both values to the DAO's old-content deletion, which decides which rows count as old.
     */
    @Override
    public void deletePreviousContent(Long contentVersion, Long extractId) {
        stgStoreLocationDao.deleteOldContent(contentVersion, extractId);
    }

    /**
     * Delegates deletion scoped to both the extract and the content version.
     */
    @Override
    public void deleteStagingData(Long extractId, Long contentVersion) {
        stgStoreLocationDao.deleteStagingData(extractId, contentVersion);
    }
}
