/*
 * JUnit 4 integration tests that run on a Spring Boot context without a web environment and call
 * the staging and execution DAOs directly. Each test builds its own rows through small helpers and
 * compares the rows left as sorted sets of extractId:contentVersion strings. The tests check the
 * argument order of deleteStagingData, that treatment deletes take their tiers with them, and how
 * the next content version is found.
 */
package com.dortevan.persistencelayer.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortevan.persistencelayer.daos.contentextract.ISTGExecutionDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGJurisdictionDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentGroupDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentTierDao;
import com.dortevan.persistencelayer.entities.STGExecution;
import com.dortevan.persistencelayer.entities.STGJurisdiction;
import com.dortevan.persistencelayer.entities.STGTreatment;
import com.dortevan.persistencelayer.entities.STGTreatmentGroup;
import com.dortevan.persistencelayer.entities.STGTreatmentTier;
import com.dortevan.persistencelayer.entities.util.StatusValue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Staging deletes and the next content version. The other test classes share the context and so the
 * database: each test starts on emptied tables. No test transaction: every DAO method runs in its
 * own, as in the service.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
public class StagingAndConfigDaosTest {

    @Autowired private ISTGExecutionDao executionDao;
    @Autowired private ISTGJurisdictionDao jurisdictionDao;
    @Autowired private ISTGTreatmentGroupDao treatmentGroupDao;
    @Autowired private ISTGTreatmentDao treatmentDao;
    @Autowired private ISTGTreatmentTierDao treatmentTierDao;

    @Before
    public void cleanUp() {
        // Typed as JpaRepository<?, Long> so that all five share one deleteAllInBatch call, which
        // is a single bulk delete per table that loads no entities; tiers are emptied before
        // treatments.
        Arrays.<JpaRepository<?, Long>>asList(executionDao, jurisdictionDao, treatmentGroupDao, treatmentTierDao,
                treatmentDao).forEach(JpaRepository::deleteAllInBatch);
    }

    @Test
    public void deleteStagingDataTakesItsArgumentsInEachDaosOrder() {
        // Each pair is saved both ways, as extract 10 version 2 and extract 2 version 10, so a
        // delete that read its arguments in the wrong order would remove the other row.
        for (final long[] pair : new long[][] {{10L, 2L}, {2L, 10L}}) {
            treatmentGroupDao.save(STGTreatmentGroup.builder().extractId(pair[0]).contentVersion(pair[1]).build());
            final STGJurisdiction jurisdiction = new STGJurisdiction();
            jurisdiction.setExtractId(pair[0]);
            jurisdiction.setContentVersion(pair[1]);
            jurisdictionDao.save(jurisdiction);
        }

        // The group DAO takes the content version first: (2, 10) removes extract 10 version 2 and
        // leaves 2:10. The jurisdiction DAO below takes the extract first, so (10, 2) removes the
        // same row.
        treatmentGroupDao.deleteStagingData(2L, 10L);
        jurisdictionDao.deleteStagingData(10L, 2L);

        assertEquals(set("2:10"), rows(treatmentGroupDao.findAll(), g -> g.getExtractId() + ":" + g.getContentVersion()));
        assertEquals(set("2:10"), rows(jurisdictionDao.findAll(), j -> j.getExtractId() + ":" + j.getContentVersion()));
    }

    @Test
    public void treatmentDeletesRemoveTheTiersOfTheirTreatments() {
        treatment(10L, 1L);
        treatment(10L, 2L);
        treatment(10L, 3L);
        treatment(11L, 1L);

        // Four treatments with one tier each. After these two deletes extract 10 keeps only
        // version 2 and extract 11 is untouched; the two tiers left show that the removed
        // treatments' tiers went too.
        treatmentDao.deleteOldContent(2L, 10L);
        treatmentDao.deleteStagingData(10L, 3L);
        assertEquals(set("10:2", "11:1"), rows(treatmentDao.findAll(), t -> t.getExtractId() + ":" + t.getContentVersion()));
        assertEquals(2, treatmentTierDao.count());

        // Tiers go first, while extract 11's treatment still exists; a tier has no extractId of
        // its own, only its treatment's id.
        treatmentTierDao.deleteAllByExtractId(11L);
        treatmentDao.deleteAllByExtractId(11L);
        assertEquals(set("10:2"), rows(treatmentDao.findAll(), t -> t.getExtractId() + ":" + t.getContentVersion()));
        assertEquals(1, treatmentTierDao.count());
    }

    @Test
    public void nextContentVersionFollowsTheExtractsHighest() {
        // With no execution for extract 10 yet, the result is an empty Optional rather than a
        // first version.
        assertFalse(executionDao.findNextContentVersion(10L).isPresent());
        execution(10L, 1L, StatusValue.COMPLETE);
        execution(10L, 3L, StatusValue.ERROR);
        execution(11L, 7L, StatusValue.COMPLETE);

        // The result is the highest of extract 10's versions, 3, plus one, even though that run is
        // in ERROR; extract 11's version 7 is not counted.
        assertEquals(Long.valueOf(4L), executionDao.findNextContentVersion(10L).get());
    }

    /**
     * A TreeSet makes the comparison order-free, and duplicate strings collapse into one.
     */
    private static <T> Set<String> rows(final List<T> rows, final Function<T, String> key) {
        return rows.stream().map(key).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> set(final String... keys) {
        return new TreeSet<>(Arrays.asList(keys));
    }

    private void execution(final Long extractId, final Long contentVersion, final StatusValue status) {
        final STGExecution execution = new STGExecution();
        execution.setExtractId(extractId);
        execution.setContentVersion(contentVersion);
        execution.setStatus(status);
        executionDao.save(execution);
    }

    private void treatment(final Long extractId, final Long contentVersion) {
        // save returns the saved entity, and the tier then stores that entity's identity id as its
        // link.
        final STGTreatment treatment = treatmentDao.save(
                STGTreatment.builder().extractId(extractId).contentVersion(contentVersion).build());
        treatmentTierDao.save(STGTreatmentTier.builder().treatmentId(treatment.getTreatmentId()).build());
    }
}
