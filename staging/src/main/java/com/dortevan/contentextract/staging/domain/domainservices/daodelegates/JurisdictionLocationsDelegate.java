package com.dortevan.contentextract.staging.domain.domainservices.daodelegates;

import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.util.LocationUtils;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionLocDao;
import com.dortevan.persistencelayer.entities.CFGRegionState;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCJurisdictionLocation;
import com.dortevan.persistencelayer.entities.util.LocationAttribute;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class JurisdictionLocationsDelegate {
	private static final Logger LOG = ESAPI.getLogger(JurisdictionLocationsDelegate.class);
	/**
	 * Matched with a case-sensitive equals: only this exact uppercase value selects the US
	 * provider keys. A null country throws NullPointerException.
	 */
	static final String US_COUNTRY_NAME = "UNITED STATES";

	private final ISRCCompanyDao srcCompanyDao;
	private final ISRCJurisdictionLocDao srcJurisdictionLocDao;

	public JurisdictionLocationsDelegate(final ISRCCompanyDao srcCompanyDao, 
			final ISRCJurisdictionLocDao srcJurisdictionLocDao) {
		this.srcCompanyDao = srcCompanyDao;
		this.srcJurisdictionLocDao = srcJurisdictionLocDao;
	}

	/**
	 * Retrieves the jurisdiction location or locations corresponding to the provided combination of parameters.
	 *
	 * @param batchId                the provided ContentBatch ID
	 * @param extractConfiguration   the ExtractConfiguration for which the search should be performed
	 * @param extractConfigRegion    the ExtractConfigRegion for which the search should be performed
	 * @param contentCompanyKeys     the map object to be populated with the custom and standard data provider
	 *                               keys corresponding to the provided combination of id parameters
	 * @param switchFilterLocationFlag - whether the found SRCJurisdictionLocations should be filtered according to the
	 *                               include* attributes of the extract
	 * @return                       all found jurisdiction locations for the provided set of parameters
	 */
	public List<SRCJurisdictionLocation> getJurisdictionLocations(final Long batchId,
																  final ExtractConfiguration extractConfiguration,
																  final ExtractConfigRegion extractConfigRegion,
																  final Map<String, String> contentCompanyKeys,
																  final Boolean switchFilterLocationFlag) {

		// The lowest included level decides two things: whether states are resolved, and the depth
		// order passed to every jurisdiction query.
		final LocationAttribute lowestIncludeAttribute =
								LocationUtils.findLowestIncludeAttribute(extractConfiguration.getExtract());
		// Throws ExtractProcessingException when the batch has no current company, before anything
		// is written to contentCompanyKeys.
		final SRCCompany currentCompany =
								getCurrentCompany(batchId, extractConfiguration.getExtract().getCompanyKey());

		// Each local is assigned exactly once on every branch. They must stay effectively final
		// because the lambdas below capture them.
		final String customDataProviderKey;
		final String standardDataProviderKey;
		final List<String> states;

		//US country
		if (extractConfigRegion.getExtractRegion().getCountry().equals(US_COUNTRY_NAME)) {

			customDataProviderKey = currentCompany.getUsCustomDataProviderKey();
			standardDataProviderKey = currentCompany.getUsContentProviderKey();

			// Found state(s), if include states...
			if (lowestIncludeAttribute.getOrder() > LocationAttribute.COUNTRY.getOrder()) {
				// Order above COUNTRY means a level below country is included. Each region state
				// is resolved through the standard provider key, and one missing state aborts the
				// whole call. A region with no states yields an empty list, so no search runs and
				// an empty result comes back without error.
				states = extractConfigRegion.getExtractRegionStates().stream()
						.map(ers -> getStateJurisdictionLocation(batchId, ers, standardDataProviderKey))
						.map(SRCJurisdictionLocation::getStateName)
						.collect(Collectors.toList());
			} else {
				// If not include states set to single null entry, so that a later search for jurisdiction locs can be run
				states = Collections.singletonList(null);
			}

			//INTL country
		} else {
			customDataProviderKey = currentCompany.getIntlCustomDataProviderKey();
			standardDataProviderKey = currentCompany.getIntlContentProviderKey();
			// International regions always run one country-wide search with a null state.
			states = Collections.singletonList(null);
		}

		// Overwrites any earlier values in the caller's map. The custom key may be null.
		contentCompanyKeys.put("customDataProvider", customDataProviderKey);
		contentCompanyKeys.put("standardDataProvider", standardDataProviderKey);

		// States are searched in parallel, so the DAO must tolerate concurrent calls. Duplicates
		// are removed only within one state's set, so the same location can appear once per state.
		List<SRCJurisdictionLocation> foundLocations = states.parallelStream()
				.map(state -> getJurisdictionLocation(state,
													  customDataProviderKey,
													  standardDataProviderKey,
													  batchId, extractConfigRegion,
													  lowestIncludeAttribute))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());

		// Keep only locations with a postal or postal4 name if the requesting extract wants ranges included.
		if (Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeRanges())) {
			foundLocations = foundLocations.stream()
					.filter(jurisdictionLocation -> Objects.nonNull(jurisdictionLocation.getPostalName())
													|| Objects.nonNull(jurisdictionLocation.getPostal4Name()))
					.collect(Collectors.toList());
		}

		// A null flag counts as false.
		if (Boolean.TRUE.equals(switchFilterLocationFlag)) {
			foundLocations = filterOutNonNeededSRCLocations(extractConfiguration, foundLocations);
		}
		return foundLocations;
	}


    /**
     * Gets list of SRCJurisdiction locations and returns list after filtering according to the flags such as include* (includePostal, includeCity etc)
     *
     * @param srcLocations            retrieved list of SRCJurisdiction locations
     * @param extractConfiguration    extract config object
     * @return List of SRCJurisdictionLocation after filtering
     */
    public List<SRCJurisdictionLocation> filterOutNonNeededSRCLocations(final ExtractConfiguration extractConfiguration,
                                                                       final List<SRCJurisdictionLocation> srcLocations) {

        // Each disabled level drops locations whose deepest filled level is that one. For example,
        // with includeCity false, city "A" with no postal is dropped, while city "A" with a postal
        // name is kept. A null flag counts as disabled. When all five flags are TRUE, the input
        // list itself is returned.
        List<SRCJurisdictionLocation> resultLoc = srcLocations;

        // Postal Flags
        if (!Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludePostal())) {
            // Filter out any locations with a Postal level as the lowest level along the ancestor chain
            // if the corresponding include flag is not set to true.
            resultLoc = srcLocations.parallelStream()
                    .filter(jurisdictionLocation -> jurisdictionLocation.getPostalName() == null
                            || jurisdictionLocation.getPostal4Name() != null)
                    .collect(Collectors.toList());
        }

        // City Flags
        if (!Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeCity())) {
            // Filter out any locations with a City level as the lowest level along the ancestor chain
            // if the corresponding include flag is not set to true.
            resultLoc = resultLoc.parallelStream()
                    .filter(jurisdictionLocation -> jurisdictionLocation.getCityName() == null
                            || jurisdictionLocation.getPostalName() != null
                            || jurisdictionLocation.getPostal4Name() != null).collect(Collectors.toList());
        }

        // County Flags
        if (!Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeCounty()))
            // Filter out any locations with a County level as the lowest level along the ancestor chain
            // if the corresponding include flag is not set to true.
            resultLoc = resultLoc.parallelStream()
                    .filter(jurisdictionLocation -> jurisdictionLocation.getCountyName() == null
                            || jurisdictionLocation.getCityName() != null
                            || jurisdictionLocation.getPostalName() != null
                            || jurisdictionLocation.getPostal4Name() != null).collect(Collectors.toList());

        // District Flags
        if (!Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeDistrict())) {
            // Filter out any locations with a District level as the lowest level along the ancestor chain
            // if the corresponding include flag is not set to true.
            resultLoc = resultLoc.parallelStream()
                    .filter(jurisdictionLocation -> jurisdictionLocation.getDistrictName() == null
                            || jurisdictionLocation.getCountyName() != null
                            || jurisdictionLocation.getCityName() != null
                            || jurisdictionLocation.getPostalName() != null
                            || jurisdictionLocation.getPostal4Name() != null).collect(Collectors.toList());
        }

        // State(Province) Flags
        if (!Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeProvince())) {
            // Filter out any locations with a State(Province) level as the lowest level along the ancestor chain
            // if the corresponding include flag is not set to true.
            resultLoc = resultLoc.parallelStream()
                    .filter(jurisdictionLocation -> jurisdictionLocation.getProvinceName() == null
                            || jurisdictionLocation.getDistrictName() != null
                            || jurisdictionLocation.getCountyName() != null
                            || jurisdictionLocation.getCityName() != null
                            || jurisdictionLocation.getPostalName() != null
                            || jurisdictionLocation.getPostal4Name() != null).collect(Collectors.toList());

        }

        return resultLoc;
    }

    private Set<SRCJurisdictionLocation> getJurisdictionLocation(final String state,
                                                                 final String customDataProviderKey,
                                                                 final String standardDataProviderKey,
                                                                 final Long batchId,
                                                                 final ExtractConfigRegion extractConfigRegion,
                                                                 final LocationAttribute lowestIncludeAttribute) {

        // Merging into a set collapses locations returned by both providers, as far as
        // SRCJurisdictionLocation equality allows.
        final Set<SRCJurisdictionLocation> result = new HashSet<>();
        // The custom query runs only when a custom key exists. The standard query always runs,
        // even with a null key.
        if (customDataProviderKey != null) {
            result.addAll(
                    srcJurisdictionLocDao.getAllCurrentJurisdictionLocsForRegion(batchId,
                            extractConfigRegion.getExtractRegion().getCountry(), state,
                            customDataProviderKey, lowestIncludeAttribute.getOrder()));
        }
        result.addAll(srcJurisdictionLocDao.getAllCurrentJurisdictionLocsForRegion(
                batchId,
                extractConfigRegion.getExtractRegion().getCountry(), state,
                standardDataProviderKey, lowestIncludeAttribute.getOrder()));
        // An empty merge for any one state aborts the whole getJurisdictionLocations call.
        if (result.isEmpty()) {
            throw new ExtractProcessingException("Unable to find a jurisdiction location for batch: " + batchId
                    + ", country: " + extractConfigRegion.getExtractRegion().getCountry()
                    + ", state: " + state
                    + ", customDataProviderNKey: " + customDataProviderKey
                    + ", standardDataProviderNKey: " + standardDataProviderKey
                    + ", lowestIncludeAttribute: " + lowestIncludeAttribute);
        }

        // The guard avoids building the set's string form when debug is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "For state: " + state + " found jurisdiction addresses: " + result);
        }

        return result;
    }

    public SRCJurisdictionLocation getStateJurisdictionLocation(final Long batchId,
																final CFGRegionState regionState, final String companyKey) {
		// An absent result becomes an ExtractProcessingException naming the state and batch.
		return srcJurisdictionLocDao
				.getJurisdictionLocationByState(batchId, regionState.getState(), companyKey)
				.orElseThrow(() -> new ExtractProcessingException("Unable to find a jurisdiction location for extract region state: "
						+ regionState.getState() + ", batchId: " + batchId));
	}

    public SRCCompany getCurrentCompany(final Long batchId, final String companyKey) {
		// An absent company becomes an ExtractProcessingException naming the batch and company
		// key.
		return srcCompanyDao.getCurrentCompany(batchId, companyKey)
				.orElseThrow(() -> new ExtractProcessingException("Failed to find the current company for batch: " + batchId
						+ ", companyKey: " + companyKey));
	}

    public SRCJurisdictionLocation getRegionJurisdictionLocation(final Long batchId,final String countryName, final String companyKey) {
		// An absent location becomes an ExtractProcessingException naming the batch and country.
		return srcJurisdictionLocDao.getJurisdictionLocation(batchId, countryName, companyKey)
				.orElseThrow(() -> new ExtractProcessingException("Failed to find a jurisdiction location for batch: " + batchId
						+ ", and countryName: " + countryName));
	}

}
