/*
 * Turns the accumulated staging data for one extract region into treatment groups, their member
 * rows and jurisdiction product treatments, then bulk-saves them and hands the summarized
 * treatments back to the caller. For every jurisdiction, distinct product mapping key, authority
 * type and region tax type, it fetches the treatments of each matching authority over their date
 * ranges. Where compatible treatments overlap, it adds them together, splitting both date ranges
 * and amount tiers at the boundaries. The summed treatments are then layered into date-sliced
 * groups, each group is keyed by hashing its member treatment keys, and one jurisdiction product
 * treatment is built per group slice. The work runs as a parallel stream inside a dedicated
 * ForkJoinPool, so the shared result holder uses synchronized collections and the logging context
 * is copied onto each worker thread. Dates are compared by whole day, and a null end date or a
 * null high amount counts as unbounded.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingtreatmentsservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.dortevan.contentextract.staging.domain.EntityWithRange;
import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.TreatmentGroupWithRange;
import com.dortevan.contentextract.staging.domain.TreatmentWithRange;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.domain.domainservices.stagingauthoritiesservice.IStagingAuthoritiesService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingjurisdictionservice.IStagingJurisdictionService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingproductservice.IStagingProductService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingroottreatmentsservice.IStagingRootTreatmentsService;
import com.dortevan.persistencelayer.daos.contentextract.ISTGJurProdTreatmentDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentGroupDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentGroupTreatmentDao;
import com.dortevan.persistencelayer.entities.CFGRegionAuthType;
import com.dortevan.persistencelayer.entities.CFGRegionTaxType;
import com.dortevan.persistencelayer.entities.STGAuthProdTreatment;
import com.dortevan.persistencelayer.entities.STGAuthority;
import com.dortevan.persistencelayer.entities.STGJurProdTreatment;
import com.dortevan.persistencelayer.entities.STGJurisdiction;
import com.dortevan.persistencelayer.entities.STGJurisdictionAuthority;
import com.dortevan.persistencelayer.entities.STGProduct;
import com.dortevan.persistencelayer.entities.STGTreatment;
import com.dortevan.persistencelayer.entities.STGTreatmentGroup;
import com.dortevan.persistencelayer.entities.STGTreatmentGroupTreatment;
import com.dortevan.persistencelayer.entities.STGTreatmentTier;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.GroupingRule;
import com.dortevan.persistencelayer.util.EntityManagerHelper;
import com.dortevan.persistencelayer.util.KeyUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * Builds treatment groups and jurisdiction product treatments for an extract region.
 *
 */
@Service
public class StagingTreatmentsService implements IStagingTreatmentsService {
    private static final Logger LOG = ESAPI.getLogger(StagingTreatmentsService.class);
    /**
     * Step between adjacent amount tiers. A tier cut at a boundary ends one penny below the next
     * piece's low amount, or the next piece starts one penny above the previous high amount. For
     * example, a tier cut at 1000.00 continues from 1000.01.
     */
    private static final BigDecimal ONE_PENNY = new BigDecimal("0.01");
    private final ISTGJurProdTreatmentDao stgJurProdTreatmentDao;
    private final ISTGTreatmentGroupTreatmentDao stgTreatmentGroupTreatmentDao;
    private final ISTGTreatmentGroupDao stgTreatmentGroupDao;
    private final IStagingJurisdictionService stagingJurisdictionService;
    private final IStagingProductService stagingProductService;
    private final IStagingAuthoritiesService stagingAuthoritiesService;
    private final EntityManagerHelper entityManagerHelper;
    private final IStagingRootTreatmentsService stagingRootTreatmentsService;
    /**
     * Pool that hosts the parallel jurisdiction stream in buildGroupsAndJurProdTreatments. Its
     * parallelism comes from the constructor's property, which defaults to 10.
     */
    private final ForkJoinPool treatmentsExecutorService;
    /**
     * Read by addRatesOrFees and buildTreatmentKey. When true, merged treatments carry chained
     * rule and rate ids, and those ids become part of every treatment key built afterwards.
     */
    private Boolean treatmentDebugFlag;

    /**
     * Stores the DAOs and staging services and creates the pool with the configured parallelism.
     * The debug flag is fixed to false here, and nothing in this class sets it again.
     */
    @Autowired
    public StagingTreatmentsService(ISTGJurProdTreatmentDao stgJurProdTreatmentDao,
                                    ISTGTreatmentGroupTreatmentDao stgTreatmentGroupTreatmentDao,
                                    ISTGTreatmentGroupDao stgTreatmentGroupDao,
                                    IStagingJurisdictionService stagingJurisdictionService,
                                    IStagingProductService stagingProductService,
                                    IStagingAuthoritiesService stagingAuthoritiesService,
                                    EntityManagerHelper entityManagerHelper, IStagingRootTreatmentsService stagingRootTreatmentsService,
                                    @Value("${jurprodtreatments.threadpool.size:10}") int treatmentsThreadPoolSize) {

        this.stgJurProdTreatmentDao = stgJurProdTreatmentDao;
        this.stgTreatmentGroupTreatmentDao = stgTreatmentGroupTreatmentDao;
        this.stgTreatmentGroupDao = stgTreatmentGroupDao;
        this.stagingJurisdictionService = stagingJurisdictionService;
        this.stagingProductService = stagingProductService;
        this.stagingAuthoritiesService = stagingAuthoritiesService;
        this.entityManagerHelper = entityManagerHelper;
        this.stagingRootTreatmentsService = stagingRootTreatmentsService;
        LOG.info(Logger.EVENT_UNSPECIFIED, "StagingTreatmentsService create forkjoinpool size " + treatmentsThreadPoolSize);
        this.treatmentsExecutorService = new ForkJoinPool(treatmentsThreadPoolSize);
        //Setting this to true will add more complexity to the treatment key, resulting in a more diverse set of treatment groups
        this.treatmentDebugFlag = false;
    }

    @Override
    public void deleteAllStagingData(Long extractId) {
        // Deletes jurisdiction product treatments and group member rows, which both carry a
        // treatment group key, before the groups themselves. The two other delete methods follow
        // the same table order.
        stgJurProdTreatmentDao.deleteAllByExtractId(extractId);
        stgTreatmentGroupTreatmentDao.deleteAllByExtractId(extractId);
        stgTreatmentGroupDao.deleteAllByExtractId(extractId);
    }

    /**
     * This method will delete all records that do not share the current Content Version.
     */
    @Override
    public void deletePreviousContent(Long contentVersion, Long extractId) {
        // Same three tables and the same order as deleteAllStagingData, narrowed to rows whose
        // content version differs from the one given.
        stgJurProdTreatmentDao.deleteOldContent(contentVersion, extractId);
        stgTreatmentGroupTreatmentDao.deleteOldContent(contentVersion, extractId);
        stgTreatmentGroupDao.deleteOldContent(contentVersion, extractId);
    }

    @Override
    public void deleteStagingData(Long extractId, Long contentVersion) {
        // This method takes the extract id first, but each DAO call passes the content version
        // first, so the argument order flips at this boundary.
        stgJurProdTreatmentDao.deleteStagingData(contentVersion, extractId);
        stgTreatmentGroupTreatmentDao.deleteStagingData(contentVersion, extractId);
        stgTreatmentGroupDao.deleteStagingData(contentVersion, extractId);
    }

    /**
     * Entry point for one region. Under the AUTHORITY grouping rule, no groups or jurisdiction
     * product treatments are built, and the accumulated root treatments are passed through as the
     * summarized treatments. Under every other rule, buildGroupsAndJurProdTreatments produces all
     * three collections. uniqueTreatments is an output parameter: the caller's list is appended to
     * rather than replaced, so it must be mutable.
     */
    @Override
    public void createTreatmentGroupsAndJurProdTreatments(Long batchId,
                                                          ExtractConfiguration extractConfiguration,
                                                          ExtractConfigRegion extractConfigRegion,
                                                          Long contentVersion,
                                                          List<STGTreatment> uniqueTreatments) {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Started to create treatment groups and jurisdiction product treatments " +
                "at: " + LocalDateTime.now());
        GroupingRule groupingRule = extractConfiguration.getExtract().getGroupingRule();
        Long extractId = extractConfiguration.getExtractId();
        final TreatmentGroupings treatmentGroupings = (groupingRule != GroupingRule.AUTHORITY)
                ? buildGroupsAndJurProdTreatments(batchId, extractConfiguration, extractConfigRegion, contentVersion)
                : TreatmentGroupings.builder().srcTreatmentGroups(new LinkedHashSet<>())
                .srcJurProdTreatments(new ArrayList<>())
                .summarizedTreatments(new LinkedHashSet<>(stagingRootTreatmentsService.getAccumulatedRootTreatments(extractId)))
                .build();

        // Drops repeats within this call's summarized treatments by STGTreatment equality and
        // keeps first-seen order. Entries already in uniqueTreatments are not checked against the
        // new ones.
        uniqueTreatments.addAll(removeDuplicates(treatmentGroupings.getSummarizedTreatments()));

