package com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice;

import com.google.common.collect.Lists;
import com.dortevan.contentextract.staging.domain.ExtractConfigRegion;
import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.domain.domainservices.daodelegates.JurisdictionLocationsDelegate;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionLocDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGLocationDao;
import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.SRCJurisdictionLocation;
import com.dortevan.persistencelayer.entities.STGLocation;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.util.EntityManagerHelper;
import com.dortevan.persistencelayer.util.KeyUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service for all Staging Locations related operations.
 */
@Service
public class StagingLocationService implements IStagingLocationService {

    private static final Logger LOG = ESAPI.getLogger(StagingLocationService.class);
    /**
     * Length of a plain postal code, which is also the prefix length taken from 9-character plus-4
     * codes.
     */
    public static final int POSTAL_CODE_LENGTH = 5;
    public static final int PLUS_4_POSTAL_CODE_LENGTH = 9;
    /**
     * Highest plus-4 suffix. Gap filling covers suffixes 0 to this value.
     */
    private static final Long PLUS_4_RANGE_MAX = 9999L;

    private final ISTGLocationDao stgLocationDao;
    private final ISRCJurisdictionLocDao srcJurisdictionLocDao;
    private final ISRCCompanyDao srcCompanyDao;
    private final EntityManagerHelper entityManagerHelper;

    @Getter
    @Setter
    private static ConcurrentHashMap<Long, Set<STGLocation>> accumulatedLocationsMap;

    /**
     * Defaults to true when the property is absent.
     */
    @Value("${switch.filter.location.flag: true}")
    private Boolean switchFilterLocationFlag;

    /**
     * Accepts dependencies and creates an instance of a StagingLocationService.
     *
     * @param stgLocationDao
     * @param srcJurisdictionLocDao
     * @param srcCompanyDao
     * @param entityManagerHelper
     */
    @Autowired
    public StagingLocationService(ISTGLocationDao stgLocationDao, ISRCJurisdictionLocDao srcJurisdictionLocDao, ISRCCompanyDao srcCompanyDao,
            EntityManagerHelper entityManagerHelper) {
        this.stgLocationDao = stgLocationDao;
        this.srcJurisdictionLocDao = srcJurisdictionLocDao;
        this.srcCompanyDao = srcCompanyDao;
        this.entityManagerHelper = entityManagerHelper;
        // The map is static, so constructing a new instance clears the accumulated locations seen
        // by every instance.
        accumulatedLocationsMap = new ConcurrentHashMap<>();
    }

    /**
     * This method is used to build addresses that will go into the staging layer. Retrieves the jurisdiction locations
     * selected in the Extract Config, then executes other business logic to filter and organize them.
     *
     * @param batchId
     * @param extractConfiguration
     * @param extractConfigRegion
     * @param contentCompanyKeys
     * @param contentVersion
     * @return
     */
    @Override
    public Set<STGLocation> getEligibleLocations(Long batchId, ExtractConfiguration extractConfiguration, ExtractConfigRegion extractConfigRegion
            , Map<String, String> contentCompanyKeys, Long contentVersion) {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Started to create addresses at: " + LocalDateTime.now());
        JurisdictionLocationsDelegate jurisdictionLocationsDelegate = new JurisdictionLocationsDelegate(srcCompanyDao, srcJurisdictionLocDao);
        List<SRCJurisdictionLocation> jurisdictionLocations = jurisdictionLocationsDelegate
                .getJurisdictionLocations(batchId, extractConfiguration, extractConfigRegion, contentCompanyKeys, switchFilterLocationFlag);
        List<STGLocation> stagingLocations = getNewLocations(extractConfiguration, jurisdictionLocations, batchId, contentVersion);
        // Replaces the jurisdiction location key copied in createStagingLocation with one built
        // from the fields actually kept. This must run before grouping by key and merging ranges.
        setLocationKeys(stagingLocations);
        stagingLocations = removeNonPreferredLocations(stagingLocations);
        stagingLocations = mergePostalRanges(stagingLocations, extractConfiguration);
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Completed creating addresses at: " + LocalDateTime.now());
        // Collecting into a Set means STGLocation equality decides which elements survive.
        return stagingLocations.stream().collect(Collectors.toSet());
    }

