/*
 * Builds staging authority, jurisdiction-authority and jurisdiction admin-authority rows for one
 * extract from a batch's source tables. For each jurisdiction the extract has accumulated, run in
 * parallel on a dedicated ForkJoinPool, it loads the source jurisdiction authorities and their
 * latest authorities, keeps those that pass the region authority-type, turn-off-option and
 * establishment checks, and copies them into staging entities. The candidates are kept in static
 * maps keyed by extract id, so the getters return data only after the matching create method has
 * run for that extract. Jurisdiction-authority positions are renumbered, and those rows plus
 * authorities are bulk-saved only under the AUTHORITY grouping rule, while admin authorities are
 * bulk-saved on every call. The delete methods clear staging rows by extract id and content
 * version.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingauthoritiesservice;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.domain.domainservices.stagingjurisdictionservice.IStagingJurisdictionService;
import com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice.IStagingLocationService;
import com.dortevan.persistencelayer.daos.contentextract.ISRCAuthOptionDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCAuthorityDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCEstablishmentDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionAdminAuthDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionAuthDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGAuthorityDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGJurisdictionAdminAuthorityDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGJurisdictionAuthorityDao;
import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.CFGRegionAuthType;
import com.dortevan.persistencelayer.entities.SRCAuthority;
import com.dortevan.persistencelayer.entities.SRCAuthorityOption;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCEstablishment;
import com.dortevan.persistencelayer.entities.SRCJurisdictionAdminAuthority;
import com.dortevan.persistencelayer.entities.SRCJurisdictionAuthority;
import com.dortevan.persistencelayer.entities.STGAuthority;
import com.dortevan.persistencelayer.entities.STGJurisdiction;
import com.dortevan.persistencelayer.entities.STGJurisdictionAdminAuthority;
import com.dortevan.persistencelayer.entities.STGJurisdictionAuthority;
import com.dortevan.persistencelayer.entities.STGLocation;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.ContentType;
import com.dortevan.persistencelayer.entities.util.EntityRangeMerger;
import com.dortevan.persistencelayer.entities.util.GroupingRule;
import com.dortevan.persistencelayer.entities.util.IHasAuthority;
import com.dortevan.persistencelayer.entities.util.RangeCandidateFactory;
import com.dortevan.persistencelayer.util.EntityManagerHelper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StagingAuthoritiesService implements IStagingAuthoritiesService {

	private static final Logger LOG = ESAPI.getLogger(StagingAuthoritiesService.class);
	/**
	 * Option name passed to both auth-option lookups in getAuthorityDateRanges, for the custom and
	 * the standard data provider.
	 */
	private static final String TURN_OFF_JURISDICTION_NAME = "TOJ";
	/**
	 * Option value that marks a range as off in isAuthorityOn; any other value, null included,
	 * counts as on because the constant is the receiver of equals.
	 */
	private static final String TURNED_OFF_VALUE = "Y";
	/**
	 * Tax type compared in isAuthorityEstablished; only an INTL authority whose every
	 * establishment range is established with this tax type is rejected.
	 */
	private static final String NOT_LIABLE_CODE = "NL";
	private final ISTGAuthorityDao stgAuthorityDao;
	private final ISTGJurisdictionAuthorityDao stgJurisdictionAuthorityDao;
	private final ISTGJurisdictionAdminAuthorityDao stgJurisdictionAdminAuthorityDao;
	private final IStagingJurisdictionService stagingJurisdictionService;
	private final ISRCJurisdictionAuthDao srcJurisdictionAuthDao;
	private final ISRCJurisdictionAdminAuthDao srcJurisdictionAdminAuthDao;
	private final ISRCAuthorityDao srcAuthorityDao;
	private final ISRCCompanyDao srcCompanyDao;
	private final ISRCAuthOptionDao srcAuthOptionDao;
	private final ISRCEstablishmentDao srcEstablishmentDao;
	private final EntityManagerHelper entityManagerHelper;

	/**
	 * Static and shared by every instance, keyed by extract id; each
	 * createAuthoritiesAndJurAuthorities call replaces the entry for its extract, and the
	 * constructor assigns a fresh empty map.
	 */
	@Getter
    private static ConcurrentHashMap<Long, Set<STGAuthority>> candidateAuthoritiesMap;
	/**
	 * Holds the same set objects whose positionInKey values adjustPositionInKey renumbers, so
	 * readers see the renumbered positions.
	 */
	@Getter
    private static ConcurrentHashMap<Long, Set<STGJurisdictionAuthority>> candidateJurAuthsMap;
	/**
	 * Copies built from the same source rows as candidateJurAuthsMap but without zone level and
	 * with the source positionInKey left as is.
	 */
	@Getter
    private static ConcurrentHashMap<Long, Set<STGJurisdictionAuthority>> candidateJurAuthsForOrderMap;

	/**
	 * Dedicated pool for the authority pass; submitting the parallel stream into it makes the
	 * stream's work run on this pool's workers, bounding how many jurisdictions hit the DAOs at
	 * once.
	 */
	private final ForkJoinPool authorityExecutor;
	private final ForkJoinPool adminAuthorityExecutor;
	/**
	 * Extract id to jurisdiction NKey to that jurisdiction's admin authorities, sorted by level
	 * descending and then by order.
	 */
	@Getter
	private static ConcurrentHashMap<Long, ConcurrentHashMap<Long,List<STGJurisdictionAdminAuthority>>> candidateJurAdminAuthMap;
	private final IStagingLocationService stagingLocationService;


	/**
	 * Spring injects the DAOs and services; the pool size comes from authorities.threadpool.size
	 * and is 10 when the property is absent, and both pools get the same size. Because the four
	 * candidate maps are static, building an instance replaces whatever maps any earlier instance
	 * had filled.
	 */
	@Autowired
	public StagingAuthoritiesService(ISTGAuthorityDao stgAuthorityDao,
			ISTGJurisdictionAuthorityDao stgJurisdictionAuthorityDao,
			IStagingJurisdictionService stagingJurisdictionService,
			IStagingLocationService stagingLocationService,
			ISRCJurisdictionAuthDao srcJurisdictionAuthDao,
			ISRCAuthorityDao srcAuthorityDao,
			ISRCCompanyDao srcCompanyDao,
			ISRCAuthOptionDao srcAuthOptionDao,
			ISRCEstablishmentDao srcEstablishmentDao,
			EntityManagerHelper entityManagerHelper,
            ISRCJurisdictionAdminAuthDao srcJurisdictionAdminAuthDao,
            ISTGJurisdictionAdminAuthorityDao stgJurisdictionAdminAuthorityDao,		
			@Value("${authorities.threadpool.size:10}") int threadPoolSize) {
		this.stgAuthorityDao = stgAuthorityDao;
		this.stgJurisdictionAuthorityDao = stgJurisdictionAuthorityDao;
		this.stagingJurisdictionService = stagingJurisdictionService;
		this.stagingLocationService = stagingLocationService;
		this.srcJurisdictionAuthDao = srcJurisdictionAuthDao;
        this.srcJurisdictionAdminAuthDao = srcJurisdictionAdminAuthDao;
		this.srcAuthorityDao = srcAuthorityDao;
		this.srcCompanyDao = srcCompanyDao;
		this.srcAuthOptionDao = srcAuthOptionDao;
		this.srcEstablishmentDao = srcEstablishmentDao;
		this.entityManagerHelper = entityManagerHelper;
		LOG.info(Logger.EVENT_UNSPECIFIED, "StagingAuthoritiesService create forkjoinpool size "+threadPoolSize);
		authorityExecutor = new ForkJoinPool(threadPoolSize);
		adminAuthorityExecutor = new ForkJoinPool(threadPoolSize);
		candidateAuthoritiesMap = new ConcurrentHashMap<>();
		candidateJurAuthsForOrderMap = new ConcurrentHashMap<>();
		candidateJurAuthsMap = new ConcurrentHashMap<>();
		candidateJurAdminAuthMap = new ConcurrentHashMap<>();
		this.stgJurisdictionAdminAuthorityDao = stgJurisdictionAdminAuthorityDao;	
	}

	/**
	 * Runs the candidate pass, publishes the three candidate sets under the extract id, renumbers
	 * positions, then saves. The sets are published before renumbering on purpose: they are the
	 * same objects, so the new positions show through getCandidateJurisdictionAuths. Under any
	 * grouping rule other than AUTHORITY, bulkSave is handed two empty lists and only the
	 * in-memory candidates remain.
	 */
	@Override
	public void createAuthoritiesAndJurAuthorities(Long batchId, ExtractConfiguration extractConfiguration,
			ExtractConfigRegion extractConfigRegion, Long contentVersion) {

		LOG.info(Logger.EVENT_UNSPECIFIED, "Started to create Authorities and Jurisdiction Authorities at: " + LocalDateTime.now());

		// Concurrent key sets are needed because every worker of the parallel jurisdiction stream
		// adds to them at once; which entries collapse as duplicates depends on the entities'
		// equals and hashCode.
		Set<STGAuthority> candidateAuthorities = ConcurrentHashMap.newKeySet();
		Set<STGJurisdictionAuthority> candidateJurAuths = ConcurrentHashMap.newKeySet();
		Set<STGJurisdictionAuthority> candidateJurAuthsForOrder = ConcurrentHashMap.newKeySet();
		populateCandidateAuthorities(batchId, extractConfiguration, extractConfigRegion, candidateAuthorities,
				candidateJurAuths, candidateJurAuthsForOrder, contentVersion);

		getCandidateAuthoritiesMap().put(extractConfiguration.getExtractId(),candidateAuthorities);
		getCandidateJurAuthsMap().put(extractConfiguration.getExtractId(),candidateJurAuths);
		getCandidateJurAuthsForOrderMap().put(extractConfiguration.getExtractId(),candidateJurAuthsForOrder);

		// Only the candidateJurAuths set is renumbered; the ForOrder set keeps the source
		// positions.
		adjustPositionInKey(candidateJurAuths);

		List<STGAuthority> newAuthorities = new ArrayList<>();
		List<STGJurisdictionAuthority> newJurisAuths = new ArrayList<>();

		if(extractConfiguration.getExtract().getGroupingRule() == GroupingRule.AUTHORITY) {
			newAuthorities.addAll(candidateAuthorities);
			newJurisAuths.addAll(candidateJurAuths);
		}
		this.persistAuthorities(newAuthorities);
		this.persistJurisdictionAuthorities(newJurisAuths);

		LOG.info(Logger.EVENT_UNSPECIFIED, "Completed creating Authorities and Jurisdiction Authorities  at: " + LocalDateTime.now());
	}

	/**
	 * Builds each jurisdiction's sorted admin authority list in parallel, publishes the
	 * per-jurisdiction map under the extract id, then flattens it and bulk-saves every entry, even
	 * when the result is empty.
	 */
	@Override
    public void createAdminJurAuthorities(Long batchId, ExtractConfiguration extractConfiguration,
                                 ExtractConfigRegion extractConfigRegion, Long contentVersion) {

        LOG.info(Logger.EVENT_UNSPECIFIED, "Started to create Jurisdiction Admin Authorities at: " + LocalDateTime.now());

        ConcurrentHashMap<Long, List<STGJurisdictionAdminAuthority>> candidateJurAdminAuths = new ConcurrentHashMap<>();
        populateAdminCandidateJurAuthorities(batchId, extractConfiguration, extractConfigRegion, candidateJurAdminAuths, contentVersion);
		
		// Published before persisting, so the objects held in the map are the same ones whose ids
		// persistJurisdictionAdminAuthorities clears.
		candidateJurAdminAuthMap.put(extractConfiguration.getExtractId(),candidateJurAdminAuths);

        // Order across jurisdictions follows the ConcurrentHashMap iteration order, which is
        // unspecified; only the order inside each jurisdiction's list reflects the
        // level-then-order sort.
        List<STGJurisdictionAdminAuthority> jurisAdminAuths = candidateJurAdminAuths.values().stream()
                // Now flatten out all the lists (or streams) of STGJurisdictionAdminAuthority objects,
                // into one big list to process:
                .flatMap(Collection::stream)
                // just collect to the list: <STGJurisdictionAdminAuthority> objects only...
                .collect(Collectors.toList());

        this.persistJurisdictionAdminAuthorities(jurisAdminAuths);

        LOG.info(Logger.EVENT_UNSPECIFIED, "Completed creating Jurisdiction Admin Authorities  at: " + LocalDateTime.now());

    }

	/**
	 * Returns an empty list when nothing has been built for the extract; when the extract exists,
	 * the map lookup is returned directly, which is null for a jurisdiction that was never
	 * processed and an empty list for one processed without matches.
	 */
	@Override
	public List<STGJurisdictionAdminAuthority> getJurAdminAuth(Long extractId,STGJurisdiction stgJurisdiction) {
		Map<Long, List<STGJurisdictionAdminAuthority>> adminAuthForAllJur = candidateJurAdminAuthMap.get(extractId);
		List<STGJurisdictionAdminAuthority> adminAuth = new ArrayList<>();
		if(adminAuthForAllJur != null) {
			adminAuth = adminAuthForAllJur.get(stgJurisdiction.getJurisdictionNKey());
		}		
		return adminAuth;
	}

	/**
	 * Null until createAuthoritiesAndJurAuthorities has run for this extract id.
	 */
	@Override
	public Collection<STGAuthority> getCandidateAuthorities(Long extractId) {
		return getCandidateAuthoritiesMap().get(extractId);
	}

	@Override
	public Collection<STGJurisdictionAuthority> getCandidateJurisdictionAuths(Long extractId) {
		return getCandidateJurAuthsMap().get(extractId);
	}
	/**
	 * Null until createAuthoritiesAndJurAuthorities has run; these entries are not renumbered and
	 * carry no zone level.
	 */
	@Override
	public Collection<STGJurisdictionAuthority> getCandidateJurisdictionAuthsForOrder(Long extractId) {
		return getCandidateJurAuthsForOrderMap().get(extractId);
	}

	/**
	 * Returns the live per-jurisdiction map, not a copy; null until createAdminJurAuthorities has
	 * run for the extract.
	 */
	@Override
	public ConcurrentHashMap<Long, List<STGJurisdictionAdminAuthority>> getCandidateAdminJurisdictionAuths(Long extractId) {
		return candidateJurAdminAuthMap.get(extractId);
	}

	private void persistAuthorities(List<STGAuthority> stgAuthorities) {
        entityManagerHelper.bulkSave(stgAuthorities); 
	}

	private void persistJurisdictionAuthorities(List<STGJurisdictionAuthority> stgJurisAuths) {
		entityManagerHelper.bulkSave(stgJurisAuths);
	}

    /**
     * Clears the id on each row before bulkSave; these are the same objects held in
     * candidateJurAdminAuthMap, so the change is visible there too.
     */
    private void persistJurisdictionAdminAuthorities(List<STGJurisdictionAdminAuthority> stgJurisAdminAuths) {

        stgJurisAdminAuths.forEach(j -> j.setJurisdictionAdminAuthorityId(null));
        entityManagerHelper.bulkSave(stgJurisAdminAuths);
    }

	/**
	 * Sorts by the source positionInKey ascending and reassigns 1..n across the whole extract, not
	 * per jurisdiction. Example: source positions 5, 2, 9 become 2 for the 5, 1 for the 2 and 3
	 * for the 9. Rows with equal source positions come out in the set's iteration order, and a
	 * null position makes the natural-order comparator throw.
	 */
	private void adjustPositionInKey(Set<STGJurisdictionAuthority> candidateJurisdictionAuths) {
		List<STGJurisdictionAuthority> sortedCandJurAuths = candidateJurisdictionAuths.stream()
				.sorted(Comparator.comparing(STGJurisdictionAuthority::getPositionInKey))
				.collect(Collectors.toList());

		long positionInKeyCtr = 0;
		for (STGJurisdictionAuthority jurAuth : sortedCandJurAuths) {
			jurAuth.setPositionInKey(++positionInKeyCtr);
		}
		
	}

	/**
	 * Loads the extract's accumulated jurisdictions and processes them in parallel inside
	 * authorityExecutor, blocking on get() until all are done. The MDC context is copied on the
	 * calling thread and set on each worker so log lines keep it. Any failure, including a missing
	 * source authority or company thrown inside a worker, or an interruption while waiting, is
	 * rethrown as ExtractProcessingException.
	 */
	private void populateCandidateAuthorities(Long batchId, ExtractConfiguration extractConfiguration,
											  ExtractConfigRegion extractConfigRegion, Set<STGAuthority> candidateAuthorities,
											  Set<STGJurisdictionAuthority> candidateJurisdictionAuths, Set<STGJurisdictionAuthority> candidateJurisdictionAuthsForOrder,
											  Long contentVersion) {
		List<STGJurisdiction> jurisdictions = stagingJurisdictionService
				.getAccumulatedJurisdictions(extractConfiguration.getExtractId());


		try {
			// getCopyOfContextMap returns null when the caller has no context, and the workers
			// then keep whatever context they already have.
			Map<String, String> contextMap = MDC.getCopyOfContextMap();
			authorityExecutor.submit(() ->
					jurisdictions.parallelStream().forEach( stgJurisdiction -> {
						if(contextMap!=null){
							MDC.setContextMap(contextMap);
						}
						processJurisdiction(batchId, extractConfiguration, extractConfigRegion, candidateAuthorities,
								candidateJurisdictionAuths, candidateJurisdictionAuthsForOrder, stgJurisdiction, contentVersion);
					} )
			).get();
		}
		catch (Exception ex) {
			throw new ExtractProcessingException("Unable to process jurisdictions and authorities", ex);
		}
	}

	/**
	 * For each latest source jurisdiction authority of the jurisdiction, loads its latest
	 * authority, which throws when missing, and, if valid, adds a staging authority, a staging
	 * jurisdiction authority with zone level and an order copy without it. Authorities reached
	 * from several jurisdictions are built again each time and rely on set equality to merge.
	 */
	private void processJurisdiction(Long batchId, ExtractConfiguration extractConfiguration,
									 ExtractConfigRegion extractConfigRegion, Set<STGAuthority> candidateAuthorities,
									 Set<STGJurisdictionAuthority> candidateJurisdictionAuths,
									 Set<STGJurisdictionAuthority> candidateJurisdictionAuthsForOrder,
									 STGJurisdiction jurisdiction, Long contentVersion) {

		List<SRCJurisdictionAuthority> allJurisdictionAuthorities =
				srcJurisdictionAuthDao.getLatestJurisdictionAuthorities(batchId, jurisdiction.getJurisdictionNKey());

		for (SRCJurisdictionAuthority jurAuthority : allJurisdictionAuthorities) {
			SRCAuthority authority = getSourceAuthority(batchId, jurAuthority.getAuthorityNKey());
			// The checks short-circuit in order (type, turn-off options, establishments), so the
			// option and establishment queries run only for authorities of a configured type; the
			// company is still fetched first for every candidate.
			if (isAuthorityValid(batchId, extractConfiguration, extractConfigRegion, authority, jurisdiction)) {
				candidateAuthorities.add( createStagingAuthority(authority, batchId, extractConfiguration.getExtractId(), extractConfigRegion.getRegionId(), contentVersion));
				candidateJurisdictionAuths.add( createStagingJurisdictionAuth(jurAuthority, batchId, extractConfiguration.getExtractId(), extractConfigRegion.getRegionId(), contentVersion));
				candidateJurisdictionAuthsForOrder.add( createStagingJurisdictionAuthForOrder(jurAuthority, batchId, extractConfiguration.getExtractId(), extractConfigRegion.getRegionId(), contentVersion));


			}
		}
	}

	/**
	 * Same parallel pattern as populateCandidateAuthorities, on the separate
	 * adminAuthorityExecutor, with failures rethrown as ExtractProcessingException.
	 */
	private void populateAdminCandidateJurAuthorities(Long batchId, ExtractConfiguration extractConfiguration,
                                                 ExtractConfigRegion extractConfigRegion,ConcurrentHashMap<Long, List<STGJurisdictionAdminAuthority>> candidateJurisdictionAdminAuths, Long contentVersion) {
        List<STGJurisdiction> jurisdictions = stagingJurisdictionService
                .getAccumulatedJurisdictions(extractConfiguration.getExtractId());


        try {
            Map<String, String> contextMap = MDC.getCopyOfContextMap();
            adminAuthorityExecutor.submit(() ->
                    jurisdictions.parallelStream().forEach( stgJurisdiction -> {
						if(contextMap!=null){
							MDC.setContextMap(contextMap);
						}                        
                        processAdminJurisdiction(batchId, extractConfiguration, extractConfigRegion, candidateJurisdictionAdminAuths, stgJurisdiction, contentVersion);
                    } )
            ).get();
        }
        catch (Exception ex) {
            throw new ExtractProcessingException("Unable to process admin jurisdictions and authorities", ex);
        }
    }

    /**
     * Filters each source admin authority by level, region authority type and custom flag only;
     * unlike processJurisdiction, it does not check turn-off options or establishments.
     */
    private void processAdminJurisdiction(Long batchId, ExtractConfiguration extractConfiguration,
                                     ExtractConfigRegion extractConfigRegion, Map<Long, List<STGJurisdictionAdminAuthority>> candidateAdminJurisdictionAuths,
                                     STGJurisdiction jurisdiction, Long contentVersion) {

        List<SRCJurisdictionAdminAuthority> jurisdictionAdminAuthorities =
                srcJurisdictionAdminAuthDao.getLatestAdminJurisdictionAuthorities(batchId, jurisdiction.getJurisdictionNKey());

        // The HashSet drops admin authorities that are equal by the entity's equals before the
        // list is sorted.
        HashSet<STGJurisdictionAdminAuthority> jurAdminAuthSet = new HashSet<>();
        for (SRCJurisdictionAdminAuthority jurAdminAuthority : jurisdictionAdminAuthorities) {
            SRCAuthority authority = getSourceAuthority(batchId, jurAdminAuthority.getAdminAuthorityNKey());
            // Only non-custom state or country level authorities of a valid type are admin authorities.
            if ((authority != null) && ((authority.getEffectiveZoneLevel() == IHasAuthority.AuthorityLevel.STATE ||
										authority.getEffectiveZoneLevel() == IHasAuthority.AuthorityLevel.COUNTRY ) &&
                		isAuthorityTypeValid(extractConfigRegion, authority)) && (authority.getIsCustomAuthority().equals(Boolean.FALSE))) {
                jurAdminAuthSet.add( createStagingAdminJurisdictionAuth(jurAdminAuthority, batchId, extractConfiguration.getExtractId(), extractConfigRegion.getRegionId(), contentVersion));
            }
        }
        // Example of the sort below: entries with (level, order) of (1,1), (3,2), (3,1) end up as
        // (3,1), (3,2), (1,1).
        List<STGJurisdictionAdminAuthority> jurAdminAuthList = new ArrayList<>(jurAdminAuthSet);
        // Sort by the level highest to lowest, then by the order so they are sorted correctly on the feed.
        Collections.sort(jurAdminAuthList, Comparator.comparing(
                STGJurisdictionAdminAuthority::getLevel,  Comparator.reverseOrder()
         ).thenComparing(STGJurisdictionAdminAuthority::getOrder));

        // Every processed jurisdiction gets an entry, an empty list when nothing passed, which is
        // what getJurAdminAuth returns for it.
        candidateAdminJurisdictionAuths.put(jurisdiction.getJurisdictionNKey(), jurAdminAuthList);
    }

	/**
	 * Adds the source zone level on top of the shared copy; the order variant below leaves it
	 * unset.
	 */
	private STGJurisdictionAuthority createStagingJurisdictionAuth(SRCJurisdictionAuthority jurisdictionAuth, Long batchId, Long extractId,
																   Long extractRegionId, Long contentVersion) {
		STGJurisdictionAuthority jurAuth = createStgJurisdictionAuthority(jurisdictionAuth, batchId, extractId, extractRegionId, contentVersion);
		jurAuth.setZoneLevel(jurisdictionAuth.getZoneLevel());
		return jurAuth;
	}
	private STGJurisdictionAuthority createStagingJurisdictionAuthForOrder(SRCJurisdictionAuthority jurisdictionAuth, Long batchId, Long extractId,
																   Long extractRegionId, Long contentVersion) {
		return createStgJurisdictionAuthority(jurisdictionAuth, batchId, extractId, extractRegionId, contentVersion);

	}

	/**
	 * Copies keys, the source positionInKey and the source dates, stamps batch, extract, region
	 * and content version from the arguments, and marks the row as an INSERT.
	 */
	private STGJurisdictionAuthority createStgJurisdictionAuthority(SRCJurisdictionAuthority jurisdictionAuth, Long batchId, Long extractId, Long extractRegionId, Long contentVersion) {
		STGJurisdictionAuthority jurAuth = new STGJurisdictionAuthority();
		jurAuth.setJurisdictionAuthorityNKey(jurisdictionAuth.getJurisdictionAuthorityNKey());
		jurAuth.setJurisdictionNKey(jurisdictionAuth.getJurisdictionNKey());
		jurAuth.setAuthorityKey(jurisdictionAuth.getAuthorityKey());
		jurAuth.setAuthorityNKey(jurisdictionAuth.getAuthorityNKey());
		jurAuth.setPositionInKey(jurisdictionAuth.getPositionInKey());
		jurAuth.setBatchId(batchId);
		jurAuth.setExtractId(extractId);
		jurAuth.setExtractRegionId(extractRegionId);
		jurAuth.setCreationDate(jurisdictionAuth.getCreationDate());
		jurAuth.setLastUpdateDate(jurisdictionAuth.getLastUpdateDate());
		jurAuth.setContentVersion(contentVersion);
		jurAuth.setActivityCode(ActivityCode.INSERT);
		return jurAuth;
	}

    /**
     * Copies keys, order, level and dates and stamps batch, extract, region and content version;
     * unlike the other builders it sets no activity code.
     */
    private STGJurisdictionAdminAuthority createStagingAdminJurisdictionAuth(SRCJurisdictionAdminAuthority jurisdictionAuth, Long batchId, Long extractId,
                                                                   Long extractRegionId, Long contentVersion) {
        STGJurisdictionAdminAuthority jurAuth = new STGJurisdictionAdminAuthority();
        jurAuth.setJurisdictionAdminAuthorityKey(jurisdictionAuth.getJurisdictionAdminAuthorityKey());
        jurAuth.setJurisdictionAdminAuthorityNKey(jurisdictionAuth.getJurisdictionAdminAuthorityNKey());
        jurAuth.setJurisdictionKey(jurisdictionAuth.getJurisdictionKey());
        jurAuth.setJurisdictionNKey(jurisdictionAuth.getJurisdictionNKey());
        jurAuth.setAdminAuthorityKey(jurisdictionAuth.getAdminAuthorityKey());
        jurAuth.setAdminAuthorityNKey(jurisdictionAuth.getAdminAuthorityNKey());
        jurAuth.setOrder(jurisdictionAuth.getOrder());
        jurAuth.setLevel(jurisdictionAuth.getLevel());
        jurAuth.setBatchId(batchId);
        jurAuth.setExtractId(extractId);
        jurAuth.setExtractRegionId(extractRegionId);
        jurAuth.setCreationDate(jurisdictionAuth.getCreationDate());
        jurAuth.setLastUpdateDate(jurisdictionAuth.getLastUpdateDate());
        jurAuth.setContentVersion(contentVersion);
        return jurAuth;
    }

	/**
	 * Field-by-field copy of the source authority with batch, extract, region and content version
	 * stamped in and activity code INSERT.
	 */
	private STGAuthority createStagingAuthority(SRCAuthority srcAuthority, Long batchId, Long extractId, Long extractRegionId,Long contentVersion) {
		STGAuthority stgAuthority = new STGAuthority();
		stgAuthority.setAuthorityKey(srcAuthority.getAuthorityKey());
		stgAuthority.setAuthorityNKey(srcAuthority.getAuthorityNKey());
		stgAuthority.setName(srcAuthority.getName());
		stgAuthority.setInvoiceDescription(srcAuthority.getInvoiceDescription());
		stgAuthority.setDescription(srcAuthority.getDescription());
		stgAuthority.setCompanyKey(srcAuthority.getCompanyKey());
		stgAuthority.setCompanyNKey(srcAuthority.getCompanyNKey());
		stgAuthority.setProductGroup(srcAuthority.getProductGroup());
		stgAuthority.setRegionCode(srcAuthority.getRegionCode());
		stgAuthority.setRegistrationMask(srcAuthority.getRegistrationMask());
		stgAuthority.setCreationDate(srcAuthority.getCreationDate());
		stgAuthority.setLastUpdateDate(srcAuthority.getLastUpdateDate());
		stgAuthority.setAdminZoneLevel(srcAuthority.getAdminZoneLevel());
		stgAuthority.setEffectiveZoneLevel(srcAuthority.getEffectiveZoneLevel());
		stgAuthority.setAuthorityType(srcAuthority.getAuthorityType());
		stgAuthority.setLocationCode(srcAuthority.getLocationCode());
		stgAuthority.setDistanceSalesThreshold(srcAuthority.getDistanceSalesThreshold());
		stgAuthority.setIsTemplate(srcAuthority.getIsTemplate());
		stgAuthority.setIsCustomAuthority(srcAuthority.getIsCustomAuthority());
		stgAuthority.setErpTaxCode(srcAuthority.getErpTaxCode());
		stgAuthority.setContentType(srcAuthority.getContentType());
		stgAuthority.setUnitOfMeasureCode(srcAuthority.getUnitOfMeasureCode());
		stgAuthority.setOfficialName(srcAuthority.getOfficialName());
		stgAuthority.setAuthorityCategory(srcAuthority.getAuthorityCategory());
		stgAuthority.setBatchId(batchId);
		stgAuthority.setExtractId(extractId);
		stgAuthority.setExtractRegionId(extractRegionId);
		stgAuthority.setContentVersion(contentVersion);
		stgAuthority.setActivityCode(ActivityCode.INSERT);
		return stgAuthority;
	}

	/**
	 * Loads the extract's company for every call, throwing ExtractProcessingException when none
	 * exists for the batch, and accepts the authority only if type, turn-off options and
	 * establishments all pass.
	 */
	private boolean isAuthorityValid(Long batchId, ExtractConfiguration extractConfiguration,
			ExtractConfigRegion extractConfigRegion, SRCAuthority srcAuthority, STGJurisdiction jurisdiction) {

		SRCCompany company = getSourceCompany(batchId, extractConfiguration.getExtract().getCompanyKey());

		return  isAuthorityTypeValid(extractConfigRegion, srcAuthority) &&
				isAuthorityOn(batchId, extractConfiguration, srcAuthority, company) &&
				isAuthorityEstablished(batchId, extractConfiguration, srcAuthority, jurisdiction);
	}

	/**
	 * No establishment ranges counts as established. For INTL, the authority fails only when every
	 * range is established with tax type NL, so ranges (established NL, not established) still
	 * pass. For US, at least one range must be established. Any other content type passes whenever
	 * ranges exist.
	 */
	private boolean isAuthorityEstablished(Long batchId, ExtractConfiguration extractConfiguration, SRCAuthority srcAuthority, STGJurisdiction jurisdiction) {
		boolean isEstablished = true;
		List<SRCEstablishment> establishmentRanges = getEstablishmentRanges(batchId, extractConfiguration, srcAuthority, jurisdiction);

		if (!establishmentRanges.isEmpty()) {
			if (srcAuthority.getContentType() == ContentType.INTL) {
				isEstablished = !establishmentRanges.stream().allMatch(
						establishment -> Boolean.TRUE.equals(establishment.getIsEstablished())
								&& NOT_LIABLE_CODE.equals(establishment.getTaxType()));
				if(!isEstablished) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Authority: %s deemed invalid due to all establishments being 'NL'", srcAuthority));
				}
			}

			if(srcAuthority.getContentType() == ContentType.US) {
				isEstablished = establishmentRanges.stream().anyMatch(establishment -> Boolean.TRUE.equals(establishment.getIsEstablished()));
				if(!isEstablished) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Authority: %s deemed invalid due to having no valid establishments", srcAuthority));		
				}
			}
		}

		return isEstablished;
	}

	/**
	 * Builds the establishment ranges for an authority in a jurisdiction, from the content begin
	 * date on, in three tiers merged into one list. The tax parent location key comes from the
	 * jurisdiction, with a fallback for US state authorities that have none.
	 */
	@Override
	public List<SRCEstablishment> getEstablishmentRanges(Long batchId, ExtractConfiguration extractConfiguration, IHasAuthority srcAuthority, STGJurisdiction jurisdiction) {
		// A null content begin date falls back to the earliest date CFGExtract defines.
		LocalDateTime contentBeginDate = getContentBeginDate(extractConfiguration.getExtract().getContentBeginDate());
		String taxParentJurLocKey = jurisdiction.getTaxParentJurLocKey();

		// The fallback applies only to SRCAuthority instances; other IHasAuthority implementations
		// pass a null key straight to the DAO.
		if (taxParentJurLocKey == null && srcAuthority instanceof SRCAuthority) {
			SRCAuthority sourceAuthority = (SRCAuthority) srcAuthority;

			// For US state authorities without a tax parent, derive the key from the jurisdiction's top level location.
			if (sourceAuthority.getContentType() == ContentType.US &&
				sourceAuthority.getEffectiveZoneLevel() == IHasAuthority.AuthorityLevel.STATE) {
				Set<STGLocation> stagingLocations = stagingLocationService.getAccumulatedLocations(extractConfiguration.getExtractId());
				// findAny on a parallel stream may return any matching location when the
				// jurisdiction has several top-level ones, so the derived key can differ between
				// runs in that case.
				Optional<STGLocation> loc = stagingLocations.parallelStream()
						.filter(l -> l.getJurisdictionNKey().equals(jurisdiction.getJurisdictionNKey()) && l.getTaxParentJurLocKey()==null).findAny();
				// With no matching location the key stays null and the DAO query runs with a null
				// tax parent key.
				if(loc.isPresent()) {
					taxParentJurLocKey = constructJurisdictionLocationKey(loc.get());
				}
			}
		}

		List<SRCEstablishment> allEligibleEstablishments =
				srcEstablishmentDao.getOrderedLatestEstablishments(batchId, taxParentJurLocKey, extractConfiguration.getExtract().getCompanyKey(), srcAuthority.findAuthorityType(), srcAuthority.findAuthorityKey(), contentBeginDate);

		// The three predicates below split every establishment into exactly one tier: authority
		// key set; no authority key but authority type set; neither set.
		RangeCandidateFactory<SRCEstablishment> rangeCandidateFactory = new RangeCandidateFactory<>(allEligibleEstablishments,  contentBeginDate, srcAuthority);

		List<SRCEstablishment> zoneAuthTypeAuthRanges = rangeCandidateFactory.getCandidates(establishment -> establishment.getAuthorityKey() != null);
		List<SRCEstablishment> zoneAuthTypeRanges = rangeCandidateFactory.getCandidates(establishment -> establishment.getAuthorityKey() == null && establishment.getAuthorityType() != null);
		List<SRCEstablishment> zoneRanges = rangeCandidateFactory.getCandidates(establishment -> establishment.getAuthorityKey() == null && establishment.getAuthorityType() == null);

		// Merges in a fixed order: the authority-specific tier with the authority-type tier first,
		// then that result with the zone-only tier.
		List<SRCEstablishment> mergedAuthAuthType = new EntityRangeMerger<>(zoneAuthTypeAuthRanges, zoneAuthTypeRanges, contentBeginDate, "1", "2").mergeDateRanges();

		return new EntityRangeMerger<>(mergedAuthAuthType, zoneRanges, contentBeginDate, null, "3").mergeDateRanges();
	}

	/**
	 * Builds the company key followed by the label and value of each non-null part, in the fixed
	 * order Country, Province, District, State, each followed by a colon. Example: company C1,
	 * country US, state WA, others null gives C1:Country:US:State:WA: with the trailing colon. A
	 * null company key is appended as the text null.
	 */
	private String constructJurisdictionLocationKey(STGLocation jurisdictionLocation) {
		StringBuilder key = new StringBuilder();
		String keyDelimiter = ":";
		String country = "Country";
		String province = "Province";
		String district = "District";
		String state = "State";

		key.append(jurisdictionLocation.getCompanyKey()).append(keyDelimiter);
		if (jurisdictionLocation.getCountry() != null) {
			key.append(country).append(keyDelimiter).append(jurisdictionLocation.getCountry()).append(keyDelimiter);
		}
		if (jurisdictionLocation.getProvince() != null) {
			key.append(province).append(keyDelimiter).append(jurisdictionLocation.getProvince()).append(keyDelimiter);
		}
		if (jurisdictionLocation.getDistrict() != null) {
			key.append(district).append(keyDelimiter).append(jurisdictionLocation.getDistrict()).append(keyDelimiter);
		}
		if (jurisdictionLocation.getState() != null) {
			key.append(state).append(keyDelimiter).append(jurisdictionLocation.getState()).append(keyDelimiter);
		}
		return key.toString();
	}


	/**
	 * No option ranges means the authority is on; otherwise it is on if any range's value differs
	 * from Y. Example: values Y, Y give off; Y, N give on; a single null value gives on.
	 */
	private boolean isAuthorityOn(Long batchId, ExtractConfiguration extractConfiguration, SRCAuthority srcAuthority, SRCCompany company) {

		LocalDateTime contentBeginDate = getContentBeginDate(extractConfiguration.getExtract().getContentBeginDate());

		List<SRCAuthorityOption> authRanges = getAuthorityDateRanges(batchId, srcAuthority, company, contentBeginDate);

		boolean isAuthOn = false;
		if (!authRanges.isEmpty()) {
			for (SRCAuthorityOption authorityOption : authRanges) {
				if (!TURNED_OFF_VALUE.equals(authorityOption.getValue())) {
					isAuthOn = true;
					break;
				}
			}
		}
		else {
			// no auth ranges means the authority is on
			isAuthOn = true;
		}
		if(!isAuthOn) {
			LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Authority: %s deemed invalid due to having no 'ON' authority options", srcAuthority));
		}
		return isAuthOn;
	}

	/**
	 * Null content begin dates are replaced by the earliest date CFGExtract defines, so the range
	 * queries and mergers never receive a null begin date.
	 */
	private LocalDateTime getContentBeginDate(LocalDateTime candidateDate) {
		return candidateDate != null ? candidateDate : CFGExtract.EARLIEST_POSSIBLE_CONTENT_DATE;
	}

	/**
	 * Reads the turn-off options for this authority from the company's custom and standard data
	 * providers, both from the content begin date, and merges the two range lists with the custom
	 * list passed first.
	 */
	private List<SRCAuthorityOption> getAuthorityDateRanges(Long batchId, SRCAuthority authority, SRCCompany company, LocalDateTime contentBeginDate) {

		DataProviderKeys dataProviderKeys =  extractDataProviderKeys(authority.getContentType(), company);

		List<SRCAuthorityOption> cdpTurnedOffDateRanges =
				srcAuthOptionDao.findOrderedLatestAuthOptions(batchId, authority.getAuthorityKey(), dataProviderKeys.getCustomDataProviderKey(), TURN_OFF_JURISDICTION_NAME, contentBeginDate);

		List<SRCAuthorityOption> sdpTurnedOffDateRanges =
				srcAuthOptionDao.findOrderedLatestAuthOptions(batchId, authority.getAuthorityKey(), dataProviderKeys.getStandardDataProviderKey(), TURN_OFF_JURISDICTION_NAME, contentBeginDate);

		return new EntityRangeMerger<>(cdpTurnedOffDateRanges, sdpTurnedOffDateRanges, contentBeginDate).mergeDateRanges();
	}

	/**
	 * INTL content uses the company's INTL keys; every other content type, null included, uses the
	 * US keys.
	 */
	private DataProviderKeys extractDataProviderKeys(ContentType contentType, SRCCompany company) {
		DataProviderKeys dataProviderKeys = new DataProviderKeys();
		if (contentType == ContentType.INTL) {
			dataProviderKeys.setCustomDataProviderKey(company.getIntlCustomDataProviderKey());
			dataProviderKeys.setStandardDataProviderKey(company.getIntlContentProviderKey());
		} else {
			dataProviderKeys.setCustomDataProviderKey(company.getUsCustomDataProviderKey());
			dataProviderKeys.setStandardDataProviderKey(company.getUsContentProviderKey());
		}

		// The Lombok-generated toString prints both keys.
		LOG.debug(Logger.EVENT_UNSPECIFIED, "found data provider keys: " + dataProviderKeys);
		return dataProviderKeys;
	}

	/**
	 * Throws ExtractProcessingException when the company is absent for the batch, which aborts the
	 * whole parallel pass through the wrapping in populateCandidateAuthorities.
	 */
	private SRCCompany getSourceCompany(Long batchId, String companyKey) {

		return srcCompanyDao.getCurrentCompany(batchId, companyKey)
				.orElseThrow( () ->
						new ExtractProcessingException(String.format("Unable to find a source company for batchId: %s, companyKey %s", batchId, companyKey))
				);
	}

	/**
	 * Valid when any configured region authority type equals the authority's type; Objects.equals
	 * means a null type matches a configured null. An empty configuration rejects every authority.
	 */
	private boolean isAuthorityTypeValid(ExtractConfigRegion extractConfigRegion, SRCAuthority srcAuthority) {

		boolean isValid = false;

		for (CFGRegionAuthType authType : extractConfigRegion.getExtractRegionAuthTypes()) {
			if (Objects.equals(authType.getAuthorityType(), srcAuthority.getAuthorityType())) {
				isValid = true;
				break;
			}
		}
		// The isDebugEnabled check skips building the formatted message when debug logging is off.
		if(!isValid && LOG.isDebugEnabled()) {
			LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Authority: %s deemed invalid due to having no valid config region auth type", srcAuthority));
		}
		return isValid;
	}

	/**
	 * Throws ExtractProcessingException instead of returning null, so callers get a non-null
	 * authority or an exception.
	 */
	@Override
	public SRCAuthority getSourceAuthority(Long batchId, Long authorityNKey) {

		return srcAuthorityDao.findLatestAuthority(batchId, authorityNKey)
				.orElseThrow( () ->
					new ExtractProcessingException(String.format("Failed to find a source authority for batch: %s, authorityKey: %s", batchId, authorityNKey.toString()))
				);
	}

	/**
	 * Deletes authorities, jurisdiction authorities and admin authorities for the extract in that
	 * order; the in-memory candidate maps are not cleared.
	 */
	@Override
	public void deleteAllStagingData(Long extractId) {
		stgAuthorityDao.deleteAllByExtractId(extractId);
		stgJurisdictionAuthorityDao.deleteAllByExtractId(extractId);
		stgJurisdictionAdminAuthorityDao.deleteAllByExtractId(extractId);
	}

	/**
	 * Passes the content version and extract id to each of the three staging DAOs in the same
	 * order as deleteAllStagingData.
	 */
	@Override
	public void deletePreviousContent(Long contentVersion, Long extractId) {
    	stgAuthorityDao.deleteOldContent(contentVersion, extractId);
    	stgJurisdictionAuthorityDao.deleteOldContent(contentVersion, extractId);
    	stgJurisdictionAdminAuthorityDao.deleteOldContent(contentVersion, extractId);
	}

	/**
	 * Note the argument order here is extract id then content version, the reverse of
	 * deletePreviousContent.
	 */
	@Override
	public void deleteStagingData(Long extractId, Long contentVersion){
		stgAuthorityDao.deleteStagingData(extractId, contentVersion);
		stgJurisdictionAuthorityDao.deleteStagingData(extractId, contentVersion);
		stgJurisdictionAdminAuthorityDao.deleteStagingData(extractId, contentVersion);
	}

	@Data
	private static class DataProviderKeys {
		private String customDataProviderKey;
		private String standardDataProviderKey;
	}
}