        // Under the AUTHORITY rule, both this list and the group set are empty, so only the
        // treatment list above carries results.
        persistJurProdTreatments(treatmentGroupings.getSrcJurProdTreatments());
        // The set is copied into a list because persistTreatmentGroups sorts its argument in
        // place.
        persistTreatmentGroups(new ArrayList<>(treatmentGroupings.getSrcTreatmentGroups()));
        LOG.info(Logger.EVENT_UNSPECIFIED, "Completed creating treatment groups and jurisdiction product treatments " +
                "at: " + LocalDateTime.now());
    }

    private List<STGTreatment> removeDuplicates(Collection<STGTreatment> incomingTreatments) {
        return new ArrayList<>(Sets.newLinkedHashSet(incomingTreatments));
    }

    /**
     * Sorts the given list in place by natural key, so rows reach bulkSave in a fixed order
     * whatever order the parallel workers appended them in. The list must therefore be mutable,
     * and every row must already have its natural key set.
     */
    private void persistJurProdTreatments(final List<STGJurProdTreatment> jurProdTreatments) {
        jurProdTreatments.sort(comparing(STGJurProdTreatment::getJurProdTreatmentNKey));
        entityManagerHelper.bulkSave(jurProdTreatments);
    }

    /**
     * Saves each group's member rows first, each group's list sorted by member natural key, and
     * then the groups, sorted by group natural key. Both sorts compare keys that
     * assignTreatmentGrpKeys sets, so groups must be keyed before they reach this method.
     */
    private void persistTreatmentGroups(final List<STGTreatmentGroup> treatmentGroups) {
        treatmentGroups.sort(comparing(STGTreatmentGroup::getTreatmentGroupNKey));
        for (STGTreatmentGroup treatmentGroup : treatmentGroups) {
            treatmentGroup.getTreatmentGroupTreatments()
                    .sort(comparing(STGTreatmentGroupTreatment::getTreatmentGroupTreatmentNKey));
            entityManagerHelper.bulkSave(treatmentGroup.getTreatmentGroupTreatments());
        }
        entityManagerHelper.bulkSave(treatmentGroups);
    }


    /**
     * Loads every input once and indexes it for the workers. Auth-product treatments are grouped
     * by region, authority, mapping key and tax type. Root treatments are mapped by treatment key,
     * candidate jurisdiction authorities are grouped by jurisdiction natural key, and candidate
     * authorities are mapped by authority key. A repeated treatment key or authority key makes
     * toMap throw IllegalStateException before any work starts.
     */
    private TreatmentGroupings buildGroupsAndJurProdTreatments(Long batchId,
                                                               ExtractConfiguration extractConfiguration,
                                                               ExtractConfigRegion extractConfigRegion,
                                                               Long contentVersion) {

        // Synchronized collections because many worker threads add to them at once. The linked
        // sets keep insertion order, but with parallel workers that order can differ between runs,
        // which is why the persist methods sort before saving.
        final TreatmentGroupings treatmentGroupings = TreatmentGroupings.builder()
                .srcJurProdTreatments(Collections.synchronizedList(new ArrayList<>()))
                .srcTreatmentGroups(Collections.synchronizedSet(new LinkedHashSet<>()))
                .summarizedTreatments(Collections.synchronizedSet(new LinkedHashSet<>()))
                .build();
        Long extractId = extractConfiguration.getExtractId();
        List<STGJurisdiction> stgJurisdictions = stagingJurisdictionService.getAccumulatedJurisdictions(extractId);
        List<STGProduct> stgProducts = stagingProductService.getAccumulatedProducts(extractId);
        List<CFGRegionAuthType> authorityTypes = getAuthorityTypes(extractConfiguration, extractConfigRegion);
        // The same mapping method picks the mapping key both for this lookup map and for the
        // product stream below, so the keys formed on each side line up.
        String treatmentMappingMethod = extractConfiguration.getExtract().getSafeTreatmentMappingMethod();
        // The key layout must match formAuthProdTreatKey as called from getTreatments. For
        // example, region 5, authority key A1, mapping key P1 and tax type S give 5:A1:P1:S.
        Map<String, List<STGAuthProdTreatment>> authProdTreatMap = stagingRootTreatmentsService.getAccumulatedAuthProdTreatments(extractId).stream().collect(
                groupingBy(authProdTreat -> formAuthProdTreatKey(authProdTreat.getExtractRegionId(), authProdTreat.getAuthorityKey(),
                        authProdTreat.getMappingKey(treatmentMappingMethod), authProdTreat.getTaxType())));
        Map<String, STGTreatment> treatmentMap = stagingRootTreatmentsService.getAccumulatedRootTreatments(extractId).stream().collect(
                toMap(STGTreatment::getTreatmentKey, treatment -> treatment));
        Map<Long, List<STGJurisdictionAuthority>> jurAuthMap = stagingAuthoritiesService.getCandidateJurisdictionAuthsForOrder(extractId)
                .stream()
                .collect(groupingBy(STGJurisdictionAuthority::getJurisdictionNKey));
        Map<String, STGAuthority> authMap = stagingAuthoritiesService.getCandidateAuthorities(extractId).stream()
                .collect(toMap(STGAuthority::getAuthorityKey, auth -> auth));
        LOG.info(Logger.EVENT_UNSPECIFIED,
                String.format("Processing %d Jurisdictions, %d Products, %d Authority types, %d AuthProdTreatments, %d Treatments.",
                        stgJurisdictions.size(), stgProducts.size(), authorityTypes.size(),
                        stagingRootTreatmentsService.getAccumulatedAuthProdTreatments(extractId).size(),
                        stagingRootTreatmentsService.getAccumulatedRootTreatments(extractId).size()));

        try {
            // MDC is thread-local, so the caller's context is captured here and set again on
            // whichever pool thread handles each product. The copy is null when the caller has no
            // context, which the check inside the loop handles.
            final Map<String, String> contextMap = MDC.getCopyOfContextMap();
            // The parallel stream starts from a task running in the dedicated pool, and get()
            // blocks until every jurisdiction is done. Products that share a mapping key, once
            // passed through distinct(), are processed once per jurisdiction. Any failure in a
            // worker, including an ExtractProcessingException from a lookup, reaches the catch
            // below wrapped and is rethrown as a new ExtractProcessingException.
            treatmentsExecutorService.submit(() ->
                stgJurisdictions.parallelStream()
                        .forEach(stgJurisdiction ->
                                stgProducts.stream()
                                        .map(pro -> pro.getMappingKey(treatmentMappingMethod))
                                        .distinct()
                                        .forEach(productMappingKey -> {
                                            if (contextMap != null) {
                                                MDC.setContextMap(contextMap);
                                            }
                                            // With the AUTHORITY_TYPE rule, this iterates the
                                            // region's authority types. Otherwise
                                            // getAuthorityTypes yields one entry with a null type,
                                            // which makes getJurisdictionAuthorities return every
                                            // candidate authority of the jurisdiction.
                                            for (CFGRegionAuthType authorityType : authorityTypes) {
                                                List<STGJurisdictionAuthority> stgJurisdictionAuths =
                                                        getJurisdictionAuthorities(stgJurisdiction.getJurisdictionNKey(), authorityType.getAuthorityType(), jurAuthMap,
                                                                authMap);
                                                // One pass per region tax type, so each combination
                                                // of jurisdiction, mapping key, authority type and
                                                // tax type produces its own groups and jurisdiction
                                                // product treatments.
                                                for (CFGRegionTaxType taxType : extractConfigRegion.getExtractRegionTaxTypes()) {
                                                    processDataForTreatments(batchId, extractConfiguration, extractConfigRegion,
                                                            treatmentGroupings, stgJurisdiction,
                                                            productMappingKey, authorityType, stgJurisdictionAuths,
                                                            taxType, authProdTreatMap, treatmentMap, contentVersion);
                                                }
                                            }
                                        })
                        )).get();
        } catch (Exception ex) {
            throw new ExtractProcessingException("Failed to process staging treatments", ex);
        }

        return treatmentGroupings;
    }

    /**
     * Handles one combination of jurisdiction, mapping key, authority type and tax type. The
     * treatments of all matching authorities are folded into one summarized list, so overlapping
     * compatible treatments from different authorities are added together. That list is then cut
     * into date-sliced groups. Groups, jurisdiction product treatments and summarized treatments
     * are all added to the shared holder, which many workers write to at once.
     */
    private void processDataForTreatments(Long batchId,
                                          ExtractConfiguration extractConfiguration,
                                          ExtractConfigRegion extractConfigRegion,
                                          TreatmentGroupings treatmentGroupings,
                                          STGJurisdiction stgJurisdiction,
                                          String mappingKey,
                                          CFGRegionAuthType authorityType,
                                          List<STGJurisdictionAuthority> stgJurisdictionAuths,
                                          CFGRegionTaxType taxType,
                                          Map<String, List<STGAuthProdTreatment>> authProdTreatMap,
                                          Map<String, STGTreatment> treatmentMap,
                                          Long contentVersion) {
        // Starts empty for each combination. summarizeTreatments both reads and rewrites it as
        // each authority's treatments are merged in.
        List<TreatmentWithRange> summarizedTreatments = new ArrayList<>();
        for (STGJurisdictionAuthority stgJurisdictionAuth : stgJurisdictionAuths) {

            List<TreatmentWithRange> srcTreatments = getTreatments(batchId,
                    extractConfigRegion.getRegionId(), stgJurisdictionAuth.getAuthorityKey(),
                    mappingKey,
                    taxType.getTaxType(), authProdTreatMap, treatmentMap);
            summarizeTreatments(summarizedTreatments, srcTreatments);
        }

        List<TreatmentGroupWithRange> treatmentGroups = buildTreatmentGroups(summarizedTreatments, batchId,
                extractConfiguration.getExtractId(), contentVersion);
        // Keys are assigned only after the groups are fully built, because each key hashes the
        // final member list.
        assignTreatmentGrpKeys(treatmentGroups);
        // srcTreatmentGroups is a set, so a group equal to one already added by another
        // combination is kept once, as STGTreatmentGroup equality decides.
        treatmentGroupings.getSrcTreatmentGroups().addAll(treatmentGroups.stream()
                .map(TreatmentGroupWithRange::getStgTreatmentGroup).collect(toList()));
        if (extractConfiguration.getExtract().getGroupingRule() != GroupingRule.AUTHORITY) {
            treatmentGroupings.getSrcJurProdTreatments().addAll(buildJurProdTreatments(batchId, stgJurisdiction,
                    mappingKey,
                    authorityType.getAuthorityType(), taxType.getTaxType(), extractConfiguration,
                    extractConfiguration.getExtractId(), extractConfigRegion.getRegionId(), treatmentGroups, contentVersion));
        }
        // The summarized treatments become part of the caller's unique treatment list. This
        // includes merged ones that received new keys in addRatesOrFees.
        treatmentGroupings.getSummarizedTreatments().addAll(summarizedTreatments.stream()
                .map(TreatmentWithRange::getStgTreatment).collect(toList()));

    }

    /**
     * Builds one row per group date slice, and the row takes its dates from that slice. The
     * mapping method decides whether the mapping key and its generated natural key are stored as a
     * product category or as a product. All other fields are the same in both branches.
     */
    private List<STGJurProdTreatment> buildJurProdTreatments(Long batchId, STGJurisdiction jurisdiction, String mappingKey,
                                                             String authorityType, String taxType, ExtractConfiguration extractConfiguration, Long extractId,
                                                             Long regionId,
                                                             List<TreatmentGroupWithRange> treatmentGroups, Long contentVersion) {
        List<STGJurProdTreatment> jurProdTreatments = new ArrayList<>();
        for (TreatmentGroupWithRange treatmentGroup : treatmentGroups) {
            String jurProdTreatmentKey = buildJurProdTreatmentKey(jurisdiction.getJurisdictionNKey(), mappingKey,
                    authorityType, taxType, treatmentGroup);
            if("productCategoryKey".equals(extractConfiguration.getExtract().getSafeTreatmentMappingMethod())) {
                jurProdTreatments.add(
                    STGJurProdTreatment.builder()
                        .jurProdTreatmentNKey(KeyUtils.generateNKey(jurProdTreatmentKey))
                        .extractId(extractId)
                        .jurisdictionNKey(jurisdiction.getJurisdictionNKey())
                        .productCategoryKey(mappingKey)
                        .productCategoryNKey(KeyUtils.generateNKey(mappingKey))
                        .treatmentGroupKey(treatmentGroup.getStgTreatmentGroup().getTreatmentGroupKey())
                        .treatmentGroupNKey(treatmentGroup.getStgTreatmentGroup().getTreatmentGroupNKey())
                        .taxType(taxType)
                        .authorityType(authorityType)
                        .startDate(treatmentGroup.getStartDate())
                        .endDate(treatmentGroup.getEndDate())
                        .batchId(batchId)
                        .creationDate(LocalDateTime.now())
                        .lastUpdateDate(LocalDateTime.now())
                        .extractRegionId(regionId)
                        .contentVersion(contentVersion)
                        .activityCode(ActivityCode.INSERT)
                        .build());
            } else {
                jurProdTreatments.add(
                    STGJurProdTreatment.builder()
                        .jurProdTreatmentNKey(KeyUtils.generateNKey(jurProdTreatmentKey))
                        .extractId(extractId)
                        .jurisdictionNKey(jurisdiction.getJurisdictionNKey())
                        .productKey(mappingKey)
                        .productNKey(KeyUtils.generateNKey(mappingKey))
                        .treatmentGroupKey(treatmentGroup.getStgTreatmentGroup().getTreatmentGroupKey())
                        .treatmentGroupNKey(treatmentGroup.getStgTreatmentGroup().getTreatmentGroupNKey())
                        .taxType(taxType)
                        .authorityType(authorityType)
                        .startDate(treatmentGroup.getStartDate())
                        .endDate(treatmentGroup.getEndDate())
                        .batchId(batchId)
                        .creationDate(LocalDateTime.now())
                        .lastUpdateDate(LocalDateTime.now())
                        .extractRegionId(regionId)
                        .contentVersion(contentVersion)
                        .activityCode(ActivityCode.INSERT)
                        .build());
            }
        }
        return jurProdTreatments;
    }

    /**
     * Joins the parts with ':' after dropping nulls. The authority type is null unless the
     * AUTHORITY_TYPE rule applies, and the end date is null for an open slice. For jurisdiction
     * key 42, mapping key P1, no authority type, tax type S, a start of 2020-01-01T00:00 and no
     * end, the key is 42:P1:S:2020-01-01T00:00.
     */
    private String buildJurProdTreatmentKey(Long jurisdictionKey, String productCategoryKey,
                                            String authorityType, String taxType, TreatmentGroupWithRange treatmentGroup) {
        return Lists.newArrayList(
                jurisdictionKey.toString(), productCategoryKey, authorityType, taxType,
                treatmentGroup.getStartDate().toString(),
                (treatmentGroup.getEndDate() != null ? treatmentGroup.getEndDate().toString() : null)).stream()
                .filter(Objects::nonNull).collect(Collectors.joining(":"));
    }

    /**
     * Sorts the summarized list in place by start date, then folds each treatment into the group
     * list one at a time. Each fold returns a new list that replaces the previous one.
     */
    private List<TreatmentGroupWithRange> buildTreatmentGroups(List<TreatmentWithRange> summarizedTreatments, Long batchId, Long extractId, Long contentVersion) {
        summarizedTreatments.sort(comparing(EntityWithRange::getStartDate));
        List<TreatmentGroupWithRange> treatmentGroups = new ArrayList<>();
        for (TreatmentWithRange treatment : summarizedTreatments) {
            treatmentGroups = combineTreatmentsWithTreatmentGroups(treatmentGroups, treatment, batchId, extractId, contentVersion);
        }
        return treatmentGroups;
    }

    /**
     * The group natural key is the hash of its member treatment keys, joined with ':' in list
     * order, and the string key is that number's text. Member order is part of the hashed text.
     * Members then take the group keys, and their own key is groupKey:treatmentKey; for example,
     * group key 123 and treatment key 7:0.06:State give 123:7:0.06:State.
     */
    private void assignTreatmentGrpKeys(List<TreatmentGroupWithRange> treatmentGroups) {
        for (TreatmentGroupWithRange treatmentGroup : treatmentGroups) {
            STGTreatmentGroup stgTreatmentGroup = treatmentGroup.getStgTreatmentGroup();
            Long treatmentGroupNKey = buildTreatmentGroupKey(stgTreatmentGroup.getTreatmentGroupTreatments());
            String treatmentGroupKey = treatmentGroupNKey.toString();
            stgTreatmentGroup.setTreatmentGroupKey(treatmentGroupKey);
            stgTreatmentGroup.setTreatmentGroupNKey(treatmentGroupNKey);
            for (STGTreatmentGroupTreatment treatmentGroupTreatment : stgTreatmentGroup.getTreatmentGroupTreatments()) {
                treatmentGroupTreatment.setTreatmentGroupKey(treatmentGroupKey);
                treatmentGroupTreatment.setTreatmentGroupNKey(treatmentGroupNKey);
                String tgtKey = treatmentGroupKey + ":" + treatmentGroupTreatment.getTreatmentKey();
                treatmentGroupTreatment.setTreatmentGroupTreatmentKey(tgtKey);
                treatmentGroupTreatment.setTreatmentGroupTreatmentNKey(KeyUtils.generateNKey(tgtKey));
            }
        }
    }


    private Long buildTreatmentGroupKey(List<STGTreatmentGroupTreatment> treatmentGroupTreatments) {
        return KeyUtils.generateNKey(
                treatmentGroupTreatments.stream()
                        .map(STGTreatmentGroupTreatment::getTreatmentKey)
                        .collect(Collectors.joining(":")));
    }

    /**
     * The first treatment opens the first group. Every later one is spread across the existing
     * groups by mergeTreatmentWithExistingGroups.
     */
    private List<TreatmentGroupWithRange> combineTreatmentsWithTreatmentGroups(List<TreatmentGroupWithRange> treatmentGroups,
                                                                               TreatmentWithRange treatment, Long batchId, Long extractId, Long contentVersion) {
        List<TreatmentGroupWithRange> newTreatmentGroups = new ArrayList<>();
        if (treatmentGroups.isEmpty()) {
            newTreatmentGroups.add(createTreatmentGroup(treatment, batchId, extractId, contentVersion));
        } else {
            newTreatmentGroups.addAll(mergeTreatmentWithExistingGroups(treatmentGroups, treatment, batchId, extractId, contentVersion));
        }
        return newTreatmentGroups;
    }

    /**
     * Overlays one treatment onto date-sorted groups. Each group the treatment touches is cut into
     * the part before the treatment, a part that also holds the treatment, and the part after it.
     * The treatment's start then moves past that group so its remainder can meet later groups, and
     * any remainder left after all groups becomes a group of its own. Example: group {A} 1 Jan–31
     * Dec and treatment B from 1 Jul with no end give {A} 1 Jan–30 Jun, {A,B} 1 Jul–31 Dec, and
     * {B} from 1 Jan of the next year.
     */
    private List<TreatmentGroupWithRange> mergeTreatmentWithExistingGroups(List<TreatmentGroupWithRange> treatmentGroups,
                                                                           TreatmentWithRange treatment, Long batchId, Long extractId, Long contentVersion) {
        boolean isTreatmentExhausted = false;
        List<TreatmentGroupWithRange> newTreatmentGroups = new ArrayList<>();
        // Sorts the incoming list in place, so the caller's list order changes as well.
        treatmentGroups.sort(comparing(EntityWithRange::getStartDate));
        for (TreatmentGroupWithRange treatmentGroup : treatmentGroups) {
            if (treatmentGroup.getRange().isConnected(treatment.getRange())) {
                // The treatment starts inside the group. The leading piece keeps the old members,
                // is built from a new STGTreatmentGroup and ends the day before the treatment
                // starts.
                if (treatment.getStartDate().isAfter(treatmentGroup.getStartDate())) {
                    newTreatmentGroups.add(treatmentGroup.toBuilder()
                            .stgTreatmentGroup(new STGTreatmentGroup(treatmentGroup.getStgTreatmentGroup()))
                            .endDate(treatment.getStartDate().minusDays(1))
                            .build());
                    // Mutates the input group itself, and the later pieces and
                    // createNewTreatmentGroup read this new start.
                    treatmentGroup.setStartDate(treatment.getStartDate());
                }
                // Returns the group itself if it already holds the treatment's key. Otherwise it
                // returns a new group with the treatment added, starting with the treatment and
                // ending at the earlier of the two end dates.
                TreatmentGroupWithRange newTreatmentGroup =
                        createNewTreatmentGroup(treatmentGroup, treatment, batchId, extractId, contentVersion);
                newTreatmentGroups.add(newTreatmentGroup);
                // The treatment ends before the group does. The trailing piece keeps the old
                // members from the day after the treatment's end, and the middle piece is cut to
                // end with the treatment.
                if (compareDatesWithNulls(treatment.getEndDate(), treatmentGroup.getEndDate(), LocalDateTime::isBefore)) {
                    newTreatmentGroups.add(treatmentGroup.toBuilder()
                            .stgTreatmentGroup(new STGTreatmentGroup(treatmentGroup.getStgTreatmentGroup()))
                            .startDate(treatment.getEndDate().plusDays(1)).build());
                    newTreatmentGroup.setEndDate(treatment.getEndDate());
                }

                // With null ends counted as latest, a treatment that outlives the group resumes
                // from the day after the group's end. Otherwise it is used up and no leftover
                // group is created. The group end is never null on the resume path, since an open
                // group end cannot be earlier than any treatment end.
                if (compareDatesWithNulls(treatment.getEndDate(), treatmentGroup.getEndDate(), LocalDateTime::isAfter)) {
                    treatment.setStartDate(treatmentGroup.getEndDate().plusDays(1));
                } else {
                    isTreatmentExhausted = true;
                }
            } else {
                // Groups whose range does not touch the treatment are carried over as they are.
                newTreatmentGroups.add(treatmentGroup);
            }
        }
        if (!isTreatmentExhausted) {
            newTreatmentGroups.add(createTreatmentGroup(treatment, batchId, extractId, contentVersion));
        }
        return newTreatmentGroups;
    }

    private TreatmentGroupWithRange createNewTreatmentGroup(TreatmentGroupWithRange treatmentGroup, TreatmentWithRange treatment,
                                                            Long batchId, Long extractId, Long contentVersion) {
        return !isDuplicate(treatment,
                treatmentGroup.getStgTreatmentGroup().getTreatmentGroupTreatments())
                ? cloneTreatmentGroupAddingTreatment(treatment, batchId,
                extractId, treatmentGroup, contentVersion) : treatmentGroup;
    }

    /**
     * Compares by treatment key only, so a treatment whose key is already a member is not added a
     * second time.
     */
    private boolean isDuplicate(TreatmentWithRange treatment, List<STGTreatmentGroupTreatment> treatmentGroupTreatments) {
        return treatmentGroupTreatments.stream().anyMatch(
                treatmentGroupTreatment -> treatmentGroupTreatment.getTreatmentKey().equals(
                        treatment.getStgTreatment().getTreatmentKey()));
    }

    /**
     * New group spanning the treatment's dates, taking its region from the treatment. Its keys
     * stay unset until assignTreatmentGrpKeys runs. The member list is a new ArrayList because
     * addTreatmentToTreatmentGroup appends to it.
     */
    private TreatmentGroupWithRange createTreatmentGroup(TreatmentWithRange treatment, Long batchId, Long extractId, Long contentVersion) {
        TreatmentGroupWithRange treatmentGroup = TreatmentGroupWithRange.builder()
                .startDate(treatment.getStartDate())
                .endDate(treatment.getEndDate())
                .stgTreatmentGroup(STGTreatmentGroup.builder()
                        .extractId(extractId)
                        .batchId(batchId)
                        .regionId(treatment.getStgTreatment().getRegionId())
                        .creationDate(LocalDateTime.now())
                        .lastUpdateDate(LocalDateTime.now())
                        .contentVersion(contentVersion)
                        .activityCode(ActivityCode.INSERT)
                        .treatmentGroupTreatments(new ArrayList<>())
                        .build())
                .build();

        addTreatmentToTreatmentGroup(treatment, batchId, extractId, treatmentGroup, contentVersion);
        return treatmentGroup;
    }

    /**
     * Ends at the earlier of the two end dates, with null counted as latest. For example, a
     * treatment with no end and a group ending 31 Dec give 31 Dec. A new STGTreatmentGroup is
     * built from the source one before the treatment is appended to it.
     */
    private TreatmentGroupWithRange cloneTreatmentGroupAddingTreatment(TreatmentWithRange treatment, Long batchId,
                                                                       Long extractId, TreatmentGroupWithRange treatmentGroup, Long contentVersion) {
        LocalDateTime earlyDate;
        if (compareDatesWithNulls(treatment.getEndDate(), treatmentGroup.getEndDate(), LocalDateTime::isBefore)) {
            earlyDate = treatment.getEndDate();
        } else {
            earlyDate = treatmentGroup.getEndDate();
        }
        TreatmentGroupWithRange newTreatmentGroup = treatmentGroup.toBuilder()
                .stgTreatmentGroup(new STGTreatmentGroup(treatmentGroup.getStgTreatmentGroup()))
                .startDate(treatment.getStartDate())
                .endDate(earlyDate)
                .build();
        addTreatmentToTreatmentGroup(treatment, batchId, extractId, newTreatmentGroup, contentVersion);
        return newTreatmentGroup;
    }

    /**
     * The member row copies the treatment's keys, region, and creation and update dates. Its group
     * keys and its own keys are filled in later by assignTreatmentGrpKeys.
     */
    private void addTreatmentToTreatmentGroup(TreatmentWithRange treatment, Long batchId, Long extractId,
                                              TreatmentGroupWithRange newTreatmentGroup, Long contentVersion) {
        newTreatmentGroup.getStgTreatmentGroup().getTreatmentGroupTreatments().add(STGTreatmentGroupTreatment.builder()
                .batchId(batchId)
                .creationDate(treatment.getStgTreatment().getCreationDate())
                .lastUpdateDate(treatment.getStgTreatment().getLastUpdateDate())
                .extractId(extractId)
                .regionId(treatment.getStgTreatment().getRegionId())
                .treatmentKey(treatment.getStgTreatment().getTreatmentKey())
                .treatmentNKey(treatment.getStgTreatment().getTreatmentNKey())
                .contentVersion(contentVersion)
                .activityCode(ActivityCode.INSERT)
                .build());
    }

    /**
     * Merges one authority's treatments into the running list. For each source treatment, existing
     * entries that can be summed with it and whose date ranges connect are taken in start order.
     * Each such entry is replaced by the pieces summarizeSingleTreatments cuts from it and the
     * source. The source shrinks from the front as it goes, and whatever is left of it once the
     * matches are done is added on its own.
     */
    private void summarizeTreatments(List<TreatmentWithRange> summarizedTreatments, List<TreatmentWithRange> srcTreatments) {
        for (TreatmentWithRange srcTreatment : srcTreatments) {
            // The matches are collected into a separate list first, because the loop below removes
            // from and adds to summarizedTreatments.
            List<TreatmentWithRange> overlappingDestTreatments = summarizedTreatments.stream()
                    .sorted(comparing(EntityWithRange::getStartDate))
                    .filter(t -> isTreatmentsSummarizable(srcTreatment, t))
                    .filter(t -> t.getRange().isConnected(srcTreatment.getRange()))
                    .collect(toList());
            for (TreatmentWithRange destTreatment : overlappingDestTreatments) {

                // Checked again for each match, since an earlier merge can use up the source or
                // move its start past this match.
                if (!srcTreatment.isExhausted() && srcTreatment.getRange().isConnected(destTreatment.getRange())) {
                    summarizedTreatments.remove(destTreatment);
                    summarizedTreatments.addAll(summarizeSingleTreatments(srcTreatment, destTreatment));
                }
            }
            if (!srcTreatment.isExhausted()) {
                summarizedTreatments.add(srcTreatment);
            }
        }
    }

    /**
     * Dispatches on which start day is earlier, with null treated as latest. The earlier-starting
     * treatment alone covers the days before the later one starts, and processEndDatePart then
     * handles the shared start.
     */
    private List<TreatmentWithRange> summarizeSingleTreatments(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        int cmp = compareDates(srcTreatment.getStartDate(), destTreatment.getStartDate());
        if (cmp == 0) {
            return equalStartDateSummarize(srcTreatment, destTreatment);
        } else if (cmp < 0) {
            return smallSrcStartDateSummarize(srcTreatment, destTreatment);
        } else {
            return smallDestStartDateSummarize(srcTreatment, destTreatment);
        }
    }

    private List<TreatmentWithRange> equalStartDateSummarize(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        List<TreatmentWithRange> summarizedTreatments = new ArrayList<>();
        processEndDatePart(summarizedTreatments, srcTreatment, destTreatment);
        return summarizedTreatments;
    }

    /**
     * The source starts first. A copy of the source covers the days up to the one before the
     * destination starts, and the source is moved to that start. For example, a source starting 1
     * Mar and a destination starting 1 Apr give a source-only piece for 1 Mar–31 Mar.
     */
    private List<TreatmentWithRange> smallSrcStartDateSummarize(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        List<TreatmentWithRange> summarizedTreatments = new ArrayList<>();
        summarizedTreatments.add(srcTreatment.toBuilder()
                .stgTreatment(new STGTreatment(srcTreatment.getStgTreatment()))
                .endDate(destTreatment.getStartDate().minusDays(1))
                .build());
        srcTreatment.setStartDate(destTreatment.getStartDate());
        processEndDatePart(summarizedTreatments, srcTreatment, destTreatment);
        return summarizedTreatments;
    }

    /**
     * The destination starts first. A copy of the destination keeps its own amounts up to the day
     * before the source starts, and the destination is moved to the source's start before the
     * overlap is summed.
     */
    private List<TreatmentWithRange> smallDestStartDateSummarize(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        List<TreatmentWithRange> summarizedTreatments = new ArrayList<>();
        summarizedTreatments.add(destTreatment.toBuilder()
                .stgTreatment(new STGTreatment(destTreatment.getStgTreatment()))
                .endDate(srcTreatment.getStartDate().minusDays(1))
                .build());
        destTreatment.setStartDate(srcTreatment.getStartDate());
        processEndDatePart(summarizedTreatments, srcTreatment, destTreatment);
        return summarizedTreatments;
    }

    /**
     * Both treatments now start on the same day, and the overlap gets one summed treatment from
     * the destination's start. If the source ends on or before the destination, it is used up and
     * any destination tail from the next day is kept. Otherwise the source resumes the day after
     * the destination ends, ready for later matches. Example: destination rate 0.05 for 1 Jul–31
     * Dec and an open source at 0.01 from 1 Jul give 0.06 for 1 Jul–31 Dec, and the source
     * continues from 1 Jan.
     */
    private void processEndDatePart(List<TreatmentWithRange> summarizedTreatments, TreatmentWithRange srcTreatment,
                                    TreatmentWithRange destTreatment) {
        int cmp = compareDates(srcTreatment.getEndDate(), destTreatment.getEndDate());
        if (cmp == 0) { // dates are equal
            summarizedTreatments.add(addRatesOrFees(destTreatment, srcTreatment,
                    destTreatment.getStartDate(), destTreatment.getEndDate()));
            srcTreatment.setExhausted(true);
        } else if (cmp < 0) { // srcTreatment smaller
            summarizedTreatments.add(addRatesOrFees(destTreatment, srcTreatment,
                    destTreatment.getStartDate(), srcTreatment.getEndDate()));
            srcTreatment.setExhausted(true);
            summarizedTreatments.add(destTreatment.toBuilder()
                    .stgTreatment(new STGTreatment(destTreatment.getStgTreatment()))
                    .startDate(srcTreatment.getEndDate().plusDays(1))
                    .build());
        } else { // destTreatment is smaller
            summarizedTreatments.add(addRatesOrFees(destTreatment, srcTreatment,
                    destTreatment.getStartDate(), destTreatment.getEndDate()));
            srcTreatment.setStartDate(destTreatment.getEndDate().plusDays(1));
        }
    }

    /**
     * Applies the given test to both dates cut to whole days, with null standing for
     * LocalDateTime.MAX. An open end is therefore later than any set date, and two open ends are
     * equal.
     */
    private boolean compareDatesWithNulls(LocalDateTime srcEndDate, LocalDateTime destEndDate,
                                          BiPredicate<LocalDateTime, LocalDateTime> comparison) {
        LocalDateTime adjSrcEndDate = srcEndDate != null ? srcEndDate : LocalDateTime.MAX;
        LocalDateTime adjDestEndDate = destEndDate != null ? destEndDate : LocalDateTime.MAX;
        return comparison.test(adjSrcEndDate.truncatedTo(ChronoUnit.DAYS),
                adjDestEndDate.truncatedTo(ChronoUnit.DAYS));
    }


    /**
     * Uses the same day-level, null-as-latest rule as compareDatesWithNulls, returned as a
     * compareTo result that is negative when the source day is earlier.
     */
    private int compareDates(LocalDateTime srcDate, LocalDateTime destDate) {
        LocalDateTime adjSrcDate = srcDate != null ? srcDate : LocalDateTime.MAX;
        LocalDateTime adjDestDate = destDate != null ? destDate : LocalDateTime.MAX;

        adjSrcDate = adjSrcDate.truncatedTo(ChronoUnit.DAYS);
        adjDestDate = adjDestDate.truncatedTo(ChronoUnit.DAYS);

        return adjSrcDate.compareTo(adjDestDate);
    }

    /**
     * Builds the treatment for an overlap by adding the source's amounts to the destination's.
     * Null and T split types count as unsplit. When both are unsplit, flat rates or fees are
     * added. When both have a split type, the tier lists are merged. When only one is split, the
     * unsplit treatment becomes a single tier from zero with no upper bound, merged across the
     * split one's tiers. The result gets the given dates and a freshly built key.
     */
    private TreatmentWithRange addRatesOrFees(TreatmentWithRange destTreatment, TreatmentWithRange srcTreatment,
                                              LocalDateTime startDate, LocalDateTime endDate) {

        TreatmentWithRange newTreatment;
        if ((destTreatment.getStgTreatment().getSplitType() == null
                || "T".equals(destTreatment.getStgTreatment().getSplitType()))
                && (srcTreatment.getStgTreatment().getSplitType() == null
                || "T".equals(srcTreatment.getStgTreatment().getSplitType()))) {
            newTreatment = destTreatment.toBuilder().stgTreatment(new STGTreatment(destTreatment.getStgTreatment())).build();
            // The amount type comes from the destination: for a rate, both rates are added, so
            // 0.05 plus 0.01 gives 0.06. Any other result, including null, adds the flat fees, so
            // the amounts being added must be set.
            if (getAmountType(destTreatment.getStgTreatment()) == AmountType.RATE) {
                newTreatment.getStgTreatment()
                        .setRate(newTreatment.getStgTreatment().getRate().add(srcTreatment.getStgTreatment().getRate()));
            } else {
                newTreatment.getStgTreatment()
                        .setFlatFee(newTreatment.getStgTreatment().getFlatFee().add(srcTreatment.getStgTreatment().getFlatFee()));
            }
            if(Boolean.TRUE.equals(treatmentDebugFlag)){
                setRuleAndRateId(srcTreatment, newTreatment);
            }
        } else if (srcTreatment.getStgTreatment().getSplitType() != null &&
                destTreatment.getStgTreatment().getSplitType() != null) {
            AmountType amountType = getAmountType(destTreatment.getStgTreatment());
            newTreatment = destTreatment.toBuilder().stgTreatment(new STGTreatment(destTreatment.getStgTreatment())).build();
            List<STGTreatmentTier> destTreatmentTiers = destTreatment.getStgTreatment().getTreatmentTiers();
            // Source tiers are rebuilt as new tier objects and sorted by low amount.
            // addTreatmentTiers can then move their low amounts without changing the source
            // treatment's tiers.
            List<STGTreatmentTier> sortedSrcTreatmentTiers = srcTreatment.getStgTreatment().getTreatmentTiers().stream()
                    .map(STGTreatmentTier::new)
                    .sorted(comparing(STGTreatmentTier::getAmountLow))
                    .collect(toList());
            // Each source tier is merged into the result of the previous merge, so later tiers see
            // the pieces that earlier ones cut.
            for (STGTreatmentTier srcTreatmentTier : sortedSrcTreatmentTiers) {
                destTreatmentTiers = addTreatmentTiers(destTreatmentTiers, srcTreatmentTier, amountType);
            }
            renumberTiers(destTreatmentTiers);
            newTreatment.getStgTreatment().setTreatmentTiers(destTreatmentTiers);
            if(Boolean.TRUE.equals(treatmentDebugFlag)){
                setRuleAndRateId(srcTreatment, newTreatment);
            }
        } else {
            AmountType amountType;
            STGTreatmentTier dummyTier;
            List<STGTreatmentTier> tiersToAdjust;
            // The source is unsplit. The destination is kept, and the source's rate or fee becomes
            // the open-ended dummy tier added across the destination's tiers. The amount type is
            // taken from the source in both branches.
            if (srcTreatment.getStgTreatment().getSplitType() == null) {
                newTreatment = destTreatment.toBuilder().stgTreatment(new STGTreatment(destTreatment.getStgTreatment())).build();
                amountType = getAmountType(srcTreatment.getStgTreatment());
                dummyTier = buildDummyTier(srcTreatment.getStgTreatment().getRate(),
                        srcTreatment.getStgTreatment().getFlatFee());
                tiersToAdjust = destTreatment.getStgTreatment().getTreatmentTiers();
                if(Boolean.TRUE.equals(treatmentDebugFlag)){
                    setRuleAndRateId(srcTreatment, newTreatment);
                }
            } else {
                // The destination is unsplit. The new treatment is built from the source, so its
                // other fields come from the source, and the destination's rate or fee becomes the
                // dummy tier. Ids are chained from the destination in this branch.
                newTreatment = srcTreatment.toBuilder().stgTreatment(new STGTreatment(srcTreatment.getStgTreatment())).build();
                amountType = getAmountType(srcTreatment.getStgTreatment());
                dummyTier = buildDummyTier(destTreatment.getStgTreatment().getRate(),
                        destTreatment.getStgTreatment().getFlatFee());
                tiersToAdjust = srcTreatment.getStgTreatment().getTreatmentTiers();
                if(Boolean.TRUE.equals(treatmentDebugFlag)){
                    setRuleAndRateId(destTreatment, newTreatment);
                }
            }
            tiersToAdjust = addTreatmentTiers(tiersToAdjust, dummyTier, amountType);
            renumberTiers(tiersToAdjust);
            newTreatment.getStgTreatment().setTreatmentTiers(tiersToAdjust);
        }

        // Dates are set after the merge because the rebuilt wrapper still carries the dates of the
        // treatment it was built from.
        newTreatment.setStartDate(startDate);
        newTreatment.setEndDate(endDate);
        // The key is rebuilt because the amounts changed. Merged treatments that end up with equal
        // amounts and equal key fields share one key.
        String naturalKey = buildTreatmentKey(newTreatment.getStgTreatment());
        newTreatment.getStgTreatment().setTreatmentKey(naturalKey);
        newTreatment.getStgTreatment().setTreatmentNKey(KeyUtils.generateNKey(naturalKey));
        return newTreatment;
    }

    // Appends the other treatment's rule and rate ids to the ids of the new treatment
    private void setRuleAndRateId(final TreatmentWithRange treatment, final TreatmentWithRange newTreatment) {
            // The RU prefix is added to the new treatment's own id only when it is missing, so
            // repeated merges chain ids. Rule 10 merged with 20 gives RU10:RU20, and a further
            // merge with 30 gives RU10:RU20:RU30. Rate ids follow the same pattern with RA.
            String originalRuleId = newTreatment.getStgTreatment().getRuleId();
            if(originalRuleId != null  && !originalRuleId.startsWith("RU")) {
                newTreatment.getStgTreatment().setRuleId("RU" + originalRuleId + ":RU" + treatment.getStgTreatment().getRuleId());
            } else {
                newTreatment.getStgTreatment().setRuleId(originalRuleId + ":RU" + treatment.getStgTreatment().getRuleId());
            }
            String originalRateId = newTreatment.getStgTreatment().getRateId();
            if(originalRateId != null && !originalRateId.startsWith("RA")) {
                newTreatment.getStgTreatment().setRateId("RA" + originalRateId + ":RA" + treatment.getStgTreatment().getRateId());
            } else {
                newTreatment.getStgTreatment().setRateId(originalRateId + ":RA" + treatment.getStgTreatment().getRateId());
            }
    }

    /**
     * Sorts in place by low amount and numbers tiers from 1. For example, lows 0, 1000.01 and
     * 5000.01 get orders 1, 2 and 3.
     */
    private void renumberTiers(List<STGTreatmentTier> tiersToAdjust) {
        long tierCounter = 1;
        tiersToAdjust.sort(comparing(STGTreatmentTier::getAmountLow));
        for (STGTreatmentTier tier : tiersToAdjust) {
            tier.setTierOrder(tierCounter++);
        }
    }

    /**
     * A single tier starting at zero with no high amount, so it overlaps every tier it is laid
     * over. It carries the unsplit treatment's rate and fee as given.
     */
    private STGTreatmentTier buildDummyTier(BigDecimal rate, BigDecimal fee) {
        return STGTreatmentTier.builder()
                .amountLow(BigDecimal.ZERO)
                .flatFee(fee)
                .rate(rate)
                .build();
    }

    /**
     * The key text is the non-null fields joined with ':', followed by each tier's low, high, rate
     * and fee in low-amount order. Basis percent is included only when it is below 1, and rule and
     * rate ids only when the debug flag is on. For example, extract 7, rate 0.06 and display name
     * State, with nothing else set and no tiers, give 7:0.06:State.
     */
    private String buildTreatmentKey(STGTreatment treatment) {

        List<String> treatmentKeyList;
        if(Boolean.TRUE.equals(this.treatmentDebugFlag) ) {
            treatmentKeyList = Lists.newArrayList(
                    treatment.getExtractId() != null ? treatment.getExtractId().toString() : null,
                    treatment.getRate() != null ? treatment.getRate().toString() : null,
                    treatment.getFlatFee() != null ? treatment.getFlatFee().toString() : null,
                    treatment.getSplitType(),
                    treatment.getSplitAmountType(),
                    treatment.getDisplayName(),
                    treatment.getBasisPercent() != null && treatment.getBasisPercent().compareTo(BigDecimal.ONE) < 0 ? treatment.getBasisPercent().toString() : null,
                    treatment.getRuleId(),
                    treatment.getRateId(),
                    treatment.getMaxAmount() != null ? treatment.getMaxAmount().toString() : null
            );
        } else {
            treatmentKeyList = Lists.newArrayList(
                    treatment.getExtractId() != null ? treatment.getExtractId().toString() : null,
                    treatment.getRate() != null ? treatment.getRate().toString() : null,
                    treatment.getFlatFee() != null ? treatment.getFlatFee().toString() : null,
                    treatment.getSplitType(),
                    treatment.getSplitAmountType(),
                    treatment.getDisplayName(),
                    treatment.getBasisPercent() != null && treatment.getBasisPercent().compareTo(BigDecimal.ONE) < 0 ? treatment.getBasisPercent().toString() : null,
                    treatment.getMaxAmount() != null ? treatment.getMaxAmount().toString() : null
        );

        }

        treatmentKeyList.addAll(treatment.getTreatmentTiers().stream()
                .sorted(comparing(STGTreatmentTier::getAmountLow))
                .map(tier -> Lists.newArrayList(
                        tier.getAmountLow() != null ? tier.getAmountLow().toString() : null,
                        tier.getAmountHigh() != null ? tier.getAmountHigh().toString() : null,
                        tier.getRate() != null ? tier.getRate().toString() : null,
                        tier.getFlatFee() != null ? tier.getFlatFee().toString() : null
                )).flatMap(Collection::stream)
                .collect(toList()));

        return treatmentKeyList
                .stream().filter(Objects::nonNull).collect(Collectors.joining(":"));
    }

    /**
     * Lays one source tier over the destination tiers, sorted by low amount, and returns a new
     * list. Each overlapped destination tier becomes up to three pieces: the part below the
     * overlap, the merged part with amounts added, and the destination's part above the overlap.
     * Once the source ends at or below a destination's high, it is used up. Otherwise it is
     * appended with whatever low amount remains. Example: tiers 0–1000 at 0.01 and 1000.01 upward
     * at 0.02, with a source from 0 upward at 0.005, give 0–1000 at 0.015 and 1000.01 upward at
     * 0.025.
     */
    private List<STGTreatmentTier> addTreatmentTiers(List<STGTreatmentTier> destTreatmentTiers, STGTreatmentTier srcTreatmentTier, AmountType amountType) {
        boolean isSourceExhausted = false;
        List<STGTreatmentTier> newTreatmentTiers = new ArrayList<>();
        List<STGTreatmentTier> sortedDestTiers =
                destTreatmentTiers.stream().sorted(comparing(STGTreatmentTier::getAmountLow)).collect(toList());
        for (STGTreatmentTier destTreatmentTier : sortedDestTiers) {
            if (hasOverlap(destTreatmentTier, srcTreatmentTier)) {
                handleOverlapAtBeginning(srcTreatmentTier, destTreatmentTier)
                        .ifPresent(newTreatmentTiers::add);
                newTreatmentTiers.add(createMergeTier(srcTreatmentTier, amountType, destTreatmentTier));
                handleOverlapAtEnd(srcTreatmentTier, destTreatmentTier)
                        .ifPresent(newTreatmentTiers::add);
                // A null high counts as unbounded, so a source with no high is used up only by a
                // destination tier that also has no high.
                if (compareNullableValues(srcTreatmentTier.getAmountHigh(), destTreatmentTier.getAmountHigh()) <= 0) {
                    isSourceExhausted = true;
                }

            } else {
                newTreatmentTiers.add(new STGTreatmentTier(destTreatmentTier));
            }
        }
        if (!isSourceExhausted) {
            newTreatmentTiers.add(new STGTreatmentTier(srcTreatmentTier));
        }
        return newTreatmentTiers;
    }

    /**
     * Handles the part above the overlap: returns the rest of the destination tier when it reaches higher,
     * or moves the low amount of the source tier past the destination tier when the source reaches higher.
     */
    private Optional<STGTreatmentTier> handleOverlapAtEnd(STGTreatmentTier srcTreatmentTier, STGTreatmentTier destTreatmentTier) {
        STGTreatmentTier newTier = null;
        // With source high 1000 and destination high 5000, the returned piece runs 1000.01–5000.
        // With no source high and destination high 1000, the source's low becomes 1000.01 instead.
        // The source tier is changed in place, which is why callers pass rebuilt or freshly made
        // tiers.
        if (compareNullableValues(srcTreatmentTier.getAmountHigh(), destTreatmentTier.getAmountHigh()) < 0) {
            newTier = destTreatmentTier.toBuilder().amountLow(srcTreatmentTier.getAmountHigh() != null
                    ? srcTreatmentTier.getAmountHigh().add(ONE_PENNY) : null).build();
        }
        if (compareNullableValues(srcTreatmentTier.getAmountHigh(), destTreatmentTier.getAmountHigh()) > 0) {
            srcTreatmentTier.setAmountLow(destTreatmentTier.getAmountHigh() != null
                    ? destTreatmentTier.getAmountHigh().add(ONE_PENNY) : null);
        }
        return Optional.ofNullable(newTier);
    }

    /**
     * Null is the largest value, matching an unbounded high amount. Two nulls are equal, and null
     * compares above any number.
     */
    private int compareNullableValues(BigDecimal value1, BigDecimal value2) {
        int result;
        if (value1 == null && value2 == null) {
            result = 0;
        } else if (value1 == null) {
            result = 1;
        } else if (value2 == null) {
            result = -1;
        } else {
            result = value1.compareTo(value2);
        }
        return result;
    }

    /**
     * Covers only the overlap, from the higher of the two lows to the lower of the two highs.
     * Rates or flat fees are added according to amountType. If either rate is missing, the
     * destination's rate is kept and each missing side is logged. Both lows must be set. Example:
     * 0–1000 at 0.01 and 500 upward at 0.02 give 500–1000 at 0.03.
     */
    private STGTreatmentTier createMergeTier(STGTreatmentTier srcTreatmentTier, AmountType amountType,
                                             STGTreatmentTier destTreatmentTier) {
        STGTreatmentTier newTier = new STGTreatmentTier(destTreatmentTier);
        newTier.setAmountLow(destTreatmentTier.getAmountLow().max(srcTreatmentTier.getAmountLow()));
        newTier.setAmountHigh(findMinimumOfNullableValues(
                destTreatmentTier.getAmountHigh(), srcTreatmentTier.getAmountHigh()));
        if (amountType == AmountType.RATE) {
            if (srcTreatmentTier.getRate() != null && destTreatmentTier.getRate() != null) {
                newTier.setRate(srcTreatmentTier.getRate().add(destTreatmentTier.getRate()));
            } else {
                if (srcTreatmentTier.getRate() == null) {
                    LOG.info(Logger.EVENT_UNSPECIFIED, "rate is null for srcTreatmentTier: " + srcTreatmentTier.getTreatmentTierId());
                }
                if (destTreatmentTier.getRate() == null) {
                    LOG.info(Logger.EVENT_UNSPECIFIED, "rate is null for destTreatmentTier: " + destTreatmentTier.getTreatmentTierId());
                }
            }
        } else {
            newTier.setFlatFee(srcTreatmentTier.getFlatFee().add(destTreatmentTier.getFlatFee()));
        }
        return newTier;
    }

    /**
     * Returns null only when both are null, since null ranks above every number.
     */
    private BigDecimal findMinimumOfNullableValues(BigDecimal value1, BigDecimal value2) {
        return compareNullableValues(value1, value2) <= 0 ? value1 : value2;
    }

    /**
     * Returns the part below the overlap, taken from whichever tier starts at the lower amount.
     */
    private Optional<STGTreatmentTier> handleOverlapAtBeginning(STGTreatmentTier srcTreatmentTier, STGTreatmentTier destTreatmentTier) {
        STGTreatmentTier newTier = null;
        // For example, source low 0 and destination low 500 give a source piece 0–499.99, while
        // equal lows give no piece.
        if (srcTreatmentTier.getAmountLow().compareTo(destTreatmentTier.getAmountLow()) < 0) {
            newTier = srcTreatmentTier.toBuilder().amountHigh(destTreatmentTier.getAmountLow().subtract(ONE_PENNY)).build();
        }
        if (srcTreatmentTier.getAmountLow().compareTo(destTreatmentTier.getAmountLow()) > 0) {
            newTier = destTreatmentTier.toBuilder().amountHigh(srcTreatmentTier.getAmountLow().subtract(ONE_PENNY)).build();
        }
        return Optional.ofNullable(newTier);
    }

    /**
     * If either tier is a single amount, with low equal to high, the tiers overlap when that
     * amount lies within the other tier's inclusive bounds. Otherwise both are compared as open
     * ranges, or from the low upward when the high is null. Tiers that only share a boundary, such
     * as 0–1000 and 1000–2000, therefore do not overlap.
     */
    private boolean hasOverlap(STGTreatmentTier destTreatmentTier, STGTreatmentTier srcTreatmentTier) {
        if (eitherTierHasSameLowAndHighAmount(destTreatmentTier, srcTreatmentTier)) {
            return isConnectedWhenLowEqualsHigh(destTreatmentTier, srcTreatmentTier)
                    || isConnectedWhenLowEqualsHigh(srcTreatmentTier, destTreatmentTier);
        } else {
            return !Objects.equals(destTreatmentTier.getAmountLow(), destTreatmentTier.getAmountHigh())
                    && !Objects.equals(srcTreatmentTier.getAmountLow(), srcTreatmentTier.getAmountHigh())
                    && createRange(destTreatmentTier.getAmountLow(), destTreatmentTier.getAmountHigh())
                    .isConnected(createRange(srcTreatmentTier.getAmountLow(), srcTreatmentTier.getAmountHigh()));
        }
    }

    private boolean notNullAndCompareToEqual(BigDecimal low, BigDecimal high) {
        return low != null && high != null && low.compareTo(high) == 0;
    }

    private boolean eitherTierHasSameLowAndHighAmount(STGTreatmentTier tier1, STGTreatmentTier tier2) {
        return notNullAndCompareToEqual(tier1.getAmountLow(), tier1.getAmountHigh())
                || notNullAndCompareToEqual(tier2.getAmountLow(), tier2.getAmountHigh());
    }

    private boolean isConnectedWhenLowEqualsHigh(STGTreatmentTier tier1, STGTreatmentTier tier2) {
        if (notNullAndCompareToEqual(tier1.getAmountLow(), tier1.getAmountHigh())) {
            final BigDecimal singleAmount = tier1.getAmountLow();
            if (singleAmount.compareTo(tier2.getAmountLow()) >= 0 &&
                    (tier2.getAmountHigh() == null || singleAmount.compareTo(tier2.getAmountHigh()) <= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Open at both ends, or closed at the low and unbounded above when the high is null.
     */
    private Range<BigDecimal> createRange(BigDecimal amountLow, BigDecimal amountHigh) {
        return amountHigh != null ? Range.open(amountLow, amountHigh) : Range.atLeast(amountLow);
    }


    /**
     * Treatments are added together only when they match on display name, amount type, basis
     * percent and max amount. Split type and split amount type must also match, unless either side
     * is null.
     */
    private boolean isTreatmentsSummarizable(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        return hasSameDisplayName(srcTreatment, destTreatment) &&
                hasConsistentSplitAndAmountValues(srcTreatment, destTreatment) &&
                hasConsistentAmountType(srcTreatment, destTreatment) &&
                hasConsistentBasisPercent(srcTreatment, destTreatment) &&
                hasConsistentMaxAmount(srcTreatment, destTreatment);
    }

    private boolean hasConsistentAmountType(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        return getAmountType(srcTreatment.getStgTreatment()) == getAmountType(destTreatment.getStgTreatment());
    }

    /** If the given STGTreatment has a rate, return AmountType.RATE.  Or if it has a fee return AmountType.FEE.
     Otherwise, pick a treatment tier having a rate or fee and return AmountType.RATE if it has a rate, else AmountType.FEE.
     Returns null if no such tier exists.
     */
    private AmountType getAmountType(STGTreatment treatment) {
        AmountType result = null;
        if (treatment.getRate() != null) {
            result = AmountType.RATE;
        }
        else if (treatment.getFlatFee() != null) {
            result = AmountType.FEE;
        }
        else {
            STGTreatmentTier treatmentTier = treatment.getTreatmentTiers().stream()
                .filter(stgTreatmentTier -> 
                    stgTreatmentTier.getRate() != null || stgTreatmentTier.getFlatFee() != null)
                .findAny()
                .orElse(null);

            if (treatmentTier != null) {
                result = treatmentTier.getRate() != null ? AmountType.RATE : AmountType.FEE;
            }
        }

        return result;
    }

    private enum AmountType {
        RATE, FEE
    }

    private boolean hasConsistentSplitAndAmountValues(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        String srcSplitType = srcTreatment.getStgTreatment().getSplitType();
        String destSplitType = destTreatment.getStgTreatment().getSplitType();
        String srcSplitAmountType = srcTreatment.getStgTreatment().getSplitAmountType();
        String destSplitAmountType = destTreatment.getStgTreatment().getSplitAmountType();
        return (Objects.equals(srcSplitAmountType, destSplitAmountType)
                || (srcSplitAmountType == null || destSplitAmountType == null))
                && (Objects.equals(srcSplitType, destSplitType)
                || (srcSplitType == null || destSplitType == null));
    }

    private boolean hasSameDisplayName(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        return Objects.equals(srcTreatment.getStgTreatment().getDisplayName(), destTreatment.getStgTreatment().getDisplayName());
    }

    private boolean hasConsistentBasisPercent(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        return Objects.equals(srcTreatment.getStgTreatment().getBasisPercent(), destTreatment.getStgTreatment().getBasisPercent());
    }

    private boolean hasConsistentMaxAmount(TreatmentWithRange srcTreatment, TreatmentWithRange destTreatment) {
        return Objects.equals(srcTreatment.getStgTreatment().getMaxAmount(), destTreatment.getStgTreatment().getMaxAmount());
    }

    /**
     * Unknown combinations give an empty list. Each auth-product treatment becomes a range over
     * its own dates, holding a new STGTreatment built from the root treatment with its key. The
     * summarizing steps can then change amounts and keys without altering treatmentMap. The result
     * is sorted by start date.
     */
    private List<TreatmentWithRange> getTreatments(Long batchId, Long regionId, String authorityKey,
                                                   String mappingKey, String taxType,
                                                   Map<String, List<STGAuthProdTreatment>> authProdTreatMap,
                                                   Map<String, STGTreatment> treatmentMap) {
        final List<STGAuthProdTreatment> authProdTreatments = authProdTreatMap.getOrDefault(
                formAuthProdTreatKey(regionId, authorityKey, mappingKey, taxType), new ArrayList<>());
        return authProdTreatments
                .stream()
                .map(authProdTreatment -> TreatmentWithRange.builder()
                        .stgTreatment(getMatchingTreatmentCopy(batchId, authProdTreatment.getTreatmentKey(), treatmentMap))
                        .startDate(authProdTreatment.getStartDate())
                        .endDate(authProdTreatment.getEndDate())
                        .build())
                .sorted(comparing(EntityWithRange::getStartDate))
                .collect(toList());
    }

    /**
     * The field order must stay the same as where authProdTreatMap is built in
     * buildGroupsAndJurProdTreatments.
     */
    private String formAuthProdTreatKey(Long regionId, String authorityKey, String productCategoryKey, String taxType) {
        return regionId + ":" + authorityKey + ":" + productCategoryKey + ":" + taxType;
    }

    private STGTreatment getMatchingTreatmentCopy(Long batchId, String treatmentKey, final Map<String, STGTreatment> treatmentMap) {
        STGTreatment candidateTreatment = treatmentMap.get(treatmentKey);
        // A missing root treatment stops the whole run: the exception leaves the worker and is
        // rewrapped in buildGroupsAndJurProdTreatments.
        if (candidateTreatment == null) {
            throw new ExtractProcessingException("Unable to find a treatment for batch: "
                    + batchId + ", treatmentKey: " + treatmentKey);
        }
        return new STGTreatment(candidateTreatment);
    }

    /**
     * A null authority type means no filter, so all of the jurisdiction's candidate authorities
     * are returned. A jurisdiction with no entry gives an empty list, which leads to no treatments
     * and no groups for that combination.
     */
    private List<STGJurisdictionAuthority> getJurisdictionAuthorities(Long jurisdictionKey, String authorityType,
                                                                      Map<Long, List<STGJurisdictionAuthority>> jurAuthMap,
                                                                      Map<String, STGAuthority> authMap) {
        List<STGJurisdictionAuthority> jurisdictionAuths = jurAuthMap.getOrDefault(jurisdictionKey, new ArrayList<>());
        if (authorityType != null) {
            jurisdictionAuths = jurisdictionAuths.stream()
                    .filter(jurisdictionAuth ->
                            hasCorrectAuthorityType(authorityType, jurisdictionAuth, authMap))
                    .collect(toList());
        }
        return jurisdictionAuths;
    }

    private boolean hasCorrectAuthorityType(String authorityType, STGJurisdictionAuthority jurisdictionAuth,
                                            Map<String, STGAuthority> authMap) {
        STGAuthority authority = getStagingAuthority(jurisdictionAuth.getAuthorityKey(), authMap);
        return Objects.equals(authority.getAuthorityType(), authorityType);
    }

    private STGAuthority getStagingAuthority(final String authorityKey, final Map<String, STGAuthority> authMap) {
        STGAuthority candidateAuthority = authMap.get(authorityKey);
        // Every candidate jurisdiction authority must have its authority among the candidate
        // authorities; otherwise the run fails.
        if (candidateAuthority == null) {
            throw new ExtractProcessingException("Unable to find an authority for key: "
                    + authorityKey);
        }
        return candidateAuthority;
    }

    private List<CFGRegionAuthType> getAuthorityTypes(ExtractConfiguration extractConfiguration,
                                                      ExtractConfigRegion extractConfigRegion) {
        // Only AUTHORITY_TYPE splits the work by authority type. Any other rule gets one
        // placeholder entry with a null type.
        return extractConfiguration.getExtract().getGroupingRule() == GroupingRule.AUTHORITY_TYPE
                ? extractConfigRegion.getExtractRegionAuthTypes()
                : Lists.newArrayList(CFGRegionAuthType.builder().authorityType(null).build());
    }

    /**
     * Result holder for one region: groups with their member rows, jurisdiction product
     * treatments, and the summarized treatments for the caller. The collection types are chosen by
     * whoever builds it: synchronized when parallel workers fill it, plain when it is built
     * directly under the AUTHORITY rule.
     */
    @Data
    @Builder(toBuilder = true)
    static class TreatmentGroupings {
        private Set<STGTreatmentGroup> srcTreatmentGroups;
        private List<STGJurProdTreatment> srcJurProdTreatments;
        private Set<STGTreatment> summarizedTreatments;
    }
}