    @Override
    public int getStatesNumberOfExtract(ExtractConfiguration extractConfiguration) {
        // Only regions whose country is exactly "UNITED STATES" count their states; all other
        // regions add 0, and an extract with no regions gives 0.
        return extractConfiguration.getRegions().stream()
                .map(extractConfigRegion -> "UNITED STATES".equals(extractConfigRegion.getExtractRegion().getCountry()) ?
                        extractConfigRegion.getExtractRegionStates().size() : 0
                ).reduce(0, Integer::sum);
    }

    @Override
    public void saveLocations(Set<STGLocation> stagingLocations, Long batchId,
                                 ExtractConfiguration extractConfiguration, ExtractConfigRegion extractConfigRegion,
                                 Long contentVersion) {
        // Each save replaces the set previously stored for the same extract id rather than adding
        // to it.
        accumulatedLocationsMap.put(extractConfiguration.getExtractId(), stagingLocations);
        entityManagerHelper.bulkSave(stagingLocations);

    }

    @Override
    public Set<STGLocation> getAccumulatedLocations(Long extractId) {
        // Returns null when nothing has been saved for this extract id since the map was last
        // created.
        return accumulatedLocationsMap.get(extractId);
    }

    /**
     * Calculates and sets natural and surrogate keys to all passed staging Locations.
     *
     * @param stagingLocations
     */
    @Override
    public void setLocationKeys(List<STGLocation> stagingLocations) {
        stagingLocations.forEach(location -> {
            String locationNaturalKey = createLocationKey(location);
            location.setLocationKey(locationNaturalKey);
            location.setLocationNKey(KeyUtils.generateNKey(locationNaturalKey));
        });
    }

    /**
     * Creates a Location Key by concatenation of segments form provided Location
     *
     * @param location
     */
    private String createLocationKey(STGLocation location) {
        // Null fields are skipped, so only present segments are joined. For example, company C1,
        // country US and range 12345-12345 give "C1:US:12345:12345".
        List<String> locationKeys = Lists.newArrayList(
                location.getCompanyKey(),
                location.getCountry(),
                location.getProvince(),
                location.getDistrict(),
                location.getState(),
                location.getCounty(),
                location.getCity(),
                location.getPostal(),
                location.getPostal4(),
                location.getPostalRangeMin(), location.getPostalRangeMax()
        );
        return locationKeys.stream().filter(Objects::nonNull).collect(Collectors.joining(":"));
    }

    /**
     * Processes postal range ranges in staging locations list.
     * If a location is a Postal location of length 5:
     * - convert it to to plus 4 postal code location minimum range and maximum range.
     * If a location is a Postal4 location:
     * - convert it to a Staging locations so it can be used for merging
     * Find the gaps between min and max ranges of all locations.
     * - For each gap create a new location and fill it with the corresponding attributes
     * Finally merge all listed locations by attributes
     *
     * @param stagingLocations
     * @param extractConfiguration
     * @return
     */
    private List<STGLocation> mergePostalRanges(List<STGLocation> stagingLocations, ExtractConfiguration extractConfiguration) {
        boolean isIncludeRanges = Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludeRanges());
        List<STGLocation> resultList;

        // Ranges mode runs validation first so that every location reaching
        // getPlus4StgLocationsWithFullRange has a non-null 5- or 9-character range min; a bad
        // range stops the extract with an ExtractProcessingException.
        if (isIncludeRanges) {
            resultList = validatePostalRanges(stagingLocations);
            if (Boolean.TRUE.equals(extractConfiguration.getExtract().getIncludePostal4())) {
                // With postal4 enabled, the validated list is replaced by the expanded plus-4
                // list. Each 5-digit location becomes a set of 9-digit ranges that together cover
                // 0000 to 9999.
                resultList = getPlus4StgLocationsWithFullRange(stagingLocations);
            }
        } else {
            resultList = stagingLocations;
        }

        resultList = removeDuplicateLocations(resultList, extractConfiguration);

