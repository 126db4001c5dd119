/*
 * JUnit 4 integration tests of the source-row DAOs on a Spring Boot context without a web
 * environment. Each test saves rows through helpers that set only the fields the lookup under test
 * needs, calls the lookups and compares the returned natural keys as a sorted set. The keys helper
 * also fails if a lookup returns two rows for one key. After each test, every table of the eight
 * DAOs is emptied with one bulk delete.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortevan.persistencelayer.entities.SRCBatch;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCEstablishment;
import com.dortevan.persistencelayer.entities.SRCJurisdictionLocation;
import com.dortevan.persistencelayer.entities.SRCProductExempt;
import com.dortevan.persistencelayer.entities.SRCRate;
import com.dortevan.persistencelayer.entities.SRCRule;
import com.dortevan.persistencelayer.entities.SRCStore;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.LocationAttribute;
import com.dortevan.persistencelayer.entities.util.StatusValue;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Source lookups: the latest version of each natural key as of the batch, deleted keys left out.
 * No test transaction: every DAO method runs in its own, as in the service.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
public class SourceDaosTest {

    private static final LocalDateTime BEGIN = LocalDateTime.of(2020, 1, 1, 0, 0);

    @Autowired private ISRCCompanyDao companyDao;
    @Autowired private ISRCStoreDao storeDao;
    @Autowired private ISRCRateDao rateDao;
    @Autowired private ISRCRuleDao ruleDao;
    @Autowired private ISRCEstablishmentDao establishmentDao;
    @Autowired private ISRCProductExemptDao productExemptDao;
    @Autowired private ISRCJurisdictionLocDao locDao;
    @Autowired private ISRCBatchDao batchDao;

    @After
    public void cleanUp() {
        Arrays.asList(companyDao, storeDao, rateDao, ruleDao, establishmentDao, productExemptDao, locDao, batchDao)
                .forEach(dao -> dao.deleteAllInBatch());
    }

    @Test
    public void currentCompanyIsTheLatestVersionUpToTheBatchUnlessDeleted() {
        company("C1", 1L, "v1", ActivityCode.INSERT);
        company("C1", 3L, "v3", null);
        company("C2", 1L, "x", ActivityCode.INSERT);
        company("C2", 2L, "x", ActivityCode.DELETE);

        // getCurrentCompany takes the latest version whose batchId is at or below the given one.
        // At batch 2, C1's latest is batch 1's v1; at 3 it is v3, so a null activity code counts
        // as not deleted; batch 0 comes before every row.
        assertEquals("v1", companyDao.getCurrentCompany(2L, "C1").get().getName());
        assertEquals("v3", companyDao.getCurrentCompany(3L, "C1").get().getName());
        assertFalse(companyDao.getCurrentCompany(0L, "C1").isPresent());
        // C2 exists at batch 1 but not at batch 2, where its latest version is the DELETE; a null
        // key matches nothing.
        assertTrue(companyDao.getCurrentCompany(1L, "C2").isPresent());
        assertFalse(companyDao.getCurrentCompany(2L, "C2").isPresent());
        assertFalse(companyDao.getCurrentCompany(3L, null).isPresent());

        // Once batch 1's rows are removed, C1 has only its batch 3 version, which is later than
        // batch 2.
        companyDao.deleteBatch(1L);
        assertFalse(companyDao.getCurrentCompany(2L, "C1").isPresent());
    }

    @Test
    public void latestStoresLeaveOutTheGivenActivityCode() {
        store("S1", "K", 1L, ActivityCode.INSERT);
        store("S1", "K", 2L, ActivityCode.DELETE);
        store("S2", "K", 1L, ActivityCode.INSERT);
        store("S3", "OTHER", 1L, ActivityCode.INSERT);

        // The last argument is the activity code to leave out. At batch 1 S1's latest version is
        // still its INSERT; at batch 2 it is the DELETE, so S1 drops out. S3 has another company
        // key.
        assertEquals(set("S1", "S2"), keys(storeDao.findLatestStores("K", 1L, ActivityCode.DELETE), SRCStore::getStoreKey));
        assertEquals(set("S2"), keys(storeDao.findLatestStores("K", 2L, ActivityCode.DELETE), SRCStore::getStoreKey));
    }

    @Test
    public void ratesOverlapTheRangeAndLeaveOutDeletedRates() {
        // R1 covers BEGIN's year and is deleted at batch 2, R2 starts the next year with an open
        // end, and R3 ends the year before.
        rate("R1", 1L, ActivityCode.INSERT, BEGIN, LocalDateTime.of(2020, 12, 31, 0, 0));
        rate("R1", 2L, ActivityCode.DELETE, BEGIN, LocalDateTime.of(2020, 12, 31, 0, 0));
        rate("R2", 1L, ActivityCode.INSERT, LocalDateTime.of(2021, 1, 1, 0, 0), null);
        rate("R3", 1L, ActivityCode.INSERT, LocalDateTime.of(2019, 1, 1, 0, 0), LocalDateTime.of(2019, 12, 31, 0, 0));

        // At batch 1, the range from mid-year to the year's end overlaps only R1: R2 starts after
        // the range ends and R3 ended before it starts. The returned rate's tier list is null.
        final List<SRCRate> inRange = rateDao.getRates(1L, 1L, 2L, "RC", Boolean.FALSE,
                LocalDateTime.of(2020, 6, 1, 0, 0), LocalDateTime.of(2020, 12, 31, 0, 0), ActivityCode.DELETE);
        assertEquals(set("R1"), keys(inRange, SRCRate::getRateKey));
        assertEquals(null, inRange.get(0).getRateTiers());
        // At batch 2, R1's latest version is its DELETE, and the open-ended range from mid-year
        // reaches R2's start.
        assertEquals(set("R2"), keys(rateDao.getRates(2L, 1L, 2L, "RC", Boolean.FALSE,
                LocalDateTime.of(2020, 6, 1, 0, 0), null, ActivityCode.DELETE), SRCRate::getRateKey));
        // Every saved rate has the local flag FALSE, so asking for TRUE finds none.
        assertTrue(rateDao.getRates(1L, 1L, 2L, "RC", Boolean.TRUE, BEGIN, null, ActivityCode.DELETE).isEmpty());
    }

    @Test
    public void rulesOfTheListedCategoriesAndRulesWithoutCategory() {
        rule("RU1", "X:Y:Categories:A", "ST");
        rule("RU2", null, "ST");
        rule("RU3", "X:Y:Categories:B", "ST");
        rule("RU4", "X:Y:Categories:A", "OTHER");

        // Only listed categories match, so RU1 is in and RU3 is out. RU2 comes in because it has
        // no category, and RU4 is dropped by its tax type.
        assertEquals(set("RU1", "RU2"), keys(ruleDao.getRulesByList(1L, 1L, 2L, BEGIN,
                Arrays.asList("X:Y:Categories", "X:Y:Categories:A"), Boolean.FALSE, "ST"), SRCRule::getRuleKey));
    }

    @Test
    public void rangesOfAnotherAuthorityKeyOrTypeAreLeftOut() {
        // Every row starts a year before BEGIN and ends on BEGIN, except E7, which ends the day
        // before.
        establishment("E1", "A1", "T", "Z", BEGIN);
        establishment("E2", null, "T", "Z", BEGIN);
        establishment("E3", null, null, "Z", BEGIN);
        establishment("E4", "A2", "T", "Z", BEGIN);
        establishment("E5", null, "U", "Z", BEGIN);
        establishment("E6", "A1", "T", "Z2", BEGIN);
        establishment("E7", "A1", "T", "Z", BEGIN.minusDays(1));
        exempt("P1", "A1", "T");
        exempt("P2", "A2", "T");
        exempt("P3", null, null);

        // The same authority rule as RangeCandidateFactory: E1's key matches, E2 has no key but
        // the same type, and E3 has neither. E4's key differs, E5's type differs and E6's zone
        // differs; E7 ended before BEGIN, while an end on BEGIN itself still counts.
        assertEquals(set("E1", "E2", "E3"), keys(establishmentDao.getOrderedLatestEstablishments(
                1L, "Z", "C", "T", "A1", BEGIN), SRCEstablishment::getEstablishmentKey));
        assertTrue(establishmentDao.getOrderedLatestEstablishments(1L, null, "C", "T", "A1", BEGIN).isEmpty());
        // Exemptions follow the same key rule: P2's key differs, and P3 has neither key nor type.
        assertEquals(set("P1", "P3"), keys(productExemptDao.getSrcProdExemptRanges(
                1L, "CAT", "Z", "T", "A1", BEGIN), SRCProductExempt::getProductExemptKey));
    }

    @Test
    public void jurisdictionLocationsAreChosenByLevel() {
        // One country row, two state rows, a county row under CA, and a postal row under that
        // county with a city; the helper gives each row company P and the same country names and
        // codes.
        location("US", null, null, null, null);
        location("CA", "CA", null, null, null);
        location("NV", "NV", null, null, null);
        location("ORANGE", "CA", "ORANGE", null, null);
        location("92618", "CA", "ORANGE", "IRVINE", "92618");

        final int county = LocationAttribute.COUNTY.getOrder();
        // With state name CA STATE and COUNTY's order 4, the CA state and county rows come back.
        // The country row has no state, NV is another state, and the postal row is finer than
        // county.
        assertEquals(set("CA", "ORANGE"), keys(locDao.getAllCurrentJurisdictionLocsForRegion(
                1L, "UNITED STATES", "CA STATE", "P", county), SRCJurisdictionLocation::getJurisdictionLocationKey));
        // With no state name and STATE's order 1, the country row and both state rows come back;
        // the county and postal rows are too fine.
        assertEquals(set("US", "CA", "NV"), keys(locDao.getAllCurrentJurisdictionLocsForRegion(
                1L, "UNITED STATES", null, "P", LocationAttribute.STATE.getOrder()),
                SRCJurisdictionLocation::getJurisdictionLocationKey));
        // A null company key matches no row.
        assertTrue(locDao.getAllCurrentJurisdictionLocsForRegion(1L, "UNITED STATES", "CA STATE", null, county).isEmpty());
        // Of the three rows with state code CA, only the state-level row comes back.
        assertEquals("CA", locDao.getJurisdictionLocationByState(1L, "CA", "P").get().getJurisdictionLocationKey());
        assertEquals("US", locDao.getJurisdictionLocation(1L, "UNITED STATES", "P").get().getJurisdictionLocationKey());
        // US is the two-letter country code and CA the state code; only the state row comes back.
        assertEquals(set("CA"), keys(locDao.getJurisdictionLocsForLocationStep9(1L, "P", "US", null, "CA"),
                SRCJurisdictionLocation::getJurisdictionLocationKey));
        // USA is the three-letter country code, and only the postal row carries 92618.
        assertEquals(set("92618"), keys(locDao.getJurisdictionLocsForLocationStep5(1L, "P", "USA", null, "CA", "92618"),
                SRCJurisdictionLocation::getJurisdictionLocationKey));
    }

    @Test
    public void batchIdsUpToTheBatchWhateverTheirStatusAndTheLastSuccessfulBatch() {
        assertFalse(batchDao.findLastSuccessfulBatchRunBatchId().isPresent());
        batch(1L, StatusValue.COMPLETE);
        batch(2L, StatusValue.ERROR);
        batch(3L, StatusValue.COMPLETE);
        batch(4L, StatusValue.PENDING);

        // The highest COMPLETE id is 3; PENDING batch 4 and ERROR batch 2 do not count.
        assertEquals(Long.valueOf(3L), batchDao.findLastSuccessfulBatchRunBatchId().get());
        // Ids up to and including 2, in ascending order, with ERROR batch 2 included.
        assertEquals(Arrays.asList(1L, 2L), batchDao.findBatchIdsUpToInclusive(2L));
    }

    /**
     * Fails if a lookup returns the same natural key twice; the set makes the comparison
     * order-free.
     */
    private static <T> Set<String> keys(final Collection<T> rows, final Function<T, String> key) {
        final List<String> list = rows.stream().map(key).collect(Collectors.toList());
        final Set<String> set = new TreeSet<>(list);
        assertEquals("one version per key", list.size(), set.size());
        return set;
    }

    private static Set<String> set(final String... keys) {
        return new TreeSet<>(Arrays.asList(keys));
    }

    private void company(final String key, final Long batchId, final String name, final ActivityCode code) {
        final SRCCompany company = new SRCCompany();
        company.setCompanyKey(key);
        company.setBatchId(batchId);
        company.setName(name);
        company.setActivityCode(code);
        companyDao.save(company);
    }

    private void store(final String key, final String companyKey, final Long batchId, final ActivityCode code) {
        final SRCStore store = new SRCStore();
        store.setStoreKey(key);
        store.setCompanyKey(companyKey);
        store.setBatchId(batchId);
        store.setActivityCode(code);
        storeDao.save(store);
    }

    /**
     * Every rate carries company NKey 1, authority NKey 2, rate code RC and local flag FALSE,
     * which are the values the getRates calls pass.
     */
    private void rate(final String key, final Long batchId, final ActivityCode code,
                      final LocalDateTime start, final LocalDateTime end) {
        rateDao.save(SRCRate.builder().rateKey(key).batchId(batchId).activityCode(code).startDate(start).endDate(end)
                .companyNKey(1L).authorityNKey(2L).rateCode("RC").isLocal(Boolean.FALSE).build());
    }

    private void rule(final String key, final String category, final String taxType) {
        ruleDao.save(SRCRule.builder().ruleKey(key).batchId(1L).productCategoryKey(category).taxType(taxType)
                .companyNKey(1L).authorityNKey(2L).isLocal(Boolean.FALSE).ruleOrder(1L).startDate(BEGIN).build());
    }

    private void establishment(final String key, final String authorityKey, final String authorityType,
                               final String zone, final LocalDateTime end) {
        establishmentDao.save(SRCEstablishment.builder().establishmentKey(key).batchId(1L).companyKey("C")
                .taxParentJurLocKey(zone).authorityKey(authorityKey).authorityType(authorityType)
                .startDate(BEGIN.minusYears(1)).endDate(end).build());
    }

    private void exempt(final String key, final String authorityKey, final String authorityType) {
        // Category CAT, zone Z and a start on BEGIN with no end, matching the exemption lookup's
        // arguments.
        productExemptDao.save(SRCProductExempt.builder().productExemptKey(key).batchId(1L).productCategoryKey("CAT")
                .taxParentJurLocKey("Z").authorityKey(authorityKey).authorityType(authorityType).startDate(BEGIN).build());
    }

    private void location(final String key, final String state, final String county,
                                             final String city, final String postal) {
        final SRCJurisdictionLocation location = new SRCJurisdictionLocation();
        location.setJurisdictionLocationKey(key);
        location.setBatchId(1L);
        location.setCompanyKey("P");
        location.setCountryName("UNITED STATES");
        location.setCountry2Char("US");
        location.setCountry3Char("USA");
        // The state name is the code plus " STATE", so state CA is found by the name CA STATE;
        // rows with no state get null for both fields.
        location.setStateName(state == null ? null : state + " STATE");
        location.setState2Char(state);
        location.setCountyName(county);
        location.setCityName(city);
        location.setPostalName(postal);
        locDao.save(location);
    }

    private void batch(final Long id, final StatusValue status) {
        final SRCBatch batch = new SRCBatch();
        batch.setBatchId(id);
        batch.setStatus(status);
        batchDao.save(batch);
    }
}
