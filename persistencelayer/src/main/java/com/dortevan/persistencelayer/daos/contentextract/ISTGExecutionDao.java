/*
 * Tracks the staging execution records of extracts. It lists them, derives the next content
 * version and execution id, and finds the last complete run's batch and start. It also deletes
 * records or moves pending ones to ERROR. Status values are written as StatusValue constants
 * inside the JPQL strings, so the compiler does not check them.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.STGExecution;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

public interface ISTGExecutionDao extends JpaRepository<STGExecution, Long> {

    /**
     * Newest start date first, with the Pageable limiting the rows: page 0 of size 10 gives the
     * ten most recently started executions.
     */
    @Query("select e from STGExecution e order by e.startDate desc")
    List<STGExecution> findAllOrderedByStartDateDescending(Pageable pageable);

    /** Extract ids of executions that have no extract configuration. */
    @Query("select distinct e.extractId from STGExecution e"
            + " where not exists (select c from CFGExtract c where c.extractId = e.extractId)")
    List<Long> findAllExtractIdsWithoutAConfig();

    /** Modifiable: the caller adds to it. */
    @Query("select e.batchId from STGExecution e"
            + " where e.status = com.dortevan.persistencelayer.entities.util.StatusValue.PENDING")
    List<Long> findBatchIdsFromPendingExecutions();

    /** The execution with the latest end date, or null. */
    default STGExecution findLatestFinishedExecution() {
        // Delegates to the derived query below, which returns null when no execution has an end
        // date.
        return findFirstByEndDateIsNotNullOrderByEndDateDesc();
    }

    /**
     * A derived query: it skips executions without an end date, sorts the rest by end date
     * descending and returns only the first. Ties on end date leave the choice to the database.
     */
    STGExecution findFirstByEndDateIsNotNullOrderByEndDateDesc();

    /** The extract's pending executions other than the given one. */
    @Query("select e.stagingExecutionsId from STGExecution e where e.extractId = :extractId"
            + " and e.status = com.dortevan.persistencelayer.entities.util.StatusValue.PENDING"
            + " and e.stagingExecutionsId <> :stagingExecutionsId")
    List<Long> findPendingExecutionForExtract(@Param("extractId") Long extractId,
                                              @Param("stagingExecutionsId") Long stagingExecutionsId);

    /**
     * Highest batch id among the extract's COMPLETE executions. With none, max yields null and the
     * Optional is empty.
     */
    @Query("select max(e.batchId) from STGExecution e where e.extractId = :extractId"
            + " and e.status = com.dortevan.persistencelayer.entities.util.StatusValue.COMPLETE")
    Optional<Long> findLastSuccessfulRunRecordBatchId(@Param("extractId") Long extractId);

    /** Start date of the latest successful run: a configuration change made during that run counts at the next one. */
    @Query("select max(e.startDate) from STGExecution e where e.extractId = :extractId"
            + " and e.status = com.dortevan.persistencelayer.entities.util.StatusValue.COMPLETE")
    Optional<LocalDateTime> findLastSuccessfulRunRecordDate(@Param("extractId") Long extractId);

    /**
     * For stored versions 1, 2 and 4 the result is 5, not 3. With no executions for the extract,
     * max is null and null + 1 stays null, so the Optional is empty rather than holding 1.
     */
    @Query("select max(e.contentVersion) + 1 from STGExecution e where e.extractId = :extractId")
    Optional<Long> findNextContentVersion(@Param("extractId") Long extractId);

    /**
     * Removes every execution record of the extract regardless of status, in a single bulk
     * statement.
     */
    @Modifying
    @Transactional
    @Query("delete from STGExecution e where e.extractId = :extractId")
    void deleteAllByExtractId(@Param("extractId") Long extractId);

    /** Deletes the extract's executions of older content versions; the current version's row is kept. */
    @Modifying
    @Transactional
    @Query("delete from STGExecution e where e.extractId = :extractId and e.contentVersion < :contentVersion")
    void deleteOldContent(@Param("contentVersion") Long contentVersion, @Param("extractId") Long extractId);

    /**
     * Moves only the still-PENDING executions of the given process to ERROR and stamps their end
     * date. COMPLETE or ERROR rows of that process keep their status and end date. Matching no row
     * is not an error.
     */
    @Modifying
    @Transactional
    @Query("update STGExecution e set e.status = com.dortevan.persistencelayer.entities.util.StatusValue.ERROR,"
            + " e.endDate = :endDate where e.processId = :processId"
            + " and e.status = com.dortevan.persistencelayer.entities.util.StatusValue.PENDING")
    void setPendingStatusToError(@Param("processId") String processId, @Param("endDate") LocalDateTime endDate);

    /**
     * Uses the same max + 1 scheme across all executions: with ids 7 and 12 stored, the next is
     * 13. An empty table yields an empty Optional.
     */
    @Query("select max(e.stagingExecutionsId) + 1 from STGExecution e")
    Optional<Long> getNextExecutionId();
}
