package com.dortevan.persistencelayer.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dortevan.persistencelayer.daos.contentextract.ISTGExecutionDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGJurisdictionDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGProductDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentGroupDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGTreatmentTierDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGExtractDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGRegionDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGRegionStateDao;
import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.CFGRegion;
import com.dortevan.persistencelayer.entities.CFGRegionState;
import com.dortevan.persistencelayer.entities.STGExecution;
import com.dortevan.persistencelayer.entities.STGJurisdiction;
import com.dortevan.persistencelayer.entities.STGProduct;
import com.dortevan.persistencelayer.entities.STGTreatment;
import com.dortevan.persistencelayer.entities.STGTreatmentGroup;
import com.dortevan.persistencelayer.entities.STGTreatmentTier;
import com.dortevan.persistencelayer.entities.util.StatusValue;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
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
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Staging deletes, execution lookups and configuration dates. No test transaction: every DAO
 * method runs in its own, as in the service.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
public class StagingAndConfigDaosTest {

    private static final LocalDateTime DAY = LocalDateTime.of(2024, 5, 1, 12, 0);

    @Autowired private ISTGExecutionDao executionDao;
    @Autowired private ISTGProductDao productDao;
    @Autowired private ISTGJurisdictionDao jurisdictionDao;
    @Autowired private ISTGTreatmentGroupDao treatmentGroupDao;
    @Autowired private ISTGTreatmentDao treatmentDao;
    @Autowired private ISTGTreatmentTierDao treatmentTierDao;
    @Autowired private ICFGExtractDao extractDao;
    @Autowired private ICFGRegionDao regionDao;
    @Autowired private ICFGRegionStateDao regionStateDao;

    @After
    public void cleanUp() {
        Arrays.<JpaRepository<?, Long>>asList(executionDao, productDao, jurisdictionDao, treatmentGroupDao,
                treatmentTierDao, treatmentDao, extractDao, regionDao, regionStateDao)
                .forEach(JpaRepository::deleteAllInBatch);
    }

    @Test
    public void deleteOldContentKeepsTheGivenVersionAndOtherExtracts() {
        product(10L, 1L);
        product(10L, 2L);
        product(11L, 1L);
        execution(10L, 1L, StatusValue.COMPLETE, null);
        execution(10L, 2L, StatusValue.PENDING, null);

        productDao.deleteOldContent(2L, 10L);
        executionDao.deleteOldContent(2L, 10L);

        assertEquals(set("10:2", "11:1"), rows(productDao.findAll(),
                p -> p.getExtractId() + ":" + p.getContentVersion()));
        assertEquals(set("10:2"), rows(executionDao.findAll(), e -> e.getExtractId() + ":" + e.getContentVersion()));
    }

    @Test
    public void deleteStagingDataTakesItsArgumentsInEachDaosOrder() {
        for (final long[] pair : new long[][] {{10L, 2L}, {2L, 10L}}) {
            treatmentGroupDao.save(STGTreatmentGroup.builder().extractId(pair[0]).contentVersion(pair[1]).build());
            final STGJurisdiction jurisdiction = new STGJurisdiction();
            jurisdiction.setExtractId(pair[0]);
            jurisdiction.setContentVersion(pair[1]);
            jurisdictionDao.save(jurisdiction);
        }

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

        treatmentDao.deleteOldContent(2L, 10L);
        treatmentDao.deleteStagingData(10L, 3L);
        assertEquals(set("10:2", "11:1"), rows(treatmentDao.findAll(), t -> t.getExtractId() + ":" + t.getContentVersion()));
        assertEquals(2, treatmentTierDao.count());

        treatmentTierDao.deleteAllByExtractId(11L);
        treatmentDao.deleteAllByExtractId(11L);
        assertEquals(set("10:2"), rows(treatmentDao.findAll(), t -> t.getExtractId() + ":" + t.getContentVersion()));
        assertEquals(1, treatmentTierDao.count());
    }

    @Test
    public void nextContentVersionAndNextExecutionId() {
        assertFalse(executionDao.findNextContentVersion(10L).isPresent());
        assertFalse(executionDao.getNextExecutionId().isPresent());
        execution(10L, 1L, StatusValue.COMPLETE, null);
        execution(10L, 3L, StatusValue.ERROR, null);
        final STGExecution last = execution(11L, 7L, StatusValue.COMPLETE, null);

        assertEquals(Long.valueOf(4L), executionDao.findNextContentVersion(10L).get());
        assertEquals(Long.valueOf(last.getStagingExecutionsId() + 1), executionDao.getNextExecutionId().get());
    }