        if (isIncludeRanges) {
            // Keys are rebuilt because merging changed range maxima, and gap locations copied from
            // a 5-digit location still carry that location's old key.
            setLocationKeys(resultList);
        }
        return resultList;
    }

    /**
     * Find all locations that have the same attributes and the range min or max of each location are adjacent. Then
     * merge these locations and remove the other ranged location.
     *
     * @param stgLocations
     * @param extractConfiguration
     * @return filtered locations from duplicates
     */
    private List<STGLocation> removeDuplicateLocations(List<STGLocation> stgLocations, ExtractConfiguration extractConfiguration) {

        List<STGLocation> orderedStgLocations = stgLocations.stream().sorted(getStgLocationComparator()).collect(Collectors.toList());
        ListIterator<STGLocation> locationIter = orderedStgLocations.listIterator();
        STGLocation prevLocation = null;
        while (locationIter.hasNext()) {
            if (prevLocation == null) {
                prevLocation = locationIter.next();
            } else {
                STGLocation location = locationIter.next();
                // Only the neighbour just before in sorted order is compared. A location merges
                // only when every attribute, the company and the jurisdiction match, and its range
                // continues the previous one. For example, 12345-12345 followed by 12346-12346
                // becomes 12345-12346. A 9-digit value is at most 999999999, so Integer.parseInt
                // cannot overflow. When ranges are off, this test always fails, so the list is
                // only sorted.
                if (location.getJurisdictionNKey().equals(prevLocation.getJurisdictionNKey())
                        && location.getCompanyNKey().equals(prevLocation.getCompanyNKey())
                        && (location.getCountry().equals(prevLocation.getCountry()))
                        && (Objects.equals(location.getProvince(), prevLocation.getProvince()))
                        && (Objects.equals(location.getDistrict(), prevLocation.getDistrict()))
                        && (Objects.equals(location.getState(), prevLocation.getState()))
                        && (Objects.equals(location.getCounty(), prevLocation.getCounty()))
                        && (Objects.equals(location.getCity(), prevLocation.getCity()))
                        && (Objects.equals(location.getPostal(), prevLocation.getPostal()))
                        && (Objects.equals(location.getPostal4(), prevLocation.getPostal4()))
                        && (Objects.equals(location.getIsDefault(), prevLocation.getIsDefault()))
                        && Objects.equals(Boolean.TRUE, extractConfiguration.getExtract().getIncludeRanges())
                        && isSameBasePostalCode(prevLocation.getPostalRangeMin(), location.getPostalRangeMin())
                        && (Objects.equals(prevLocation.getPostalRangeMax(), location.getPostalRangeMin())
                        || Integer.parseInt(prevLocation.getPostalRangeMax()) + 1
                        == Integer.parseInt(location.getPostalRangeMin()))) {

                    // The kept location absorbs the later range and stays as the previous
                    // location, so a run of three or more adjacent ranges collapses into one.
                    prevLocation.setPostalRangeMax(location.getPostalRangeMax());
                    LOG.debug(Logger.EVENT_UNSPECIFIED, "Removing duplicate staging location: " + location);
                    locationIter.remove();
                } else {
                    prevLocation = location;
                }
            }
        }

        return orderedStgLocations;
    }

    /**
     * This returns true unless both values are 9 characters long. For 9-digit ranges it stops
     * 123459999 and 123460000 from being merged across two different 5-digit codes.
     */
    private boolean isSameBasePostalCode(String prevPostalRangeMin, String currentPostalRangeMin) {
        boolean sameBasePostalCode = true;
        if (prevPostalRangeMin != null && prevPostalRangeMin.length() == PLUS_4_POSTAL_CODE_LENGTH
                && currentPostalRangeMin != null && currentPostalRangeMin.length() == PLUS_4_POSTAL_CODE_LENGTH) {
            sameBasePostalCode = Objects.equals(prevPostalRangeMin.substring(0, POSTAL_CODE_LENGTH),
                    currentPostalRangeMin.substring(0, POSTAL_CODE_LENGTH));
        }
        return sameBasePostalCode;
    }

    /**
     * Creates comparator to sort STGLocations
     *
     * @return
     */
    private Comparator<STGLocation> getStgLocationComparator() {
        // Nulls sort as empty strings and therefore come first. Company and jurisdiction are not
        // part of the order, so locations that differ only in those fields can sit between
        // mergeable neighbours and keep them apart.
        return Comparator.comparing((STGLocation location) -> location.getCountry() != null ? location.getCountry() : "")
                .thenComparing(location -> location.getProvince() != null ? location.getProvince() : "")
                .thenComparing(location -> location.getDistrict() != null ? location.getDistrict() : "")
                .thenComparing(location -> location.getState() != null ? location.getState() : "")
                .thenComparing(location -> location.getCounty() != null ? location.getCounty() : "")
                .thenComparing(location -> location.getCity() != null ? location.getCity() : "")
                .thenComparing(location -> location.getPostalRangeMin() != null ? location.getPostalRangeMin() : "");
    }

    /**
     * Loads full list of all possible plus4 staging locations for given list of staging locations.
     * Separates all postal 5 code locations.
     * For each postal5 code location loads list of plus4 codes locations with same attributes.
     * Fill any gaps to have full range for each location.
     *
     * @param stagingLocations
     * @return
     */
    private List<STGLocation> getPlus4StgLocationsWithFullRange(List<STGLocation> stagingLocations) {
        List<STGLocation> plus4StagingLocations = new ArrayList<>();
        // The grouping key leaves out company and postal data, so all postal variants of the same
        // place fall into one group.
        Map<String, List<STGLocation>> separatedByAttributeKey = stagingLocations.stream()
                .collect(Collectors.groupingBy(this::createAttributeNaturalKey));
        for (Map.Entry<String, List<STGLocation>> attributeEntry : separatedByAttributeKey.entrySet()) {
            Map<Integer, List<STGLocation>> separatedByPostalCodeLength = attributeEntry.getValue().stream()
                    .collect(Collectors.groupingBy(location -> location.getPostalRangeMin().length()));
            List<STGLocation> plus4Locations = separatedByPostalCodeLength.get(PLUS_4_POSTAL_CODE_LENGTH) != null
                    ? separatedByPostalCodeLength.get(PLUS_4_POSTAL_CODE_LENGTH) : new ArrayList<>();
            Map<String, List<STGLocation>> plus4sGroupedByPostalCode = plus4Locations.stream()
                    .collect(Collectors.groupingBy(sl -> sl.getPostalRangeMin().substring(0, POSTAL_CODE_LENGTH)));
            // Output comes only from 5-digit locations. A 9-digit location is kept only when a
            // 5-digit location in the same attribute group has a range min equal to its first five
            // digits.
            plus4StagingLocations.addAll(separatedByPostalCodeLength.getOrDefault(POSTAL_CODE_LENGTH, new ArrayList<>()).stream()
                    .map(location -> fillInTheGaps(location, plus4sGroupedByPostalCode.get(location.getPostalRangeMin())))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()));
        }

        return plus4StagingLocations;
    }

    /**
     * Creates natural key of fields defining the entity without postal code and company keys.
     *
     * @param location
     * @return
     */
    private String createAttributeNaturalKey(STGLocation location) {
        return Lists.newArrayList(
                location.getCountry(),
                location.getProvince(),
                location.getDistrict(),
                location.getState(),
                location.getCounty(),
                location.getCity()
        ).stream().filter(Objects::nonNull).collect(Collectors.joining(":"));
    }

    /**
     * Takes existing staging location for postal code of 5 numbers. Finds all the gaps (ranges) in plus 4 min and max
     * codes. For each gap creates new staging location - a copy of original location but with plus 4 range set.
     *
     * @param stgLoc5Code
     * @param stgLoc9Codes
     * @return
     */
    private List<STGLocation> fillInTheGaps(STGLocation stgLoc5Code, List<STGLocation> stgLoc9Codes) {
        // Walks the plus-4 ranges in ascending order and tracks the next uncovered plus-4 number.
        // For 12345 with ranges 0100-0199 and 0500-9999, the result is 0000-0099 (new), 0100-0199,
        // 0200-0499 (new) and 0500-9999. No tail is added because the next number is 10000.
        Long highestCurrentRange = 0L;
        List<STGLocation> resultList = new ArrayList<>();
        if (stgLoc9Codes == null || stgLoc9Codes.isEmpty()) {
            // With no plus-4 ranges for this code, a single location covering 0000-9999 is
            // produced.
            resultList.add(createLocationWithPostalRange(stgLoc5Code, highestCurrentRange, PLUS_4_RANGE_MAX));
        } else {
            List<STGLocation> sortedStgLoc9Codes = stgLoc9Codes.stream()
                    .sorted(Comparator.comparing(STGLocation::getPostalRangeMin))
                    .collect(Collectors.toList());
            for (STGLocation stgLoc9code : sortedStgLoc9Codes) {
                Long minPlus4Num = getPlus4Num(stgLoc9code.getPostalRangeMin());
                Long maxPlus4Num = getPlus4Num(stgLoc9code.getPostalRangeMax());
                if (!(minPlus4Num.equals(highestCurrentRange))) {
                    resultList.add(createLocationWithPostalRange(stgLoc5Code, highestCurrentRange, minPlus4Num - 1));
                }
                highestCurrentRange = maxPlus4Num + 1;
                // The existing 9-digit location object is added itself, not a copy.
                resultList.add(stgLoc9code);
            }

            // A range ending at 9999 moves the next number to 10000, which leaves no tail gap to
            // add.
            if (highestCurrentRange <= PLUS_4_RANGE_MAX) {
                resultList.add(createLocationWithPostalRange(stgLoc5Code, highestCurrentRange, PLUS_4_RANGE_MAX));
            }
        }

        return resultList;
    }

    /**
     * Takes postal code string and returns plus 4 numeric value.
     *
     * @param postalCode
     * @return
     */
    private Long getPlus4Num(String postalCode) {
        // Returns the digits after the fifth character. For example, "123450100" gives 100.
        return Long.valueOf(postalCode.substring(POSTAL_CODE_LENGTH));
    }

    /**
     * Creates a copy of staging location and sets a range to it's postal code.
     *
     * @param location
     * @param rangeMin
     * @param rangeMax
     * @return
     */
    private STGLocation createLocationWithPostalRange(STGLocation location, Long rangeMin, Long rangeMax) {
        // The builder copy keeps every other field of the source, including its location keys,
        // until setLocationKeys runs again.
        STGLocation resultLocation = location.toBuilder().build();
        // The four digits are appended to the source's 5-digit code, so "12345" with 200 becomes
        // "123450200". A null source range leaves only the four digits.
        resultLocation.setPostalRangeMin((location.getPostalRangeMin() != null ? location.getPostalRangeMin() : "") + convertToPlus4(rangeMin));
        resultLocation.setPostalRangeMax((location.getPostalRangeMax() != null ? location.getPostalRangeMax() : "") + convertToPlus4(rangeMax));
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Creating location for postal range gap: " + location);
        return resultLocation;
    }

    /**
     * Correctly formates numbers to have 4 digit length
     *
     * @param plus4Value
     * @return
     */
    private String convertToPlus4(Long plus4Value) {
        // Zero-pads to four digits, so 7 becomes "0007".
        return String.format("%04d", plus4Value);
    }

    /**
     * Validate that all locations have a correct postal ranges. Both min and max must be present and be either postal
     * or plus 4 codes.
     *
     * @param stagingLocations
     */
    private List<STGLocation> validatePostalRanges(List<STGLocation> stagingLocations) {
        List<Integer> validLengths = Arrays.asList(POSTAL_CODE_LENGTH, PLUS_4_POSTAL_CODE_LENGTH);
        stagingLocations.forEach(stgLocation -> {
            // Min and max lengths are checked independently, so a 5-character min paired with a
            // 9-character max passes.
            if (stgLocation.getPostalRangeMin() == null
                    || !validLengths.contains(stgLocation.getPostalRangeMin().length())
                    || stgLocation.getPostalRangeMax() == null
                    || !validLengths.contains(stgLocation.getPostalRangeMax().length())) {
                throw new ExtractProcessingException(String.format("The list of staging addresses contains at least one location with invalid" +
                        " postal code ranges: %s - %s", stgLocation.getPostalRangeMin(), stgLocation.getPostalRangeMax()));
            }
        });
        return stagingLocations;
    }

    /**
     * Groups locations by their key without company and removes all non default locations from each group. If no
     * default location is found in a group, then selects the location with the lowest jurisdiction key and the oldest
     * creation date.
     *
     * @param stagingLocations
     */
    private List<STGLocation> removeNonPreferredLocations(List<STGLocation> stagingLocations) {
        // groupingBy never produces an empty group, so reduceLocations always receives at least
        // one location.
        Map<String, List<STGLocation>> attributesToLocations = stagingLocations.stream().collect(Collectors.groupingBy(STGLocation::getLocKeyWithoutComp));
        return attributesToLocations.values().stream()
                .map(this::reduceLocations)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Removes non default locations from the list, or selects the one with the lowest jurisdiction key and the oldest
     * creation date if none is default
     *
     * @param locations
     * @return
     */
    private List<STGLocation> reduceLocations(List<STGLocation> locations) {
        List<STGLocation> reducedList = locations;
        // A group with a single location is returned unchanged, even when that location is not
        // default.
        if (locations.size() > 1) {
            reducedList = locations.stream().peek(location -> {
                if (!Boolean.TRUE.equals(location.getIsDefault())) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, "Removing non preferred location: " + location);
                }
            }).filter(location -> Boolean.TRUE.equals(location.getIsDefault())).collect(Collectors.toList());
        }
        // When a group has no default location, exactly one location is kept: the lowest
        // jurisdiction NKey, with the earliest creation date breaking ties.
        return reducedList.isEmpty() ? Lists.newArrayList(locations.stream()
                .min(Comparator.comparing(STGLocation::getJurisdictionNKey).thenComparing(STGLocation::getCreationDate))
                .orElseThrow(() -> new IllegalStateException("Shouldn't happen: No location found in list of duplicates by key")))
                : reducedList;
    }

    /**
     * Creates a list of brand new locations.
     *
     * @param extractConfiguration
     * @param jurisdictionLocations
     * @param batchId
     * @param contentVersion
     * @return
     */
    private List<STGLocation> getNewLocations(ExtractConfiguration extractConfiguration,
                                              List<SRCJurisdictionLocation> jurisdictionLocations, Long batchId, Long contentVersion) {
        return jurisdictionLocations.stream()
                .map(jl -> createStagingLocation(jl, extractConfiguration, batchId, false, contentVersion))
                .collect(Collectors.toList());
    }

    /**
     * Accepts a Jurisdiction Location instance and creates a Staging Location Instance.
     *
     * @param jurLocation
     * @param extractConfiguration
     * @param batchId
     * @param includeOverride
     * @param contentVersion
     * @return
     */
    @Override
    public STGLocation createStagingLocation(SRCJurisdictionLocation jurLocation, ExtractConfiguration extractConfiguration, Long batchId,
                                             boolean includeOverride, Long contentVersion) {
        CFGExtract extractRoot = extractConfiguration.getExtract();
        STGLocation stgLocation = new STGLocation();
        // This key and NKey are copied from the jurisdiction location. getEligibleLocations later
        // overwrites them through setLocationKeys.
        stgLocation.setLocationKey(jurLocation.getJurisdictionLocationKey());
        stgLocation.setLocationNKey(jurLocation.getJurisdictionLocationNKey());
        stgLocation.setExtractId(extractConfiguration.getExtractId());
        stgLocation.setBatchId(batchId);
        stgLocation.setCompanyKey(jurLocation.getCompanyKey());
        stgLocation.setCompanyNKey(jurLocation.getCompanyNKey());
        stgLocation.setJurisdictionNKey(jurLocation.getJurisdictionNKey());
        stgLocation.setCountry(jurLocation.getCountryName());

        stgLocation.setCountry2Char(jurLocation.getCountry2Char());
        stgLocation.setCountry3Char(jurLocation.getCountry3Char());
        stgLocation.setCountryFips(jurLocation.getCountryFips());
        stgLocation.setCountryIso(jurLocation.getCountryIso());
        stgLocation.setContentVersion(contentVersion);
        stgLocation.setActivityCode(ActivityCode.INSERT);


        // The override flag copies every level regardless of the extract's include flags.
        if (Boolean.TRUE.equals(extractRoot.getIncludeProvince()) || Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setProvince(jurLocation.getProvinceName());
            stgLocation.setProvince2Char(jurLocation.getProvince2Char());
            stgLocation.setProvince3Char(jurLocation.getProvince3Char());
            stgLocation.setProvinceFips(jurLocation.getProvinceFips());
            stgLocation.setProvinceIso(jurLocation.getProvinceIso());
        }
        if (Boolean.TRUE.equals(extractRoot.getIncludeDistrict()) || Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setDistrict(jurLocation.getDistrictName());
            stgLocation.setDistrict2Char(jurLocation.getDistrict2Char());
            stgLocation.setDistrict3Char(jurLocation.getDistrict3Char());
            stgLocation.setDistrictFips(jurLocation.getDistrictFips());
            stgLocation.setDistrictIso(jurLocation.getDistrictIso());
        }
        if (Boolean.TRUE.equals(extractRoot.getIncludeState()) || Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setState(jurLocation.getStateName());
            stgLocation.setState2Char(jurLocation.getState2Char());
            stgLocation.setState3Char(jurLocation.getState3Char());
            stgLocation.setStateFips(jurLocation.getStateFips());
            stgLocation.setStateIso(jurLocation.getStateIso());
        }
        if (Boolean.TRUE.equals(extractRoot.getIncludeCounty()) || Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setCounty(jurLocation.getCountyName());
            stgLocation.setCounty2Char(jurLocation.getCounty2Char());
            stgLocation.setCounty3Char(jurLocation.getCounty3Char());
            stgLocation.setCountyFips(jurLocation.getCountyFips());
            stgLocation.setCountyIso(jurLocation.getCountyIso());
        }
        if (Boolean.TRUE.equals(extractRoot.getIncludeCity()) || Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setCity(jurLocation.getCityName());
            stgLocation.setCity2Char(jurLocation.getCity2Char());
            stgLocation.setCity3Char(jurLocation.getCity3Char());
            stgLocation.setCityFips(jurLocation.getCityFips());
            stgLocation.setCityIso(jurLocation.getCityIso());
        }
        if (Boolean.TRUE.equals(extractRoot.getIncludePostal()) || Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setPostal(jurLocation.getPostalName());
            stgLocation.setPostal2Char(jurLocation.getPostal2Char());
            stgLocation.setPostal3Char(jurLocation.getPostal3Char());
            stgLocation.setPostalFips(jurLocation.getPostalFips());
            stgLocation.setPostalIso(jurLocation.getPostalIso());
        }
        if (Boolean.TRUE.equals(extractRoot.getIncludePostal4()) || Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setPostal4(jurLocation.getPostal4Name());
            stgLocation.setPostal42Char(jurLocation.getPostal42Char());
            stgLocation.setPostal43Char(jurLocation.getPostal43Char());
            stgLocation.setPostal4Fips(jurLocation.getPostal4Fips());
            stgLocation.setPostal4Iso(jurLocation.getPostal4Iso());
        }

        // This default flag is what reduceLocations uses to choose between locations with the same
        // key.
        stgLocation.setIsDefault(jurLocation.getDefaultFlag());
        stgLocation.setCreationDate(jurLocation.getCreationDate());
        stgLocation.setLastUpdateDate(jurLocation.getLastUpdateDate());
        stgLocation.setTaxParentJurLocKey(jurLocation.getTaxParentJurLocKey());
        // In ranges mode the postal code moves into range min and max and the postal field is
        // cleared. The override flag turns this off.
        if (Boolean.TRUE.equals(extractRoot.getIncludeRanges()) && !Boolean.TRUE.equals(includeOverride)) {
            stgLocation.setPostal(null);
            stgLocation.setPostalRangeMin(jurLocation.getPostalName());
            stgLocation.setPostalRangeMax(jurLocation.getPostalName());
            // When plus-4 is included and the source has a postal4 name, the plus-4 range bounds
            // are appended to the 5-digit code, giving 9-character values. The postal4 field is
            // cleared because the range now carries it.
            if (Boolean.TRUE.equals(extractRoot.getIncludePostal4()) && jurLocation.getPostal4Name() != null) {
                stgLocation.setPostal4(null);
                stgLocation.setPostalRangeMin((null != stgLocation.getPostalRangeMin() ? stgLocation.getPostalRangeMin() : "")
                        + convertToPlus4(jurLocation.getPostal4RangeMin()));
                stgLocation.setPostalRangeMax((null != stgLocation.getPostalRangeMax() ? stgLocation.getPostalRangeMax() : "")
                        + convertToPlus4(jurLocation.getPostal4RangeMax()));
            }
        }

        return stgLocation;
    }

    /**
     * Deletes all staging locations related to the given extract id
     *
     * @param extractId
     */
    @Override
    public void deleteAllStagingData(Long extractId) {
        stgLocationDao.deleteAllByExtractId(extractId);
    }

    /**
     * Deletes all previous content staging locations related to the given extract id
     *
     * @param contentVersion
     * @param extractId
     */
    @Override
    public void deletePreviousContent(Long contentVersion, Long extractId) {
        stgLocationDao.deleteOldContent(contentVersion, extractId);
    }

    /**
     * Deletes all staging locations related to the given extract id and content version
     *
     * @param extractId
     * @param contentVersion
     */
    @Override
    public void deleteStagingData(Long extractId, Long contentVersion) {
        stgLocationDao.deleteStagingData(extractId, contentVersion);
    }
}
