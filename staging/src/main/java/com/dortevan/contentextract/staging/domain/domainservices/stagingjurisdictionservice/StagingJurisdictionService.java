/*
 * Derives one staging jurisdiction row per distinct jurisdiction key among the locations the
 * location service has accumulated for an extract, bulk-saves those rows and keeps them in a
 * static map keyed by extract id. createStagingJurisdictions runs derive, store in map and save in
 * that order; getAccumulatedJurisdictions reads the map back. The delete methods delegate straight
 * to the jurisdiction DAO.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingjurisdictionservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice.IStagingLocationService;
import com.dortevan.persistencelayer.daos.contentextract.ISTGJurisdictionDao;
import com.dortevan.persistencelayer.entities.STGJurisdiction;
import com.dortevan.persistencelayer.entities.STGLocation;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.util.EntityManagerHelper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StagingJurisdictionService implements IStagingJurisdictionService{
    private static final Logger LOG = ESAPI.getLogger(StagingJurisdictionService.class);

    private final ISTGJurisdictionDao stgJurisdictionDao;
    private final IStagingLocationService stagingLocationService;
    private final EntityManagerHelper entityManagerHelper;

    /**
     * Static and shared by every instance, yet reassigned to a fresh empty map whenever the
     * constructor runs, so constructing another instance discards what was stored; holds one list
     * per extract id.
     */
    @Getter
    @Setter
    private static ConcurrentHashMap<Long, List<STGJurisdiction>> accumulatedJurisdictionsMap;


    @Autowired
    public StagingJurisdictionService(final ISTGJurisdictionDao stgJurisdictionDao,
                                      final IStagingLocationService stagingLocationService,
                                      final EntityManagerHelper entityManagerHelper) {
        this.stgJurisdictionDao = stgJurisdictionDao;
        this.stagingLocationService = stagingLocationService;
        this.entityManagerHelper = entityManagerHelper;
        accumulatedJurisdictionsMap = new ConcurrentHashMap<>();
    }

    /**
     * Each call replaces the list stored for the extract, so after several regions the map holds
     * only the last region's jurisdictions, while every region's rows have been saved.
     */
    @Override
    public void createStagingJurisdictions(Long batchId, ExtractConfiguration extractConfiguration, ExtractConfigRegion extractConfigRegion, Long contentVersion) {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Started to create Jurisdictions at: " + LocalDateTime.now());

        List<STGJurisdiction> candidateJurisdictions = getCandidateJurisdictions(batchId, extractConfiguration, extractConfigRegion, contentVersion);
        // Stored before saving, so if bulkSave throws the map still holds this list.
        accumulatedJurisdictionsMap.put(extractConfiguration.getExtractId(), candidateJurisdictions);

        persistJurisdictions(candidateJurisdictions);

        LOG.debug(Logger.EVENT_UNSPECIFIED, "Completed creating Jurisdictions at: " + LocalDateTime.now());
    }

    /**
     * Returns null for an extract with no entry yet or one already dropped by
     * removeExtractFromMemory.
     */
    @Override
    public List<STGJurisdiction> getAccumulatedJurisdictions(Long extractId) {
        return accumulatedJurisdictionsMap.get(extractId);
    }



    /**
     * A single bulk save through the entity manager helper; nothing here checks for rows already
     * stored.
     */
    private void persistJurisdictions(final List<STGJurisdiction> stgJurisdictions) {
        entityManagerHelper.bulkSave(stgJurisdictions);
    }


    // One jurisdiction per jurisdiction key, built from the first location carrying that key.
    private List<STGJurisdiction> getCandidateJurisdictions(Long batchId, ExtractConfiguration extractConfiguration, ExtractConfigRegion extractConfigRegion, Long contentVersion) {
        // The lookup uses the extract id only, so the region plays no part in which locations are
        // read; a null set, or a location with a null jurisdiction key, makes this throw
        // NullPointerException because groupingBy rejects null keys.
        Set<STGLocation> stagingLocations = stagingLocationService.getAccumulatedLocations(extractConfiguration.getExtractId());
        Map<Long, List<STGLocation>> locationsByJurisdiction = stagingLocations.stream()
                .collect(Collectors.groupingBy(STGLocation::getJurisdictionNKey));
        // Example: locations A and B with key 10 and C with key 20 give two jurisdictions, key 10
        // built from whichever of A or B the set yields first and key 20 from C; output order
        // follows the grouping map's key order, which is not sorted.
        return locationsByJurisdiction.keySet().stream()
                .map(jurisdictionKey -> locationsByJurisdiction.get(jurisdictionKey).get(0))
                .map(location -> createCandidateJurisdiction(location, batchId, extractConfiguration.getExtractId(), extractConfigRegion.getRegionId(), contentVersion))
                .collect(Collectors.toList());
    }


    /**
     * Key, dates and taxParentJurLocKey come from the one representative location, so other
     * locations sharing the key contribute nothing; batch, extract, region and content version
     * come from the caller, and every row is marked INSERT.
     */
    private STGJurisdiction createCandidateJurisdiction(STGLocation location, Long batchId, Long extractId, Long extractRegionId, Long contentVersion) {
        STGJurisdiction jurisdiction = new STGJurisdiction();
        jurisdiction.setJurisdictionNKey(location.getJurisdictionNKey());
        jurisdiction.setCreationDate(location.getCreationDate());
        jurisdiction.setLastUpdateDate(location.getLastUpdateDate());
        jurisdiction.setBatchId(batchId);
        jurisdiction.setExtractId(extractId);
        jurisdiction.setExtractRegionId(extractRegionId);
        jurisdiction.setTaxParentJurLocKey(location.getTaxParentJurLocKey());
        jurisdiction.setContentVersion(contentVersion);
        jurisdiction.setActivityCode(ActivityCode.INSERT);
        return jurisdiction;
    }

    @Override
    public void deleteAllStagingData(Long extractId) {
        stgJurisdictionDao.deleteAllByExtractId(extractId);
    }

    @Override
    public void deletePreviousContent(Long contentVersion, Long extractId) {
        stgJurisdictionDao.deleteOldContent(contentVersion, extractId);
    }

    @Override
    public void deleteStagingData(Long extractId, Long contentVersion) {
        stgJurisdictionDao.deleteStagingData(extractId, contentVersion);
    }
}