    @Test
    public void pendingAndLastSuccessfulExecutions() {
        execution(10L, 1L, StatusValue.COMPLETE, DAY.minusDays(3));
        execution(10L, 2L, StatusValue.COMPLETE, DAY.minusDays(2));
        execution(10L, 3L, StatusValue.ERROR, DAY.minusDays(1));
        final STGExecution own = execution(10L, 4L, StatusValue.PENDING, DAY);
        final STGExecution other = execution(10L, 5L, StatusValue.PENDING, DAY);
        execution(11L, 1L, StatusValue.PENDING, DAY);

        assertEquals(Collections.singletonList(other.getStagingExecutionsId()),
                executionDao.findPendingExecutionForExtract(10L, own.getStagingExecutionsId()));
        assertEquals(Long.valueOf(102L), executionDao.findLastSuccessfulRunRecordBatchId(10L).get());
        assertEquals(DAY.minusDays(2), executionDao.findLastSuccessfulRunRecordDate(10L).get());
        assertFalse(executionDao.findLastSuccessfulRunRecordBatchId(11L).isPresent());
        assertFalse(executionDao.findLastSuccessfulRunRecordDate(11L).isPresent());
        assertEquals(Long.valueOf(103L), executionDao.findLatestFinishedExecution().getBatchId());

        final List<Long> pendingBatchIds = executionDao.findBatchIdsFromPendingExecutions();
        assertEquals(new TreeSet<>(Arrays.asList(104L, 105L, 101L)), new TreeSet<>(pendingBatchIds));
        pendingBatchIds.add(1L);
    }

    @Test
    public void extractIdsWithoutAConfigAreTheOrphans() {
        final CFGExtract extract = new CFGExtract();
        extract.setExtractId(10L);
        extractDao.save(extract);
        execution(10L, 1L, StatusValue.COMPLETE, null);
        execution(20L, 1L, StatusValue.COMPLETE, null);
        execution(20L, 2L, StatusValue.COMPLETE, null);

        assertEquals(Collections.singletonList(20L), executionDao.findAllExtractIdsWithoutAConfig());
    }

    @Test
    public void setPendingStatusToErrorChangesOnlyThisProcessesPendingExecutions() {
        final STGExecution pending = execution(10L, 1L, StatusValue.PENDING, DAY);
        pending.setProcessId("1@a");
        executionDao.save(pending);
        final STGExecution complete = execution(10L, 2L, StatusValue.COMPLETE, DAY);
        complete.setProcessId("1@a");
        complete.setEndDate(DAY);
        executionDao.save(complete);
        final STGExecution otherProcess = execution(11L, 1L, StatusValue.PENDING, DAY);
        otherProcess.setProcessId("2@b");
        executionDao.save(otherProcess);

        executionDao.setPendingStatusToError("1@a", DAY.plusHours(1));

        assertEquals(StatusValue.ERROR, executionDao.findOne(pending.getStagingExecutionsId()).getStatus());
        assertEquals(DAY.plusHours(1), executionDao.findOne(pending.getStagingExecutionsId()).getEndDate());
        assertEquals(DAY, executionDao.findOne(complete.getStagingExecutionsId()).getEndDate());
        assertEquals(StatusValue.COMPLETE, executionDao.findOne(complete.getStagingExecutionsId()).getStatus());
        assertEquals(StatusValue.PENDING, executionDao.findOne(otherProcess.getStagingExecutionsId()).getStatus());
    }

    @Test
    public void regionChildUpdateDatesAreFoundByExtractId() {
        regionState(10L, 100L, DAY);
        regionState(11L, 101L, DAY.plusDays(1));

        assertEquals(DAY, regionStateDao.findLatestUpdateDate(10L));
        assertNull(regionStateDao.findLatestUpdateDate(12L));
    }

    private static <T> Set<String> rows(final List<T> rows, final Function<T, String> key) {
        return rows.stream().map(key).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> set(final String... keys) {
        return new TreeSet<>(Arrays.asList(keys));
    }

    private void product(final Long extractId, final Long contentVersion) {
        final STGProduct product = new STGProduct();
        product.setExtractId(extractId);
        product.setContentVersion(contentVersion);
        productDao.save(product);
    }

    /** The batch id is 100 + content version. */
    private STGExecution execution(final Long extractId, final Long contentVersion, final StatusValue status,
                                   final LocalDateTime start) {
        final STGExecution execution = new STGExecution();
        execution.setExtractId(extractId);
        execution.setContentVersion(contentVersion);
        execution.setBatchId(100L + contentVersion);
        execution.setStatus(status);
        execution.setStartDate(start);
        execution.setEndDate(status == StatusValue.PENDING || start == null ? null : start.plusHours(1));
        executionDao.save(execution);
        return execution;
    }

    private void treatment(final Long extractId, final Long contentVersion) {
        final STGTreatment treatment = treatmentDao.save(
                STGTreatment.builder().extractId(extractId).contentVersion(contentVersion).build());
        treatmentTierDao.save(STGTreatmentTier.builder().treatmentId(treatment.getTreatmentId()).build());
    }

    private void regionState(final Long extractId, final Long regionId, final LocalDateTime updated) {
        final CFGRegion region = new CFGRegion();
        region.setExtractRegionId(regionId);
        region.setExtractId(extractId);
        regionDao.save(region);
        final CFGRegionState state = new CFGRegionState();
        state.setExtractRegionId(regionId);
        state.setLastUpdateDate(updated);
        regionStateDao.save(state);
    }
}
