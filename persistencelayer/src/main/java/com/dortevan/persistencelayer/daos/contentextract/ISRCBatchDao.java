package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCBatch;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

/**
 * The inherited delete(Long) stays: it throws EmptyResultDataAccessException for a missing batch.
 */
public interface ISRCBatchDao extends JpaRepository<SRCBatch, Long> {

    @Query("select max(b.batchId) from SRCBatch b"
            + " where b.status = com.dortevan.persistencelayer.entities.util.StatusValue.COMPLETE")
    Optional<Long> findLastSuccessfulBatchRunBatchId();

    /** Every batch id up to and including the given one, whatever its status; modifiable. */
    @Query("select b.batchId from SRCBatch b where b.batchId <= :batchId order by b.batchId")
    List<Long> findBatchIdsUpToInclusive(@Param("batchId") Long batchId);
}
