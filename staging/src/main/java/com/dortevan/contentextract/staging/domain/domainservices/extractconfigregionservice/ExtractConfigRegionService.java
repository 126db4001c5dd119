/*
 * Loads, deletes and dates the region-level configuration of one extract. The region DAO first
 * supplies the extract's regions or region ids. The auth-type, state, tax-type, element-value and
 * DispException DAOs then supply or remove rows keyed by each region id. The class keeps no state
 * beyond the injected DAOs. Both load methods return new ExtractConfigRegion objects per call.
 */
package com.dortevan.contentextract.staging.domain.domainservices.extractconfigregionservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.util.DateUtils;
import com.dortevan.persistencelayer.daos.uiextract.ICFGDispExceptionDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGElementValueDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGRegionAuthTypeDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGRegionDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGRegionStateDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGRegionTaxTypeDao;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtractConfigRegionService implements IExtractConfigRegionService {
    /**
     * Source of region rows and region ids for an extract; it is the entry point of both load
     * methods and of deleteByExtractId.
     */
    private final ICFGRegionDao extractRegionDao;
    /**
     * This and the next four DAOs hold child rows keyed by region id: all five are read by
     * findExtractConfigRegions, deleted by deleteByExtractId and dated by
     * findLatestLastUpdateDate.
     */
    private final ICFGRegionAuthTypeDao extractRegionAuthTypeDao;
    private final ICFGRegionStateDao extractRegionStateDao;
    private final ICFGRegionTaxTypeDao extractRegionTaxTypeDao;
    private final ICFGElementValueDao extractElementValueDao;
    private final ICFGDispExceptionDao extractDispExceptionDao;

    @Autowired
    public ExtractConfigRegionService(ICFGRegionDao extractRegionDao,
                                      ICFGRegionAuthTypeDao extractRegionAuthTypeDao,
                                      ICFGRegionStateDao extractRegionStateDao,
                                      ICFGRegionTaxTypeDao extractRegionTaxTypeDao,
                                      ICFGElementValueDao extractElementValueDao,
                                      ICFGDispExceptionDao extractDispExceptionDao) {
        this.extractRegionDao = extractRegionDao;
        this.extractRegionAuthTypeDao = extractRegionAuthTypeDao;
        this.extractRegionStateDao = extractRegionStateDao;
        this.extractRegionTaxTypeDao = extractRegionTaxTypeDao;
        this.extractElementValueDao = extractElementValueDao;
        this.extractDispExceptionDao = extractDispExceptionDao;
    }

    @Override
    public List<ExtractConfigRegion> findExtractConfigRegions(Long extractId) {
        // Each region row becomes an ExtractConfigRegion whose id is copied from the row, and each
        // peek appends one DAO's child rows into that region's own list. An extract with 3 regions
        // costs 1 + 3×5 = 16 DAO calls. The peeks run because collect pulls every element through
        // the pipeline. The getters must return non-null mutable lists, or addAll fails.
        return extractRegionDao.fetchAllByExtractId(extractId).stream()
                .map(extractRegion ->
                        ExtractConfigRegion.builder()
                                .regionId(extractRegion.getExtractRegionId())
                                .extractRegion(extractRegion)
                                .build())
                .peek(extractConfigRegion ->
                        extractConfigRegion.getExtractRegionAuthTypes()
                                .addAll(extractRegionAuthTypeDao.fetchAllByExtractRegionId(extractConfigRegion.getRegionId())))
                .peek(extractConfigRegion ->
                        extractConfigRegion.getExtractRegionStates()
                                .addAll(extractRegionStateDao.fetchAllByExtractRegionId(extractConfigRegion.getRegionId())))
                .peek(extractConfigRegion ->
                        extractConfigRegion.getExtractRegionTaxTypes()
                                .addAll(extractRegionTaxTypeDao.fetchAllByExtractRegionId(extractConfigRegion.getRegionId())))
                .peek(extractConfigRegion ->
                        extractConfigRegion.getExtractElementValues()
                                .addAll(extractElementValueDao.fetchAllByExtractRegionId(extractConfigRegion.getRegionId())))
                .peek(extractConfigRegion ->
                        extractConfigRegion.getExtractDispExceptions()
                                .addAll(extractDispExceptionDao.fetchAllByExtractRegionId(extractConfigRegion.getRegionId())))
                .collect(Collectors.toList());
    }

    @Override
    public List<ExtractConfigRegion> findExtractConfigRegionsLite(Long extractId) {
        // Same mapping as findExtractConfigRegions, but only the state lists are filled, while the
        // other four lists stay as the builder created them; 3 regions cost 1 + 3 = 4 DAO calls.
        return extractRegionDao.fetchAllByExtractId(extractId).stream()
                .map(extractRegion ->
                        ExtractConfigRegion.builder()
                                .regionId(extractRegion.getExtractRegionId())
                                .extractRegion(extractRegion)
                                .build())
                .peek(extractConfigRegion ->
                        extractConfigRegion.getExtractRegionStates()
                                .addAll(extractRegionStateDao.fetchAllByExtractRegionId(extractConfigRegion.getRegionId())))
                .collect(Collectors.toList());
    }

    @Override
    public void deleteByExtractId(Long extractID) {
        // Region ids are read before any delete, because once deleteAllByExtractId has run they
        // could no longer be found by extract id to reach the child rows.
        List<Long> extractRegionIds = extractRegionDao.fetchAllExtractRegionIdsByExtractId(extractID);
        // Each region's child rows go before the region rows themselves; an extract with no
        // regions skips the loop and only the final delete runs.
        extractRegionIds.forEach(extractRegionId -> {
            extractRegionAuthTypeDao.deleteByExtractRegionId(extractRegionId);
            extractRegionStateDao.deleteByExtractRegionId(extractRegionId);
            extractRegionTaxTypeDao.deleteByExtractRegionId(extractRegionId);
            extractElementValueDao.deleteByExtractRegionId(extractRegionId);
            extractDispExceptionDao.deleteByExtractRegionId(extractRegionId);
        });
        extractRegionDao.deleteAllByExtractId(extractID);
    }

    @Override
    public Optional<LocalDateTime> findLatestLastUpdateDate(Long extractId) {
        // Starts from the newest region update and folds in each child DAO's newest update for the
        // same extract through DateUtils.findLatestDate, querying by extract id rather than per
        // region.
        LocalDateTime result = extractRegionDao.findLatestUpdateDate(extractId);
        result = DateUtils.findLatestDate(result, extractRegionAuthTypeDao.findLatestUpdateDate(extractId));
        result = DateUtils.findLatestDate(result, extractRegionStateDao.findLatestUpdateDate(extractId));
        result = DateUtils.findLatestDate(result, extractRegionTaxTypeDao.findLatestUpdateDate(extractId));
        result = DateUtils.findLatestDate(result, extractElementValueDao.findLatestUpdateDate(extractId));
        result = DateUtils.findLatestDate(result, extractDispExceptionDao.findLatestUpdateDate(extractId));

        // The fold can end with null, which becomes an empty Optional instead of a null return.
        return Optional.ofNullable(result);
    }

}
