/*
 * Builds staging treatments (a rate or fee with its tiers) and authority-product-treatment links
 * for one extract. It walks every accumulated jurisdiction, that jurisdiction's candidate
 * authorities, the product categories of products in each authority's product group, and each
 * configured tax type. For each combination it collects source rules, replacing not-established
 * and product-exempt periods with no-tax rules, then resolves rates, tiers and tier rate codes
 * into dated treatments. Date overlaps are resolved by EntityRangeMerger throughout. Results are
 * kept per extract id in a static concurrent map, which
 * createStgTreatmentsAndStgAuthProdTreatments fills and the getAccumulated methods read.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingroottreatmentsservice;

import com.google.common.collect.Lists;
import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.TreatmentWithRange;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.domain.domainservices.stagingauthoritiesservice.IStagingAuthoritiesService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingjurisdictionservice.IStagingJurisdictionService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingproductservice.IStagingProductService;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGAuthProdTreatmentDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentTierDao;
import com.dortevan.persistencelayer.entities.CFGDispException;
import com.dortevan.persistencelayer.entities.CFGElementValue;
import com.dortevan.persistencelayer.entities.CFGRegionTaxType;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCEstablishment;
import com.dortevan.persistencelayer.entities.SRCProductExempt;
import com.dortevan.persistencelayer.entities.SRCRate;
import com.dortevan.persistencelayer.entities.SRCRateTier;
import com.dortevan.persistencelayer.entities.SRCRule;
import com.dortevan.persistencelayer.entities.STGAuthProdTreatment;
import com.dortevan.persistencelayer.entities.STGAuthority;
import com.dortevan.persistencelayer.entities.STGJurisdiction;
import com.dortevan.persistencelayer.entities.STGJurisdictionAdminAuthority;
import com.dortevan.persistencelayer.entities.STGJurisdictionAuthority;
import com.dortevan.persistencelayer.entities.STGProduct;
import com.dortevan.persistencelayer.entities.STGTreatment;
import com.dortevan.persistencelayer.entities.STGTreatmentTier;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.ContentType;
import com.dortevan.persistencelayer.entities.util.EntityRangeMerger;
import com.dortevan.persistencelayer.entities.util.GroupingRule;
import com.dortevan.persistencelayer.entities.util.IHasEffectiveDateRange;
import com.dortevan.persistencelayer.entities.util.RangeCandidateFactory;
import com.dortevan.persistencelayer.util.EntityManagerHelper;
import com.dortevan.persistencelayer.util.KeyUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

//CHECKSTYLE_OFF: AnonInnerLength
//CHECKSTYLE_OFF: ClassFanOutComplexity
//CHECKSTYLE_OFF: JavaNCSS
@Service
public class StagingRootTreatmentsService implements IStagingRootTreatmentsService {

    /**
     * Separator for every natural key built here; processProdHierarchy also uses it to split
     * product category keys into their levels.
     */
    public static final String KEY_DELIMITER = ":";

    private final ISTGAuthProdTreatmentDao stgAuthProdTreatmentDao;
    private final ISTGTreatmentDao stgTreatmentDao;
    private final IStagingJurisdictionService stagingJurisdictionService;
    private final IStagingProductService stagingProductService;
    private final IStagingAuthoritiesService stagingAuthoritiesService;
    /**
     * Source of the company, rules, rates, rate tiers and product exemptions, all looked up by
     * batch id.
     */
    private final ISourceTreatmentDataService srcTreatmentDataService;
    private final ISTGTreatmentTierDao stgTreatmentTierDao;
    private final EntityManagerHelper entityManagerHelper;
    /**
     * Static, so it is shared by every instance and survives between calls. It holds the last
     * treatments built for each extract id, and this class only adds or replaces entries.
     */
    private static ConcurrentHashMap<Long, StagingRootTreatments> accumulatedRootTreatmentsMap;

    /**
     * Upper bound on the number of category keys sent to srcTreatmentDataService.getRules in one
     * call.
     */
    private static final int maxNumInOracleInPara = 1000;

    private final ISRCCompanyDao srcCompanyDao;

    /**
     * When true, buildTreatmentKey adds the rule id and rate id to each treatment key, so
     * identical rates from different rules or rates no longer share a treatment.
     */
    @Value("${switch.filter.treatment.debug: false}")
    private Boolean treatmentDebugFlag;

    /**
     * Static copy of the debug switch, set once in init and exposed through the Lombok accessors
     * for code that has no instance.
     */
    @Getter
    @Setter
    private static Boolean staticTreatmentDebugFlag;

    /**
     * Runs after injection has set treatmentDebugFlag, so the static copy takes the configured
     * value rather than the constructor's default.
     */
    @PostConstruct
    public void init() {
        staticTreatmentDebugFlag = treatmentDebugFlag;
    }

    private static final Logger LOG = ESAPI.getLogger(StagingRootTreatmentsService.class);
    /**
     * The three tags below are passed to EntityRangeMerger as precedence labels; getRules reads
     * them back from merged ranges to decide which periods become no-tax rules.
     */
    private static final String NOT_ESTABLISHED = "notEstablished";
    private static final String PROD_EXEMPT = "prodExempt";
    private static final String RULE = "rule";
    /**
     * Gap between a tier's upper bound and the next tier's lower bound, for example a last tier
     * ending at 500.00 gives an added tier starting at 500.01.
     */
    private static final BigDecimal ONE_PENNY = new BigDecimal("0.01");

    /**
     * Pool that runs the per-jurisdiction stream in buildTreatmentsAndAuthProdTreatments.
     */
    private final ForkJoinPool treatmentsExecutorService;

    /**
     * Pool that runs the per-category rule entries in processJurisdictionAuth. Outer tasks block
     * on get() while this work runs on this separate pool.
     */
    private final ForkJoinPool realTreatmentsExecutorService;

    /**
     * Pool sizes come from properties, 15 and 16 when unset. Neither pool is shut down in this
     * class, so each lives as long as the service.
     */
    @Autowired
    public StagingRootTreatmentsService(final ISTGAuthProdTreatmentDao stgAuthProdTreatmentDao,
                                        final ISTGTreatmentDao stgTreatmentDao,
                                        final IStagingJurisdictionService stagingJurisdictionService,
                                        final IStagingProductService stagingProductService,
                                        final IStagingAuthoritiesService stagingAuthoritiesService,
                                        final ISourceTreatmentDataService srcTreatmentDataService,
                                        final ISTGTreatmentTierDao stgTreatmentTierDao,
                                        final EntityManagerHelper entityManagerHelper,
                                        @Value("${treatments.threadpool.size:15}")
                                        final int treatmentsThreadPoolSize,
                                        @Value("${realtreatments.threadpool.size:16}")
                                        final int realTreatmentsThreadPoolSize,
                                        final ISRCCompanyDao srcCompanyDao,
                                        @Value("${switch.filter.treatment.debug: false}")
                                        final Boolean treatmentDebugFlag) {
        super();
        this.stgAuthProdTreatmentDao = stgAuthProdTreatmentDao;
        this.stgTreatmentDao = stgTreatmentDao;
        this.stagingJurisdictionService = stagingJurisdictionService;
        this.stagingProductService = stagingProductService;
        this.stagingAuthoritiesService = stagingAuthoritiesService;
        this.srcTreatmentDataService = srcTreatmentDataService;
        this.stgTreatmentTierDao = stgTreatmentTierDao;
        this.entityManagerHelper = entityManagerHelper;
        LOG.info(Logger.EVENT_UNSPECIFIED, "StagingRootTreatmentsService create forkjoinpool size "
                + treatmentsThreadPoolSize);
        this.treatmentsExecutorService = new ForkJoinPool(treatmentsThreadPoolSize);
        this.srcCompanyDao = srcCompanyDao;
        // Each construction replaces the static map with an empty one, so results held for any
        // extract by an earlier instance are dropped.
        this.accumulatedRootTreatmentsMap = new ConcurrentHashMap<>();
        this.realTreatmentsExecutorService = new ForkJoinPool(realTreatmentsThreadPoolSize);
        // Field injection of the annotated field happens after the constructor, so this value only
        // holds until Spring sets the field.
        this.treatmentDebugFlag = false;
    }

    /**
     * Returns the live shared map itself, so callers see and can change the same entries this
     * service uses.
     */
    public static ConcurrentHashMap<Long, StagingRootTreatments> getAccumulatedRootTreatmentsMap() {
        return accumulatedRootTreatmentsMap;
    }

    @Override
    public void deleteAllStagingData(final Long extractId) {
        // Authority-product treatments and tiers go first, then the treatments; tiers carry the
        // treatment id that persistTreatments copies onto them.
        stgAuthProdTreatmentDao.deleteAllByExtractId(extractId);
        stgTreatmentTierDao.deleteAllByExtractId(extractId);
        stgTreatmentDao.deleteAllByExtractId(extractId);
    }

    @Override
    public void deletePreviousContent(final Long contentVersion, final Long extractId) {
        // Passes the same version and extract to the authority-product-treatment DAO and then to
        // the treatment DAO; tiers are not touched here.
        stgAuthProdTreatmentDao.deleteOldContent(contentVersion, extractId);
        stgTreatmentDao.deleteOldContent(contentVersion, extractId);

    }

    @Override
    public void deleteStagingData(final Long extractId, final Long contentVersion) {
        // Same two-table order as deletePreviousContent, with the arguments passed as extract then
        // version.
        stgAuthProdTreatmentDao.deleteStagingData(extractId, contentVersion);
        stgTreatmentDao.deleteStagingData(extractId, contentVersion);
    }

    // CHECKSTYLE_OFF: CyclomaticComplexity
    @Override
    public void createStgTreatmentsAndStgAuthProdTreatments(final Long batchId,
                                                             final ExtractConfiguration extractConfiguration,
                                                             final ExtractConfigRegion configRegion,
                                                             final Long contentVersion,
                                                             final List<STGProduct> uniqueProducts) {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Started to create treatments and authority product treatments at: "
                + LocalDateTime.now());
        // An empty holder is registered before the build, so while it runs the getters for this
        // extract return empty lists instead of an earlier run's results.
        final StagingRootTreatments accumulatedRootTreatments = StagingRootTreatments.builder()
            .stgTreatments(new ArrayList<>())
            .stgAuthProdTreatments(new ArrayList<>())
        .build();
        accumulatedRootTreatmentsMap.put(extractConfiguration.getExtractId(), accumulatedRootTreatments);
        // Besides returning the results, this call appends to uniqueProducts every product whose
        // group matches an authority seen during the build.
        final StagingRootTreatments stagingRootTreatments
            =  buildTreatmentsAndAuthProdTreatments(batchId,
                extractConfiguration, configRegion, contentVersion, uniqueProducts);
        //Save the treatments
        accumulatedRootTreatments.setStgTreatments(stagingRootTreatments.getStgTreatments());
        //Save the authority product treatments now since we are done with authorities
        //Even for PRODUCT_CATEGORY mapping method
        accumulatedRootTreatments.setStgAuthProdTreatments(stagingRootTreatments.getStgAuthProdTreatments());
        // Only the AUTHORITY grouping rule writes the links; any other rule saves an empty list,
        // while the full set stays in memory for the getters. The copy is needed because
        // persistAuthProdTreatments sorts its argument in place, and the holder's collection is
        // not a List.
        if (extractConfiguration.getExtract().getGroupingRule() == GroupingRule.AUTHORITY) {
            persistAuthProdTreatments(new ArrayList<>(stagingRootTreatments.getStgAuthProdTreatments()),
                extractConfiguration.getExtractId());
        } else {
            persistAuthProdTreatments(new ArrayList<>(), extractConfiguration.getExtractId());
        }
        LOG.info(Logger.EVENT_UNSPECIFIED, "Completed creating treatments and authority product treatments at: "
                + LocalDateTime.now());
    }

    @Override
    public Collection<STGTreatment> getAccumulatedRootTreatments(final Long extractId) {
        // Returns the stored collection itself, not a copy. A missing map or entry yields a new
        // empty list.
        return accumulatedRootTreatmentsMap != null && accumulatedRootTreatmentsMap.get(extractId) != null
            ? accumulatedRootTreatmentsMap.get(extractId).getStgTreatments() : new ArrayList<>();
    }

    @Override
    public Collection<STGAuthProdTreatment> getAccumulatedAuthProdTreatments(final Long extractId) {
        // Same lookup as getAccumulatedRootTreatments, written with explicit null checks; a
        // missing entry gives an empty list.
        if (accumulatedRootTreatmentsMap != null) {
            final StagingRootTreatments accumulatedRootTreatments = accumulatedRootTreatmentsMap.get(extractId);
            if (accumulatedRootTreatments != null) {
                return accumulatedRootTreatments.getStgAuthProdTreatments();
            }
        }
        return new ArrayList<>();
    }

    @Override
    public void persistAuthProdTreatments(final List<STGAuthProdTreatment> authProdTreatments,
                                           final Long extractId) {
        // Sorts the given list in place by natural key before the bulk save, so the caller must
        // pass a modifiable list.
        authProdTreatments.sort(Comparator.comparing(STGAuthProdTreatment::getAuthProdTreatmentNKey));
        entityManagerHelper.bulkSave(authProdTreatments);
    }

    @Override
    public void persistTreatments(final List<STGTreatment> treatments) {
        // The treatments are saved first without clearing, and only then is getTreatmentId read
        // and copied onto each tier. The final merge writes the tiers with those ids, so reversing
        // the steps would leave tiers without a treatment id. Each treatment must have a non-null
        // tier list.
        treatments.sort(Comparator.comparing(STGTreatment::getTreatmentNKey));
        entityManagerHelper.bulkSaveWithoutClear(treatments);
        treatments.forEach(treatment -> {
            treatment.getTreatmentTiers().forEach(treatmentTier -> {
                treatmentTier.setTreatmentId(treatment.getTreatmentId());
            });
        });
        entityManagerHelper.bulkSaveMerge(treatments);
    }


    /**
     * Reads jurisdictions and products that the jurisdiction and product staging services
     * accumulated for this extract, so those must have run first. Results land in concurrent
     * collections because jurisdictions are handled in parallel. Treatments go into a set, so
     * treatments equal under STGTreatment.equals collapse to one entry.
     */
    private StagingRootTreatments buildTreatmentsAndAuthProdTreatments(final Long batchId,
                                                                       final ExtractConfiguration extractConfiguration,
                                                                       final ExtractConfigRegion extractConfigRegion,
                                                                       final Long contentVersion,
                                                                       final List<STGProduct> uniqueProducts) {
        final Long extractId = extractConfiguration.getExtractId();
        final List<STGJurisdiction> stgJurisdictions =
                stagingJurisdictionService.getAccumulatedJurisdictions(extractId);
        final List<STGProduct> stgProducts = stagingProductService.getAccumulatedProducts(extractId);
        final SRCCompany company = srcTreatmentDataService.getCompany(batchId,
                extractConfiguration.getExtract().getCompanyKey());
        // Thread-safe containers written by parallel jurisdiction and rule-entry tasks:
        // treatments, links keyed by a hashed tax-type, category and authority key, and every
        // authority met.
        final Set<STGTreatment> allTreatments = ConcurrentHashMap.newKeySet();
        final Map<Long, List<STGAuthProdTreatment>> allAuthProdTreatments = new ConcurrentHashMap<>();
        final List<STGAuthority> associatedAuthorities = Collections.synchronizedList(new ArrayList<>());
        try {
            // The logging context is thread-local, so it is copied here and restored on each
            // worker thread before it logs.
            final Map<String, String> contextMap = MDC.getCopyOfContextMap();
            // The parallel stream is launched from a task submitted to the jurisdiction pool, and
            // get() blocks until every jurisdiction has finished.
            treatmentsExecutorService.submit(() -> stgJurisdictions.parallelStream().forEach(stgJurisdiction -> {
                if (contextMap != null) {
                    MDC.setContextMap(contextMap);
                }
                processJurisdiction(batchId, extractConfiguration,
                    extractConfigRegion, stgProducts, company, allTreatments,
                    allAuthProdTreatments, associatedAuthorities,
                    stgJurisdiction, contentVersion);
            })).get();
        } catch (final Exception ex) {
            // Any failure, including the wrapped exception from get(), is logged by its cause and
            // rethrown as one processing exception, so a single failing jurisdiction fails the
            // whole build.
            LOG.error(Logger.EVENT_FAILURE, "Cause is: ", ex.getCause());
            throw new ExtractProcessingException("Failed to process staging treatments", ex);
        }

        // Keeps products whose group name equals the product group of at least one authority met,
        // even an authority that produced no treatments.
        final List<STGProduct> prodList = stgProducts.stream().filter(stgProduct ->
                associatedAuthorities.stream().anyMatch(authority ->
                        Objects.equals(authority.getProductGroup(), stgProduct.getProductGroupName())))
                .collect(Collectors.toList());

        uniqueProducts.addAll(prodList);

        // The per-key link lists are flattened into one list; the key only served to merge
        // overlapping ranges for the same tax type, category and authority.
        return StagingRootTreatments.builder()
            .stgTreatments(allTreatments)
            .stgAuthProdTreatments(allAuthProdTreatments.values()
                .stream().flatMap(Collection::stream).collect(Collectors.toList()))
        .build();
    }

    // CHECKSTYLE_OFF: CyclomaticComplexity
    private void processJurisdiction(final Long batchId, final ExtractConfiguration extractConfiguration,
                                     final ExtractConfigRegion extractConfigRegion,
                                     final List<STGProduct> stgProducts,
                                     final SRCCompany company,
                                     final Set<STGTreatment> allTreatments,
                                     final Map<Long, List<STGAuthProdTreatment>> allAuthProdTreatments,
                                     final List<STGAuthority> associatedAuthorities,
                                     final STGJurisdiction stgJurisdiction, final Long contentVersion) {
        // Takes the extract's candidate jurisdiction-authority rows, keeps those for this
        // jurisdiction, and handles them one at a time in positionInKey order. A jurisdiction with
        // no rows adds nothing.
        final Long extractId = extractConfiguration.getExtractId();
        final List<STGJurisdictionAuthority> stgJurisdictionAuths =
            stagingAuthoritiesService.getCandidateJurisdictionAuths(extractId).stream()
                .filter(jurisdictionAuth -> Objects.equals(jurisdictionAuth.getJurisdictionNKey(),
                stgJurisdiction.getJurisdictionNKey()))
                .sorted(Comparator.comparing(STGJurisdictionAuthority::getPositionInKey))
                .collect(Collectors.toList());
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Process jurisdiction in buildTreatmentsAndAuthProdTreatments"
                + stgJurisdiction.getJurisdictionNKey());
        for (final STGJurisdictionAuthority stgJurisdictionAuth : stgJurisdictionAuths) {
            processJurisdictionAuth(batchId, extractConfiguration,
                    extractConfigRegion, stgProducts, company, allTreatments,
                    allAuthProdTreatments, associatedAuthorities,
                    stgJurisdiction, contentVersion, extractId,
                    stgJurisdictionAuth);
        }
    }

    /**
     * Resolves the authority (which throws if it is not a candidate) and records it for the
     * product filter. It then builds the search criteria and the category keys of products in the
     * authority's group. Rules and treatments are built once per configured tax type.
     */
    private void processJurisdictionAuth(final Long batchId,
                                         final ExtractConfiguration extractConfiguration,
                                         final ExtractConfigRegion extractConfigRegion,
                                         final List<STGProduct> stgProducts,
                                         final SRCCompany company,
                                         final Set<STGTreatment> allTreatments,
                                         final Map<Long, List<STGAuthProdTreatment>> allAuthProdTreatments,
                                         final List<STGAuthority> associatedAuthorities,
                                         final STGJurisdiction stgJurisdiction,
                                         final Long contentVersion,
                                         final Long extractId,
                                         final STGJurisdictionAuthority stgJurisdictionAuth) {
        final STGAuthority stgAuthority =  findAuthority(extractId, stgJurisdictionAuth.getAuthorityKey());
        associatedAuthorities.add(stgAuthority);
        final List<AuthSearchCriteria> authSearchCriteria =
                getAuthoritySearchCriteria(company, stgAuthority,
                        stgJurisdiction, batchId, extractId,
                        stgJurisdictionAuth.getZoneLevel());
        // Category keys of every product whose group name equals the authority's product group;
        // this list is the set of keys that rules are fetched for.
        final List<String> productCategoryList = stgProducts.parallelStream().filter(stgProduct ->
                    Objects.equals(stgAuthority.getProductGroup(),
                    stgProduct.getProductGroupName())).distinct().map(STGProduct::getProductCategoryKey)
                    .collect(Collectors.toList());
        // CHECKSTYLE_OFF: LineLength
        if (!productCategoryList.isEmpty()) {
            for (final CFGRegionTaxType taxType : extractConfigRegion.getExtractRegionTaxTypes()) {
                final List<AuthSearchCriteria> realAuthSearchCriteria;
                // For tax type CA only criteria whose authority resolves as a custom authority are
                // kept; every other tax type uses all criteria.
                if ("CA".equals(taxType.getTaxType())) {
                    realAuthSearchCriteria = authSearchCriteria.stream()
                            .filter(authCri -> isCustomAuthority(batchId,
                                    extractId, authCri.getAuthorityNKey())).collect(Collectors.toList());
                } else {
                    realAuthSearchCriteria = authSearchCriteria;
                }
                final Map<String, List<SRCRule>> rulesMap;
                try {
                    // The result maps each category key to its rules for this tax type, with
                    // no-tax rules covering not-established and exempt periods.
                    rulesMap = getRules(batchId,  extractConfiguration,
                    extractConfigRegion, stgAuthority, stgJurisdiction,
                    productCategoryList, taxType, realAuthSearchCriteria);
                } catch (final Exception ex) {
                    throw new ExtractProcessingException("Failed to get rules", ex);
                }
                try {
                    // Each category's rules are processed in parallel on the inner pool, and get()
                    // waits for all of them before the next tax type starts.
                    realTreatmentsExecutorService.submit(() -> rulesMap.entrySet().parallelStream().forEach(entry
                        -> processRulesMapEntry(batchId, extractConfiguration,
                        extractConfigRegion, allTreatments,
                        allAuthProdTreatments, contentVersion, stgAuthority,
                        taxType, realAuthSearchCriteria, entry))).get();
                } catch (final Exception ex) {
                    throw new ExtractProcessingException("Failed to process staging treatments", ex);
                }
            }
        }
    }

    /**
     * Turns one category's rules into dated treatments, adds the treatments to the shared set, and
     * builds one link per treatment. The links are merged into the shared map under a hashed key
     * of tax type, category and authority NKey. For example tax type T, category C and authority
     * NKey 42 give generateNKey of T:C:42.
     */
    private void processRulesMapEntry(final Long batchId,
                                      final ExtractConfiguration extractConfiguration,
                                      final ExtractConfigRegion extractConfigRegion,
                                      final Set<STGTreatment> allTreatments,
                                      final Map<Long, List<STGAuthProdTreatment>> allAuthProdTreatments,
                                      final Long contentVersion,
                                      final STGAuthority stgAuthority,
                                      final CFGRegionTaxType taxType,
                                      final List<AuthSearchCriteria> authSearchCriteria,
                                      final Map.Entry<String, List<SRCRule>> entry) {
        final List<TreatmentWithRange> treatmentsWithDates = getTreatments(batchId, authSearchCriteria,
                entry.getValue(), stgAuthority,
            extractConfiguration,
            extractConfigRegion, contentVersion);
        allTreatments.addAll(treatmentsWithDates.stream()
            .map(TreatmentWithRange::getStgTreatment)
            .collect(Collectors.toList()));
        final List<STGAuthProdTreatment> potentialAuthProdTreatments
                = buildAuthProdTreatments(batchId,
                    extractConfiguration,
                extractConfigRegion, stgAuthority,
                entry.getKey(), taxType.getTaxType(), treatmentsWithDates);
        final Long mergeKey = KeyUtils.generateNKey(taxType.getTaxType() + KEY_DELIMITER
                + entry.getKey() + KEY_DELIMITER + stgAuthority.getAuthorityNKey());
        // merge is atomic per key on ConcurrentHashMap. When the same key was already filled, for
        // example by the same authority under another jurisdiction, the two lists are merged by
        // date range from the content begin date instead of being appended.
        allAuthProdTreatments.merge(mergeKey,
            potentialAuthProdTreatments,
        (list1, list2) -> new EntityRangeMerger<>(list1, list2,
            extractConfiguration.getExtract().getContentBeginDate())
            .mergeDateRanges());
    }

    /**
     * Builds one link per treatment range, using the range's start and end dates rather than
     * anything on the treatment. The configured mapping method decides whether the key fills the
     * product-category fields or the product fields. Creation and update dates and the content
     * version are copied from the treatment.
     */
    private List<STGAuthProdTreatment> buildAuthProdTreatments(final Long batchId,
                                                               final ExtractConfiguration extractConfiguration,
                                                               final ExtractConfigRegion extractConfigRegion,
                                                               final STGAuthority stgAuthority,
                                                               final String productMappingKey,
                                                               final String taxType,
                                                               final List<TreatmentWithRange> treatments) {
        final List<STGAuthProdTreatment> authProdTreatments = new ArrayList<>();
        for (TreatmentWithRange treatmentWithRange : treatments) {
            final String authProdTreatmentKey = buildAuthProdTreatmentKey(stgAuthority,
                    productMappingKey,
                    taxType, treatmentWithRange.getStartDate(), treatmentWithRange.getEndDate());
            // Only the exact value productCategoryKey selects category fields; any other value,
            // including null, fills the product fields.
            if ("productCategoryKey".equals(extractConfiguration.getExtract().getSafeTreatmentMappingMethod())) {
                authProdTreatments.add(STGAuthProdTreatment.builder()
                        .authProdTreatmentNKey(KeyUtils.generateNKey(authProdTreatmentKey))
                        .extractId(extractConfiguration.getExtractId())
                        .authorityKey(stgAuthority.getAuthorityKey())
                        .authorityNKey(stgAuthority.getAuthorityNKey())
                        .productCategoryKey(productMappingKey)
                        .productCategoryNKey(KeyUtils.generateNKey(productMappingKey))
                        .treatmentKey(treatmentWithRange.getStgTreatment()
                                .getTreatmentKey())
                        .treatmentNKey(treatmentWithRange.getStgTreatment()
                                .getTreatmentNKey())
                        .taxType(taxType)
                        .startDate(treatmentWithRange.getStartDate())
                        .endDate(treatmentWithRange.getEndDate())
                        .batchId(batchId)
                        .extractRegionId(extractConfigRegion.getRegionId())
                        .creationDate(treatmentWithRange.getStgTreatment()
                                .getCreationDate())
                        .lastUpdateDate(treatmentWithRange.getStgTreatment()
                                .getLastUpdateDate())
                        .contentVersion(treatmentWithRange.getStgTreatment()
                                .getContentVersion())
                        .activityCode(ActivityCode.INSERT)
                        .build());

            } else {
                authProdTreatments.add(STGAuthProdTreatment.builder()
                        .authProdTreatmentNKey(KeyUtils.generateNKey(authProdTreatmentKey))
                        .extractId(extractConfiguration.getExtractId())
                        .authorityKey(stgAuthority.getAuthorityKey())
                        .authorityNKey(stgAuthority.getAuthorityNKey())
                        .productKey(productMappingKey)
                        .productNKey(KeyUtils.generateNKey(productMappingKey))
                        .treatmentKey(treatmentWithRange.getStgTreatment().getTreatmentKey())
                        .treatmentNKey(treatmentWithRange.getStgTreatment().getTreatmentNKey())
                        .taxType(taxType)
                        .startDate(treatmentWithRange.getStartDate())
                        .endDate(treatmentWithRange.getEndDate())
                        .batchId(batchId)
                        .extractRegionId(extractConfigRegion.getRegionId())
                        .creationDate(treatmentWithRange.getStgTreatment().getCreationDate())
                        .lastUpdateDate(treatmentWithRange.getStgTreatment().getLastUpdateDate())
                        .contentVersion(treatmentWithRange.getStgTreatment().getContentVersion())
                        .activityCode(ActivityCode.INSERT)
                        .build());
            }
        }
        return authProdTreatments;
    }

    private String buildAuthProdTreatmentKey(final STGAuthority stgAuthority,
                                             final String productCategoryKey,
                                             final String taxType,
                                             final LocalDateTime startDate,
                                             final LocalDateTime endDate) {
        // Null parts are dropped before joining, so an open end date gives
        // authorityKey:categoryKey:start:taxType instead of leaving an empty slot. Two ranges of
        // one treatment with different dates therefore get different link keys.
        return Lists.newArrayList(
                stgAuthority.getAuthorityKey(),
                productCategoryKey,
                startDate != null ? startDate.toString() : null,
                endDate != null ? endDate.toString() : null,
                taxType
            ).stream().filter(Objects::nonNull).collect(Collectors.joining(KEY_DELIMITER));
    }

    /**
     * Builds one treatment per rate and keeps it only when the rate still applies after the
     * extract's content begin date. The display name, tiers and key are derived per rate, while
     * basis percent and the key's calculation method come from the rule. The calculation method
     * stored on the treatment is read from the rate's associated rule.
     */
    @SuppressWarnings("GoodTime")
    private List<TreatmentWithRange> buildTreatmentsWithRange(final Long batchId,
                                                              final ExtractConfiguration extractConfiguration,
                                                              final ExtractConfigRegion extractConfigRegion,
                                                              final STGAuthority authority,
                                                              final List<SRCRate> rates,
                                                              final SRCRule rule,
                                                              final Long contentVersion) {
        final LocalDateTime contentBeginDate = extractConfiguration.getExtract().getContentBeginDate();
        final List<TreatmentWithRange> treatmentsWithRange = new ArrayList<>();
        for (final SRCRate rate : rates) {
            final String displayName = getDisplayName(extractConfiguration, extractConfigRegion, authority, rate);
            Long tierOrderCtr = 1L;
            //If we have more than 1 tier, build a single treatment, then we get a single tax line

            final STGTreatment.STGTreatmentBuilder stgTreatmentBuilder = STGTreatment.builder()
                    .batchId(batchId)
                    .rate(rate.getRate())
                    .flatFee(rate.getFlatFee())
                    .splitType(rate.getSplitType())
                    .splitAmountType(rate.getSplitAmountType())
                    .displayName(displayName)
                    .calculationMethod(rate.getAssociatedRule().getCalculationMethod())
                    .creationDate(rate.getCreationDate())
                    .extractId(extractConfiguration.getExtractId())
                    .lastUpdateDate(rate.getLastUpdateDate())
                    .basisPercent(rule.getBasisPercent() != null
                            && rule.getBasisPercent().compareTo(BigDecimal.ONE) < 0
                                ? rule.getBasisPercent() : null)
                    .regionId(extractConfigRegion.getRegionId())
                    .contentVersion(contentVersion)
                    .activityCode(ActivityCode.INSERT)
                    .maxAmount(rate.getMaxAmount());

            // Tier order numbering starts at one for every rate, and the tiers are built before
            // the key because the key includes them.
            List<STGTreatmentTier> treatmentTiers = determineRateTiers(rate, tierOrderCtr);

            final String treatmentKey = buildTreatmentKey(extractConfiguration.getExtractId(),
                    rate, displayName, treatmentTiers, rule);
            // The numeric key is a hash of the text key, so rates with the same key text map to
            // the same treatment NKey.
            stgTreatmentBuilder.treatmentKey(treatmentKey)
                .treatmentNKey(KeyUtils.generateNKey(treatmentKey))
                .treatmentTiers(treatmentTiers);

            // Ending exactly on the content begin date counts as ended, because isAfter is strict.
            // A kept range starts no earlier than the content begin date, so a rate starting
            // before it is moved up to it.
            if (rate.getEndDate() == null || (rate.getEndDate() != null && rate.getEndDate().isAfter(contentBeginDate))) {
                treatmentsWithRange.add(TreatmentWithRange.builder()
                    .stgTreatment(stgTreatmentBuilder.build())
                    .startDate(rate.getStartDate().isBefore(contentBeginDate) ? contentBeginDate : rate.getStartDate())
                    .endDate(rate.getEndDate())
                .build());
            }
        }
        return treatmentsWithRange;
    }

    //CHECKSTYLE_ON: AnonInnerLength
    private List<STGTreatmentTier> determineRateTiers(final SRCRate rate, Long incomingTierOrderCtr) {
        // Sorts the rate's own tier list in place by amountLow, then copies each tier with orders
        // from the given counter. For example tiers 0 to 100 and 100.01 to 500 become orders 1 and
        // 2, and an order 3 tier from 500.01 with no upper bound is added. A rate without tiers
        // gives an empty list.
        List<STGTreatmentTier> resultList = new ArrayList<>();
        Long tierOrderCtr = incomingTierOrderCtr;
        if (rate.getRateTiers() != null) {
            rate.getRateTiers().sort(Comparator.comparing(SRCRateTier::getAmountLow));
            BigDecimal maxRange = null;
            for (SRCRateTier srcTier : rate.getRateTiers()) {
                //Sets a row for every tier of the rate
                //As well as a dummy tier for all amounts over the highest amount
                //Dummy tier will have a null amount high and zero in the field relating to the rate type
                maxRange = srcTier.getAmountHigh();
                resultList.add(STGTreatmentTier.builder()
                    .tierOrder(tierOrderCtr++)
                    .rate(srcTier.getRate())
                    .flatFee(srcTier.getFlatFee())
                    .amountLow(srcTier.getAmountLow())
                    .amountHigh(srcTier.getAmountHigh())
                .build());
            }
            // The extra top tier is added only when the highest tier after sorting has an upper
            // bound; an open-ended last tier already covers all larger amounts.
            if (maxRange != null) {
                resultList.add(STGTreatmentTier.builder()
                    .tierOrder(tierOrderCtr)
                    .rate(isRateAFee(rate) ? null : BigDecimal.ZERO)
                    .flatFee(isRateAFee(rate) ? BigDecimal.ZERO : null)
                    .amountLow(maxRange.add(ONE_PENNY))
                    .amountHigh(null)
                .build());
            }
        }
        return resultList;
    }

    private boolean isRateAFee(final SRCRate rate) {
        // A rate counts as a fee only when its flat fee is above zero; a zero or null fee leaves
        // it a percentage rate, so its top tier carries a zero rate.
        return rate.getFlatFee() != null && rate.getFlatFee().compareTo(BigDecimal.ZERO) > 0;
    }

    private String getBigDecimalStringOrNull(final BigDecimal val) {
        // Keeps null as null so the key builders can drop missing values instead of writing the
        // word null.
        return val != null ? val.toString() : null;
    }

    // CHECKSTYLE_OFF: LineLength
    private String buildTreatmentKey(final Long extractId,
                                     final SRCRate rate,
                                     final String displayName,
                                     final List<STGTreatmentTier> treatmentTiers,
                                     final SRCRule rule) {
        // Joins the rate's identifying values with the delimiter, dropping nulls. For example
        // extract 7, rate 0.05, no fee or split, calculation method M and display name Tax give
        // 7:0.05:M:Tax. Two rates with the same values under different authorities thus share one
        // key and one treatment.
        List<String> keyList;
        if (Boolean.TRUE.equals(treatmentDebugFlag)) {
            // The debug prefixes separate rule and rate ids in the key; a missing id is written as
            // the text null so the part is not dropped.
            StringBuilder ruleMark =  new StringBuilder("RU");
            StringBuilder rateMark =  new StringBuilder("RA");
            keyList = Lists.newArrayList(
                    extractId.toString(),
                    getBigDecimalStringOrNull(rate.getRate()),
                    getBigDecimalStringOrNull(rate.getFlatFee()),
                    rate.getSplitType(),
                    rate.getSplitAmountType(),
                    rule.getCalculationMethod(),
                    displayName,
                    rule.getBasisPercent() != null
                            && rule.getBasisPercent().compareTo(BigDecimal.ONE) < 0
                                ? rule.getBasisPercent().toString() : null,
                    ruleMark.append(rule.getRuleId() != null ? rule.getRuleId().toString() : "null").toString(),
                    rateMark.append(rate.getRateId() != null ? rate.getRateId().toString() : "null").toString(),
                    getBigDecimalStringOrNull(rate.getMaxAmount()));
        } else {
            keyList = Lists.newArrayList(
                    extractId.toString(),
                    getBigDecimalStringOrNull(rate.getRate()),
                    getBigDecimalStringOrNull(rate.getFlatFee()),
                    rate.getSplitType(),
                    rate.getSplitAmountType(),
                    rule.getCalculationMethod(),
                    displayName,
                    rule.getBasisPercent() != null
                            && rule.getBasisPercent().compareTo(BigDecimal.ONE) < 0
                                ? rule.getBasisPercent().toString() : null,
                    getBigDecimalStringOrNull(rate.getMaxAmount()));
        }
        // Each tier adds four values in amountLow order, so two rates differ in key whenever any
        // tier bound, rate or fee differs.
        if (!treatmentTiers.isEmpty()) {
            keyList.addAll(
                    treatmentTiers.stream()
                        .sorted(Comparator.comparing(STGTreatmentTier::getAmountLow))
                        .map(tier -> Lists.newArrayList(
                            getBigDecimalStringOrNull(tier.getAmountLow()),
                            getBigDecimalStringOrNull(tier.getAmountHigh()),
                            getBigDecimalStringOrNull(tier.getRate()),
                            getBigDecimalStringOrNull(tier.getFlatFee())
                        ))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()));
        }
        return keyList.stream().filter(Objects::nonNull).collect(Collectors.joining(KEY_DELIMITER));
    }

    private String getDisplayName(final ExtractConfiguration extractConfiguration,
                                  final ExtractConfigRegion extractConfigRegion,
                                  final STGAuthority authority,
                                  final SRCRate rate) {
        // Chooses the display name in order: the region's display exception for this authority key
        // (first match), then, only when invoice descriptions are enabled, the rule's and then the
        // authority's invoice description, and last the region default.
        String displayName = extractConfigRegion
            .getExtractDispExceptions()
            .stream()
            .filter(exception -> exception.getAuthorityKey().equals(authority.getAuthorityKey()))
            .map(CFGDispException::getDisplayName)
            .findFirst()
            .orElse(null);

        if (Objects.equals(Boolean.TRUE, extractConfiguration.getExtract().getIncludeInvoiceDesc())) {
            if (displayName == null) {
                displayName = rate.getAssociatedRule().getInvoiceDescription();
            }
            if (displayName == null) {
                displayName = authority.getInvoiceDescription();
            }
        }

        if (displayName == null) {
            displayName = extractConfigRegion.getExtractRegion().getDisplayNameDefault();
        }
        return displayName;
    }

    /**
     * For each rule, fetches its rates or builds a single zero rate, then turns them into dated
     * treatments. Each rule's window starts at the later of the rule start and the content begin
     * date and ends at the rule end. Results keep rule order.
     */
    @SuppressWarnings("GoodTime")
    private List<TreatmentWithRange> getTreatments(final Long batchId,
                                                   final List<AuthSearchCriteria> authSearchCriteria,
                                                   final List<SRCRule> rules,
                                                   final STGAuthority stgAuthority,
                                                   final ExtractConfiguration extractConfiguration,
                                                   final ExtractConfigRegion extractConfigRegion,
                                                   final Long contentVersion) {
        final List<TreatmentWithRange> treatmentsWithDates = new LinkedList<>();
        final LocalDateTime extractStartDate = extractConfiguration.getExtract().getContentBeginDate();
        for (final SRCRule rule : rules) {
            // compareTo above zero means the content begin date is later. For example a rule
            // starting before it is searched from the content begin date, one starting after it
            // from its own start.
            final LocalDateTime startDate = extractStartDate.compareTo(rule.getStartDate()) > 0
                    ? extractStartDate : rule.getStartDate();
            final List<SRCRate> rates = new LinkedList<>();
            final RateCriteria rateCriteria = RateCriteria.builder()
                    .rateCode(rule.getRateCode())
                    .startDate(startDate)
                    .endDate(rule.getEndDate())
                    .creationDate(rule.getCreationDate())
                    .lastUpdateDate(rule.getLastUpdateDate())
                .build();
            // Rules without a rate code, exempt rules and no-tax rules, including the zero rules
            // built by getRules, all get one zero rate covering the rule's window instead of a
            // lookup.
            if (rule.getRateCode() != null
                && !Boolean.TRUE.equals(rule.getExempt()) && !Boolean.TRUE.equals(rule.getNoTax())) {
                rates.addAll(getRatesByRateCode(batchId, authSearchCriteria, rateCriteria, rule, stgAuthority));
            } else {
                rates.add(buildZeroRate(stgAuthority, rateCriteria, rule));
            }
            treatmentsWithDates.addAll(buildTreatmentsWithRange(batchId, extractConfiguration,
                        extractConfigRegion, stgAuthority, rates, rule, contentVersion));
        }
        return treatmentsWithDates;
    }

    // CHECKSTYLE_OFF: IllegalCatch
    // CHECKSTYLE_OFF: VisibilityModifier
    @Builder
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class RateCriteria {
        /**
         * Rate code plus the date window used to search rates and clip them; the creation and
         * update dates are only used when a zero rate is built from it.
         */
        private String rateCode;
        private LocalDateTime startDate;
        private LocalDateTime endDate;
        private LocalDateTime creationDate;
        private LocalDateTime lastUpdateDate;
    }

    /**
     * Loads the rate code's rates across all search criteria, then attaches fresh copies of each
     * rate's tiers. A tier that carries its own rate code is replaced by new rates built from the
     * rates that code points to. Those are merged into the result by date range against the rule's
     * start date.
     */
    private List<SRCRate> getRatesByRateCode(final Long batchId,
                                             final List<AuthSearchCriteria> authSearchCriteria,
                                             final RateCriteria rateCriteria,
                                             final SRCRule rule,
                                             final STGAuthority authority) {
        // The for loop below iterates the list held here; reassigning allRates inside it does not
        // change the iteration, so rates created from tiers are not expanded again.
        List<SRCRate> allRates = getAllRates(batchId, authSearchCriteria, rateCriteria, rule, authority);
        for (final SRCRate srcRate : allRates) {
            final List<SRCRateTier> rateTiers = srcTreatmentDataService
                .getRateTiers(batchId, srcRate.getRateKey())
                .stream()
                .map(tier -> tier.toBuilder().build())
                .collect(Collectors.toList());
            // When the rate had no tier list, this installs rateTiers itself, so removing a tier
            // through the iterator also removes it from the rate. When a list already existed, the
            // tiers are copied into it and the removal leaves the rate unchanged.
            addTiersToRate(srcRate, rateTiers);
            Iterator<SRCRateTier> tierIterator = rateTiers.listIterator();
            while (tierIterator.hasNext()) {
                SRCRateTier rateTier = tierIterator.next();
                if (rateTier.getRateCode() != null) {
                    tierIterator.remove();
                    final List<SRCRate> newRates = getRatesForTier(
                        batchId, authSearchCriteria, authority, srcRate, rateTier, rule);
                    allRates = new EntityRangeMerger<SRCRate>(newRates, allRates, rule.getStartDate()).mergeDateRanges();
                }
            }
        }
        return allRates;
    }

    private void addTiersToRate(final SRCRate rate, final List<SRCRateTier> tiers) {
        // With no list yet, the given list becomes the rate's list by reference; otherwise the
        // tiers are appended.
        if (rate.getRateTiers() == null) {
            rate.setRateTiers(tiers);
        } else {
            rate.getRateTiers().addAll(tiers);
        }
    }

    private List<SRCRate> getRatesForTier(final Long batchId,
                                          final List<AuthSearchCriteria> authSearchCriteria,
                                          final STGAuthority authority,
                                          final SRCRate srcRate,
                                          final SRCRateTier rateTier,
                                          final SRCRule rule) {
        // Searches the tier's rate code over the outer rate's own date window, so each referenced
        // rate, including the zero rates that getAllRates adds, yields one new rate for its
        // sub-period.
        final List<SRCRate> ratesForTier = getAllRates(batchId, authSearchCriteria, RateCriteria.builder()
                .rateCode(rateTier.getRateCode())
                .startDate(srcRate.getStartDate())
                .endDate(srcRate.getEndDate())
                .creationDate(srcRate.getCreationDate())
                .lastUpdateDate(srcRate.getLastUpdateDate())
            .build(), rule, authority);
        final List<SRCRate> newRates = new ArrayList<>();
        for (final SRCRate rateForTier : ratesForTier) {
            // A referenced rate with a split type other than T stops processing, since it would
            // itself need tier expansion.
            if (rateForTier.getSplitType() != null && !"T".equals(rateForTier.getSplitType())) {
                throw new ExtractProcessingException("Tier points to rate that also has tiers - infinite loop");
            }
            // The new rate takes the referenced rate's dates, drops its rate code, is tied to the
            // rule, and copies the outer rate's current tier list before the resolved tier is
            // added.
            final SRCRate newRate = srcRate.toBuilder()
                .startDate(rateForTier.getStartDate())
                .endDate(rateForTier.getEndDate())
                .rateCode(null)
                .associatedRule(rule)
                .rateTiers(new ArrayList<>(srcRate.getRateTiers()))
            .build();
            // The tier takes its rate and fee from the rate its rate code points to.
            newRate.getRateTiers().add(
                rateTier.toBuilder()
                    .rateCode(null)
                    .rate(rateForTier.getRate())
                    .flatFee(rateForTier.getFlatFee())
                    .build());
            // Keys are rebuilt because the start date and rate code changed, and the rate and tier
            // keys depend on both.
            resetKeys(newRate);
            newRates.add(newRate);
        }
        return newRates;
    }

    private void resetKeys(final SRCRate rate) {
        // The tier keys are derived from the new rate key, so the rate key must be set before the
        // loop.
        rate.setRateKey(computeRateKey(rate));
        rate.setRateNKey(KeyUtils.generateNKey(rate.getRateKey()));
        for (final SRCRateTier rateTier : rate.getRateTiers()) {
            rateTier.setRateKey(rate.getRateKey());
            rateTier.setRateNKey(rate.getRateNKey());
            rateTier.setRateTierKey(computeRateTierKey(rateTier));
            rateTier.setRateTierNKey(KeyUtils.generateNKey(rateTier.getRateTierKey()));
        }
    }

    private String computeRateTierKey(final SRCRateTier rateTier) {
        // An open upper bound is written as an empty string rather than dropped, so a tier from
        // 500.01 with no limit gives rateKey:500.01: with a trailing delimiter; a null amountLow
        // is dropped.
        return Lists.newArrayList(rateTier.getRateKey(), rateTier.getAmountLow(),
            rateTier.getAmountHigh() != null ? rateTier.getAmountHigh().toString() : "")
            .stream()
            .filter(Objects::nonNull)
            .map(Object::toString)
            .collect(Collectors.joining(KEY_DELIMITER));
    }

    //CHECKSTYLE_ON: LineLength
    private String computeRateKey(final SRCRate rate) {
        // Joins company, authority, rate code, start as epoch seconds read as UTC, and the local
        // flag (false when null), dropping nulls. A rate whose code was cleared gives
        // companyKey:authorityKey:seconds:false. The start date must not be null.
        return Lists.newArrayList(rate.getCompanyKey(),
                                  rate.getAuthorityKey(),
                                  rate.getRateCode(),
                                  rate.getStartDate().toEpochSecond(ZoneOffset.UTC),
                                  Optional.ofNullable(rate.getIsLocal()).orElse(Boolean.FALSE))
                                .stream()
                                .filter(Objects::nonNull)
                                .map(Object::toString)
                                .collect(Collectors.joining(KEY_DELIMITER));
    }

    /**
     * Queries each search criterion in list order and merges its rates into the running list, so
     * the criteria order is the order in which the merger sees them. A zero rate is then merged
     * in; with no criteria or no matches, only the zero rate is merged.
     */
    private List<SRCRate>  getAllRates(Long batchId, List<AuthSearchCriteria> authSearchCriteria,
                                       RateCriteria rateCriteria, SRCRule rule, STGAuthority authority) {
        List<SRCRate> allRates = new ArrayList<>();
        for (AuthSearchCriteria searchCriterion : authSearchCriteria) {
            final List<SRCRate> srcRates = getSrcRates(batchId, searchCriterion.getCompanyNKey(),
                                                       searchCriterion.getAuthorityNKey(),
                                                       searchCriterion.getIsLocal(),
                                                       rateCriteria, rule);
            allRates = new EntityRangeMerger<SRCRate>(allRates, srcRates, rateCriteria.getStartDate())
                .mergeDateRanges();
        }
        return fillInGapsWithZeroRate(allRates, authority, rateCriteria, rule);
    }

    private List<SRCRate> fillInGapsWithZeroRate(List<SRCRate> allRates, final STGAuthority authority,
                                                 RateCriteria rateCriteria, SRCRule rule) {
        // The zero rate spans the whole criteria window and is merged as the second list, after
        // the rates found.
        final SRCRate zeroRate = buildZeroRate(authority, rateCriteria, rule);
        return new EntityRangeMerger<SRCRate>(allRates, Lists.newArrayList(zeroRate),
            rateCriteria.getStartDate()).mergeDateRanges();
    }

    private List<SRCRate> getSrcRates(Long batchId, Long companyNKey,
                                      Long authorityNKey, Boolean isLocal,
                                      RateCriteria rateCriteria, SRCRule rule) {
        // Each fetched rate is rebuilt through toBuilder, so the clipping below changes the new
        // objects rather than the ones the service returned.
        final List<SRCRate> rates =
            srcTreatmentDataService.getRates(batchId,
                                             companyNKey,
                                             authorityNKey,
                                             rateCriteria.getRateCode(),
        isLocal,
        rateCriteria.getStartDate(),
        rateCriteria.getEndDate())
            .stream()
            .map(rate -> rate.toBuilder().build())
            .collect(Collectors.toList());
        for (final SRCRate rate : rates) {
            //convert this rate code range into one matching the rule's daterange
            if (rate.getStartDate().isBefore(rateCriteria.getStartDate())) {
                rate.setStartDate(rateCriteria.getStartDate());
            }
            // When the criteria carry an end date, an open rate or one ending after it is cut to it.
            if (rateCriteria.getEndDate() != null) {
                if (rate.getEndDate() != null && rate.getEndDate().isAfter(rateCriteria.getEndDate())) {
                    rate.setEndDate(rateCriteria.getEndDate());
                } else if (rate.getEndDate() == null) {
                    rate.setEndDate(rateCriteria.getEndDate());
                }
            }
            // Every returned rate is tied to the rule being processed, which later supplies the
            // calculation method and invoice description.
            rate.setAssociatedRule(rule);
        }
        return rates;
    }

    private SRCRate buildZeroRate(STGAuthority authority, RateCriteria rateCriteria, SRCRule rule) {
        // Rate zero with no company key, rate code, flat fee or tiers; its dates and audit dates
        // are taken straight from the criteria.
        final SRCRate rate = new SRCRate();
        rate.setAuthorityKey(authority.getAuthorityKey());
        rate.setAuthorityNKey(authority.getAuthorityNKey());
        rate.setStartDate(rateCriteria.getStartDate());
        rate.setEndDate(rateCriteria.getEndDate());
        rate.setCreationDate(rateCriteria.getCreationDate());
        rate.setLastUpdateDate(rateCriteria.getLastUpdateDate());
        rate.setAssociatedRule(rule);
        rate.setRate(BigDecimal.ZERO);
        return rate;
    }

    private Map<String, List<SRCRule>> getRules(final Long batchId,
                                 final ExtractConfiguration extractConfiguration,
                                 final ExtractConfigRegion extractConfigRegion,
                                 final STGAuthority authority,
                                 final STGJurisdiction stgJurisdiction,
                                 final List<String> productCategoryKeyList,
                                 final CFGRegionTaxType taxType,
                                 final List<AuthSearchCriteria> authSearchCriteriaList) {
        // Establishment ranges whose flag is not TRUE, including null, count as not-established
        // periods.
        final List<SRCEstablishment> establishmentRanges = stagingAuthoritiesService
                .getEstablishmentRanges(batchId, extractConfiguration, authority, stgJurisdiction);
        final List<SRCEstablishment> notEstablishedRanges = establishmentRanges
            .stream()
                .filter(range -> !Boolean.TRUE.equals(range.getIsEstablished()))
            .collect(Collectors.toList());
        // Exemption ranges are loaded once per category key, then reduced to those whose exempt
        // flag is TRUE.
        final Map<String, List<SRCProductExempt>> prodExemptRangesMap = new HashMap();
        for (final String productCategoryKey : productCategoryKeyList) {
            prodExemptRangesMap.put(productCategoryKey, getProdExemptRanges(batchId, extractConfiguration,
                authority, stgJurisdiction, productCategoryKey));
        }
        final Map<String, List<SRCProductExempt>> prodLsExemptRangesMap = new HashMap();
        for (Map.Entry<String, List<SRCProductExempt>> prodExemptRanges : prodExemptRangesMap.entrySet()) {
            List<SRCProductExempt> prodLsExemptRanges = prodExemptRanges.getValue()
                 .stream()
                 .filter(productExempt -> Boolean.TRUE.equals(productExempt.getExempt()))
                 .collect(Collectors.toList());
            prodLsExemptRangesMap.put(prodExemptRanges.getKey(), prodLsExemptRanges);
        }
        // Per category, not-established and exempt periods are merged into one list of off
        // periods, each tagged with the constant that produced it.
        final Map<String, List<? extends IHasEffectiveDateRange>> offRangesMap = new HashMap();
        for (final Map.Entry<String, List<SRCProductExempt>> prodLsExemptRanges : prodLsExemptRangesMap.entrySet()) {
            final List<? extends IHasEffectiveDateRange> offRanges =
                    new EntityRangeMerger(notEstablishedRanges,
                            prodLsExemptRanges.getValue(),
            extractConfiguration.getExtract().getContentBeginDate(), NOT_ESTABLISHED, PROD_EXEMPT)
                .mergeDateRanges();
            offRangesMap.put(prodLsExemptRanges.getKey(), offRanges);
        }
        // Rules come per category key for this tax type; a category that has no rules does not
        // appear in the result, even if it has off periods.
        final Map<String, List<SRCRule>> allRules = getAllRules(batchId,
                extractConfiguration, extractConfigRegion, productCategoryKeyList, taxType, authSearchCriteriaList);
        final Map<String, List<SRCRule>> finalAllRules = new HashMap();
        for (final Map.Entry<String, List<SRCRule>> ruleEntry : allRules.entrySet()) {
            // Off periods are merged ahead of the rules. Every merged range tagged as
            // not-established or exempt becomes a no-tax zero rule for its dates, and any other
            // range is cast back to the rule it came from.
            final List<? extends IHasEffectiveDateRange> allRanges =
                new EntityRangeMerger(offRangesMap.get(ruleEntry.getKey()),
                ruleEntry.getValue(),
            extractConfiguration.getExtract().getContentBeginDate(), null, RULE)
                .mergeDateRanges();
            final List<SRCRule> finalRuleList = new ArrayList<>();
            for (final IHasEffectiveDateRange range : allRanges) {
                if (NOT_ESTABLISHED.equals(range.getPrecedence()) || PROD_EXEMPT.equals(range.getPrecedence())) {
                    finalRuleList.add(
                        buildZeroRule(authority,
                            range.getRangeStart(),
                            range.getRangeEnd(),
                            range.getCreationDate(),
                            range.getLastUpdateDate()));
                } else {
                    finalRuleList.add((SRCRule) range);
                }
            }
            finalAllRules.put(ruleEntry.getKey(), finalRuleList);
        }
        return finalAllRules;
    }

    /**
     * Builds a rule for the authority with no rate code, product category or order. Its no-tax
     * flag makes getTreatments give it a single zero rate.
     */
    private SRCRule buildZeroRule(final STGAuthority authority,
                                  final LocalDateTime startDate,
                                  final LocalDateTime endDate,
                                  final LocalDateTime creationDate,
                                  final LocalDateTime lastUpdateDate) {
        final SRCRule rule = new SRCRule();
        rule.setAuthorityKey(authority.getAuthorityKey());
        rule.setAuthorityNKey(authority.getAuthorityNKey());
        rule.setCreationDate(creationDate);
        rule.setLastUpdateDate(lastUpdateDate);
        rule.setStartDate(startDate);
        rule.setEndDate(endDate);
        rule.setNoTax(Boolean.TRUE);
        return rule;
    }

    private List<SRCRule> getRules(final Long batchId,
                                   final List<String> productCategoryKeyInHrchy,
                                   final CFGRegionTaxType taxType,
                                   final AuthSearchCriteria authSearchCriteria,
                                   final ExtractConfiguration extractConfiguration) {
        // Queries rules for the criterion's company and authority in batches of category keys and
        // rebuilds each returned rule through toBuilder. An empty key list makes no query and
        // returns an empty list.
        final List<SRCRule> srcRules = new ArrayList<>();
        // Category keys are queried in batches of at most 1000 because Oracle allows no more than
        // 1000 items in an IN list. For example, 2500 keys take three queries: 0–999, 1000–1999
        // and 2000–2499.
        int loopNum = productCategoryKeyInHrchy.size() / maxNumInOracleInPara;
        if (productCategoryKeyInHrchy.size() % maxNumInOracleInPara > 0) {
            loopNum++;
        }
        int i = 0;
        while (loopNum-- > 0) {
            srcRules.addAll(srcTreatmentDataService
                .getRules(batchId, authSearchCriteria.getCompanyNKey(),
                        authSearchCriteria.getAuthorityNKey(),
                        extractConfiguration.getExtract().getContentBeginDate(),
                        maxNumInOracleInPara * i + maxNumInOracleInPara
                                < productCategoryKeyInHrchy.size()
                                ? productCategoryKeyInHrchy.subList(maxNumInOracleInPara * i,
                                        maxNumInOracleInPara * i + maxNumInOracleInPara)
                                : productCategoryKeyInHrchy.subList(maxNumInOracleInPara * i, productCategoryKeyInHrchy.size()),
                    authSearchCriteria.getIsLocal(),
                    taxType.getTaxType())
                .stream()
                .map(rule -> rule.toBuilder().build())
                .collect(Collectors.toList()));
            i++;
        }
        return srcRules;
    }


    /**
     * For each non-null key, the parent is the part before the third delimiter, and each level
     * after Categories: is appended to it in turn. For example a:b:c:Categories:x:y adds a:b:c,
     * a:b:c:x and a:b:c:x:y. Each of these hierarchy keys maps back to every original key under
     * it.
     */
    private void processProdHierarchy(final List<String> productCategoryKeyList,
                                     final Set<String> productCategoryKeyInHrchy,
                                     final HashMap<String, Set<String>> hierarchyProdToOriginalMap) {
        for (final String productCategoryKey : productCategoryKeyList) {
            if (productCategoryKey != null) {
                final String parentKey = StringUtils.substring(productCategoryKey,
                    0, StringUtils.ordinalIndexOf(productCategoryKey, KEY_DELIMITER, 3));
                productCategoryKeyInHrchy.add(parentKey);
                hierarchyProdToOriginalMap.computeIfAbsent(parentKey, k -> new HashSet<String>())
                            .add(productCategoryKey);
                final String subCategoryPath = StringUtils.substringAfter(productCategoryKey, "Categories:");
                final String[] subCategories = subCategoryPath.split(KEY_DELIMITER);
                StringBuilder newKey = new StringBuilder(parentKey);
                for (String subCategory : subCategories) {
                    newKey.append(KEY_DELIMITER).append(subCategory);
                    productCategoryKeyInHrchy.add(newKey.toString());
                    hierarchyProdToOriginalMap.computeIfAbsent(newKey.toString(),
                        k -> new HashSet<String>()).add(productCategoryKey);
                }
            }
        }
    }

    /**
     * Spreads fetched rules over the requested category keys. A rule with a category found in the
     * hierarchy map is cloned once per original key under it, a rule with an unknown category is
     * dropped, and a rule with no category is cloned for every requested key. Serialization
     * cloning gives each category its own rule objects, so SRCRule must be Serializable.
     */
    private HashMap<String, List<SRCRule>> splitRulesToMap(final List<SRCRule> srcRulesList,
                                                           final HashMap<String, Set<String>> hierarchyProdToOriginalMap,
                              final List<String> productCategoryKeyList) {
        HashMap<String, List<SRCRule>> originalProdToRuleMap = new HashMap<>();
        for (SRCRule rule: srcRulesList) {
            if (rule.getProductCategoryKey() != null) {
                Set<String> originalKeySet = hierarchyProdToOriginalMap.get(rule.getProductCategoryKey());
                if (originalKeySet != null) {
                    for (String originalKey : originalKeySet) {
                        final SRCRule clonedRule =  (SRCRule) SerializationUtils.clone(rule);
                        originalProdToRuleMap.computeIfAbsent(originalKey,
                                k -> new ArrayList<SRCRule>()).add(clonedRule);
                    }
                }
            } else {
                for (String prod: productCategoryKeyList) {
                    final SRCRule clonedRule =  (SRCRule) SerializationUtils.clone(rule);
                    originalProdToRuleMap.computeIfAbsent(prod, k -> new ArrayList<SRCRule>()).add(clonedRule);
                }
            }
        }
        return originalProdToRuleMap;
    }

    /**
     * Builds the hierarchy keys once, then for each search criterion fetches rules for all of them
     * and spreads them back to the original categories. Each category's rules are sorted by rule
     * order and filtered by the region's element values. The matching rules are merged one at a
     * time into that category's result.
     */
    private Map<String, List<SRCRule>> getAllRules(Long batchId,
                    ExtractConfiguration extractConfiguration,
                    ExtractConfigRegion extractConfigRegion,
                    List<String> productCategoryKeyList,
                    CFGRegionTaxType taxType,
                    List<AuthSearchCriteria> authSearchCriteriaList) {
        final Set<String> productCategoryKeyInHrchy = new HashSet<>();
        final HashMap<String, Set<String>> hierarchyProdToOriginalMap = new HashMap<>();
        final Map<String, List<SRCRule>> resultRuleMap = new HashMap<>();
        processProdHierarchy(productCategoryKeyList, productCategoryKeyInHrchy, hierarchyProdToOriginalMap);
        for (AuthSearchCriteria authSearchCriteria : authSearchCriteriaList) {
            final List<SRCRule> srcRulesList =
                getRules(batchId, new ArrayList(productCategoryKeyInHrchy),
                    taxType, authSearchCriteria, extractConfiguration);
            final HashMap<String, List<SRCRule>> originalProdToRuleMap =
                splitRulesToMap(srcRulesList, hierarchyProdToOriginalMap, productCategoryKeyList);
            for (Map.Entry<String, List<SRCRule>> prodRuleEntry : originalProdToRuleMap.entrySet()) {
                prodRuleEntry.getValue()
                    .sort(Comparator.comparing(SRCRule::getRuleOrder));
                for (SRCRule srcRule : prodRuleEntry.getValue()) {
                    if (ruleMatchesCfgElementValues(srcRule,
                            extractConfigRegion.getExtractElementValues())) {
                        // The entry is created before the merge so the first rule is merged
                        // against an empty list; rules from earlier criteria are already in the
                        // list when later criteria are merged.
                        resultRuleMap.computeIfAbsent(prodRuleEntry.getKey(), k -> new ArrayList<SRCRule>());
                        List<SRCRule> allRules = new EntityRangeMerger<SRCRule>(resultRuleMap.get(prodRuleEntry.getKey()),
                            Lists.newArrayList(srcRule),
                            extractConfiguration.getExtract().getContentBeginDate()).mergeDateRanges();
                        resultRuleMap.put(prodRuleEntry.getKey(), allRules);
                    }
                }
            }
        }
        return resultRuleMap;
    }


    @Override
    public boolean ruleMatchesCfgElementValues(SRCRule srcRule,
                                   List<CFGElementValue> extractElementValues) {
        // Element names are normalised into new objects, leaving the region's configured values
        // unchanged.
        List<CFGElementValue> extractCfgElementValues = new ArrayList<>();
        for (CFGElementValue extractElementValue : extractElementValues) {
            CFGElementValue cfgElement = new CFGElementValue();
            cfgElement.setElement(computeElementName(extractElementValue.getElement()));
            cfgElement.setElementValue(extractElementValue.getElementValue());
            extractCfgElementValues.add(cfgElement);
        }

        final boolean taxCodeMatch = isElementMatch(extractCfgElementValues,
                srcRule.getCode(), "LINE.TAX_CODE", "INVOICE.TAX_CODE");

        final boolean exemptReasonCodeMatch =
                isElementMatch(extractCfgElementValues,
                        srcRule.getExemptReasonCode(),
        "LINE.EXEMPT_REASON", "INVOICE.EXEMPT_REASON");

        // A rule is kept only when both its tax code and its exempt reason code pass; a rule with
        // neither value always passes.
        return taxCodeMatch && exemptReasonCodeMatch;
    }

    private String computeElementName(String element) {
        // Names are upper-cased, and an exempt-reason name with two or more periods loses its last
        // segment. For example line.exempt_reason.code becomes LINE.EXEMPT_REASON.
        String capitalizedName = element.toUpperCase();
        if (capitalizedName.contains("EXEMPT_REASON")
                && hasMoreThanOnePeriod(capitalizedName)) {
            capitalizedName = capitalizedName.substring(0, capitalizedName.lastIndexOf('.'));
        }
        return capitalizedName;
    }

    private boolean hasMoreThanOnePeriod(String s) {
        // True when the first and last period differ, that is when there are at least two periods.
        return s.indexOf('.') != s.lastIndexOf('.');
    }

    private boolean isElementMatch(List<CFGElementValue> extractElements,
                                   String ruleElementValue, String lineElementKey,
                                   String invoiceElementKey) {
        // A rule without a value matches. Otherwise any LINE entry decides on its own, and INVOICE
        // entries are checked only when no LINE entry exists. With neither, a rule that has a
        // value does not match. For example a rule code X with a LINE entry Y fails even if an
        // INVOICE entry holds X.
        boolean isElementMatch = false;
        if (ruleElementValue == null) {
            isElementMatch = true;
        } else {
            Optional<CFGElementValue> lineCodeExists = extractElements.stream()
                    .filter(e -> e.getElement().equals(lineElementKey)).findAny();
            if (lineCodeExists.isPresent()) {
                isElementMatch = extractElements.stream()
                    .anyMatch(e -> e.getElement().equals(lineElementKey)
                            && ruleElementValue.equals(e.getElementValue()));
            } else {
                Optional<CFGElementValue> invoiceCodeExists = extractElements.stream()
                    .filter(e -> e.getElement().equals(invoiceElementKey)).findAny();
                if (invoiceCodeExists.isPresent()) {
                    isElementMatch = extractElements.stream()
                        .anyMatch(e -> e.getElement().equals(invoiceElementKey)
                            && ruleElementValue.equals(e.getElementValue()));
                }
            }
        }
        return isElementMatch;
    }

    @SuppressWarnings("GoodTime")
    // CHECKSTYLE_ON: LineLength
    private List<SRCProductExempt> getProdExemptRanges(final Long batchId,
                                                        final ExtractConfiguration extractConfiguration,
                                                        final STGAuthority authority,
                                                        final STGJurisdiction stgJurisdiction,
                                                        final String productCategoryKey) {
        // Exemptions are fetched for the category, the jurisdiction's tax parent location key, and
        // the authority's type and key, from the content begin date.
        final List<SRCProductExempt> srcProductExempts =
                srcTreatmentDataService.getProdExemptRanges(batchId, productCategoryKey,
                stgJurisdiction.getTaxParentJurLocKey(),
                authority.getAuthorityType(),
                authority.getAuthorityKey(),
                extractConfiguration.getExtract().getContentBeginDate());

        // Five candidate groups are merged in a fixed order with tags 1 to 5: zone-wide overrides,
        // authority-type overrides, authority-specific exemptions, zone-wide non-overrides and
        // authority-type non-overrides. The cast at the end treats every merged range as a product
        // exemption.
        final RangeCandidateFactory<SRCProductExempt> candidateFactory =
            new RangeCandidateFactory<>(srcProductExempts,
                extractConfiguration.getExtract().getContentBeginDate(),
                authority);
        final List<SRCProductExempt> zoneOverrideProductExempts = candidateFactory.getCandidates(prodExempt ->
            prodExempt.getAuthorityType() == null
                && prodExempt.getAuthorityKey() == null
                && Boolean.TRUE.equals(prodExempt.getOverrideLocals()));

        final List<SRCProductExempt> authTypeOverrideProductExempts = candidateFactory.getCandidates(prodExempt ->
            prodExempt.getAuthorityType() != null
                && prodExempt.getAuthorityKey() == null
                && Boolean.TRUE.equals(prodExempt.getOverrideLocals()));

        List<? extends IHasEffectiveDateRange> mergedProdExempts = new EntityRangeMerger<>(
                zoneOverrideProductExempts,
                authTypeOverrideProductExempts,
                extractConfiguration.getExtract().getContentBeginDate(), "1", "2").mergeDateRanges();

        final List<SRCProductExempt>  authKeyProductExempts = candidateFactory.getCandidates(prodExempt ->
                prodExempt.getAuthorityKey() != null);

        mergedProdExempts =
                new EntityRangeMerger(mergedProdExempts,
                authKeyProductExempts,
                extractConfiguration.getExtract().getContentBeginDate(),
                null, "3").mergeDateRanges();

        final List<SRCProductExempt> zoneProductExempts = candidateFactory.getCandidates(prodExempt ->
            prodExempt.getAuthorityType() == null && prodExempt.getAuthorityKey() == null
                && !Boolean.TRUE.equals(prodExempt.getOverrideLocals()));

        mergedProdExempts = new EntityRangeMerger(mergedProdExempts, zoneProductExempts,
            extractConfiguration.getExtract().getContentBeginDate(),
                null, "4").mergeDateRanges();

        final List<SRCProductExempt> authTypeProductExempts = candidateFactory.getCandidates(prodExempt ->
            prodExempt.getAuthorityType() != null && prodExempt.getAuthorityKey() == null
                && !Boolean.TRUE.equals(prodExempt.getOverrideLocals()));

        mergedProdExempts = new EntityRangeMerger(mergedProdExempts, authTypeProductExempts,
            extractConfiguration.getExtract().getContentBeginDate(), null, "5")
            .mergeDateRanges();
        return (List<SRCProductExempt>) mergedProdExempts;
    }

    @Builder(toBuilder = true)
    @EqualsAndHashCode
    @Setter
    @Getter
    @ToString
    static class AuthSearchCriteria {
        /**
         * One company and authority pair to search rates and rules under; searchOrder records its
         * position and isLocal is passed to the source queries.
         */
        private Long authorityNKey;
        private Long companyNKey;
        private Boolean isLocal;
        private Long searchOrder;
        private String authorityKey;
    }

    /**
     * Chooses between a company's custom data provider key and its content provider key in
     * findSearchCriteriaCompanyKey.
     */
    enum DataProviderType {
        CUSTOM,
        STANDARD
    }

    // CHECKSTYLE_OFF: ExecutableStatementCount
    private List<AuthSearchCriteria> getAuthoritySearchCriteria(
        final SRCCompany company, final STGAuthority authority,
        final STGJurisdiction stgJurisdiction, final Long batchId,
        final Long extractId,
        final Long localAuthZoneLevel) {
        // Lists the criteria with custom-company entries first: the authority itself at order -1,
        // then each admin authority whose level is at most the zone level, from order 0. Every
        // entry is then repeated with the standard company, continuing the order. For example zone
        // level 3 with admin levels 2, 3 and 4 gives self -1, L2 0, L3 1, then standard self 2, L2
        // 3, L3 4.
        final List<AuthSearchCriteria> authSearchCriteriaList = new ArrayList<>();
        Long order = -1L;

        authSearchCriteriaList.add(createAuthoritySearchCriteria(company, authority.getAuthorityNKey(),
                authority.getAuthorityKey(), authority, -1L, Boolean.FALSE, DataProviderType.CUSTOM, batchId));

        LOG.debug(Logger.EVENT_UNSPECIFIED,
                "Added non local BUT CUSTOM authCriteria for jur: "
                + stgJurisdiction.getJurisdictionNKey() + "auth: "
                + authority.getAuthorityNKey() + " order: -1L");

        final List<STGJurisdictionAdminAuthority> adminAuth
                = stagingAuthoritiesService.getJurAdminAuth(extractId, stgJurisdiction);

        for (final STGJurisdictionAdminAuthority jurisdictionAdminAuth : adminAuth) {
            if (jurisdictionAdminAuth == null) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "jurisdictionAdminAuth is null for jur: "
                        + stgJurisdiction.getJurisdictionNKey());
                continue;
            }
            if (localAuthZoneLevel >= jurisdictionAdminAuth.getLevel()) {
                authSearchCriteriaList.add(createAuthoritySearchCriteria(company,
                        jurisdictionAdminAuth.getAdminAuthorityNKey(),
                        jurisdictionAdminAuth.getAdminAuthorityKey(),
                        authority, ++order, Boolean.TRUE, DataProviderType.CUSTOM, batchId));
                LOG.debug(Logger.EVENT_UNSPECIFIED,
                        "Added local & CUSTOM authCriteria for jur: "
                        + stgJurisdiction.getJurisdictionNKey() + "auth: "
                        + jurisdictionAdminAuth.getAdminAuthorityNKey()
                        + "order: " + order + " authid: " + jurisdictionAdminAuth.getOrder());
            }
        }

        final List<AuthSearchCriteria> sdpAuthSearchCriteriaList = new ArrayList<>();

        // The largest order so far; with no admin authorities it is -1, so the standard copies
        // start at 0.
        Long searchCurMaxOrderCtr = authSearchCriteriaList.get(authSearchCriteriaList.size() - 1).getSearchOrder();

        for (AuthSearchCriteria authSearchCriteria : authSearchCriteriaList) {
            // The standard company is resolved again for each copy, one company lookup per entry.
            sdpAuthSearchCriteriaList.add(authSearchCriteria.toBuilder()
                .companyNKey(findSearchCriteriaCompanyKey(company, authority, batchId, DataProviderType.STANDARD))
                .searchOrder(++searchCurMaxOrderCtr)
            .build());
            LOG.debug(Logger.EVENT_UNSPECIFIED,
                    "Added for jur: "
                    + stgJurisdiction.getJurisdictionNKey().longValue()
                    + "auth: " + sdpAuthSearchCriteriaList.get(sdpAuthSearchCriteriaList.size() - 1)
                    .getIsLocal().toString() + " & STANDARD authCriteria "
                    + authSearchCriteria.getAuthorityNKey() + " order: "
                    + sdpAuthSearchCriteriaList.get(sdpAuthSearchCriteriaList.size() - 1).getSearchOrder());
        }

        authSearchCriteriaList.addAll(sdpAuthSearchCriteriaList);

        return authSearchCriteriaList;
    }

    private STGAuthority findAuthority(final Long extractId, final String authorityKey) {
        // Takes the first candidate with this authority key; no match throws, failing the
        // jurisdiction and therefore the whole build.
        return stagingAuthoritiesService
            .getCandidateAuthorities(extractId).stream()
            .filter(stgAuthority -> Objects.equals(stgAuthority.getAuthorityKey(), authorityKey))
            .findFirst()
            .orElseThrow(
                () -> new ExtractProcessingException(
                    String.format("Data Integrity Issue: no authority found with key %s", authorityKey)));
    }

    private boolean isCustomAuthority(final Long batchId, final Long extractId, final Long authorityNKey) {
        // Looks in the extract's candidates by numeric key first and falls back to the batch's
        // source authority when none matches; the flag is unboxed, so it must be set.
        final Optional<STGAuthority> authority =
            stagingAuthoritiesService
            .getCandidateAuthorities(extractId).stream()
            .filter(stgAuthority -> Objects.equals(stgAuthority.getAuthorityNKey(), authorityNKey))
            .findFirst();

        if (authority.isPresent()) {
            return authority.get().getIsCustomAuthority();
        } else {
            return stagingAuthoritiesService.getSourceAuthority(batchId, authorityNKey).getIsCustomAuthority();
        }
    }

    private AuthSearchCriteria createAuthoritySearchCriteria(final SRCCompany company, final Long authorityNKey,
                                                             final String authorityKey, final STGAuthority authority,
                                                             final Long searchOrder,
                                                             final Boolean isLocal,
                                                             final DataProviderType dataProviderType,
                                                             final Long batchId) {
        // The company is resolved through the DAO on every call, so a missing company fails here
        // with an IllegalStateException.
        return AuthSearchCriteria.builder()
            .authorityNKey(authorityNKey)
            .authorityKey(authorityKey)
            .companyNKey(findSearchCriteriaCompanyKey(company, authority, batchId, dataProviderType))
            .isLocal(isLocal)
            .searchOrder(searchOrder)
        .build();
    }
    // CHECKSTYLE_ON: ExecutableStatementCount

    private Long findSearchCriteriaCompanyKey(final SRCCompany company,
                                              final STGAuthority authority,
                                              final Long batchId,
                                              final DataProviderType dataProviderType) {
        // Picks one of four company keys: US content uses the US custom or content provider key,
        // any other content type the international one, by provider type. It then returns the
        // numeric key of the company current for the batch, throwing when none exists.
        final String searchCriteriaCompanyKey;

        if (authority.getContentType() == ContentType.US) {
            searchCriteriaCompanyKey = dataProviderType == DataProviderType.CUSTOM
                    ? company.getUsCustomDataProviderKey() : company.getUsContentProviderKey();
        } else {
            searchCriteriaCompanyKey = dataProviderType == DataProviderType.CUSTOM
                    ? company.getIntlCustomDataProviderKey() : company.getIntlContentProviderKey();
        }
        return srcCompanyDao.getCurrentCompany(batchId, searchCriteriaCompanyKey)
            .map(SRCCompany::getCompanyNKey)
            .orElseThrow(() -> new IllegalStateException(
                String.format("No company could be found for company key: %s", searchCriteriaCompanyKey)));
    }

    @Builder(toBuilder = true)
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    static class StagingRootTreatments {
        private Collection<STGTreatment> stgTreatments;
        @Singular("stgAuthProdTreatment")
        private Collection<STGAuthProdTreatment> stgAuthProdTreatments;
    }

    // CHECKSTYLE_ON: LineLength
}
//CHECKSTYLE_ON: JavaNCSS
//CHECKSTYLE_ON: ClassFanOutComplexity
//CHECKSTYLE_ON: AnonInnerLength
// CHECKSTYLE_ON: IllegalCatch
// CHECKSTYLE_ON: VisibilityModifier
