/*
 * Spring Data JPA repository over SRCAuthorityOption rows, which are stored as one version per
 * batch. One query rebuilds the options as they stood at a given batch, and the other removes
 * every row one batch wrote.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCAuthorityOption;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Versions are keyed by authorityOptionKey: the subquery keeps, for each key, the row with the
 * highest batchId not above the requested one. A row written in batch 5 is thus still seen at
 * batch 8 unless batch 6, 7 or 8 rewrote that key. When that latest version is a DELETE, the key
 * drops out instead of falling back to an older row.
 */
public interface ISRCAuthOptionDao extends JpaRepository<SRCAuthorityOption, Long> {

    /** Latest version of each option as of the batch, not deleted, effective on or after contentBeginDate. */
    @Query("select o from SRCAuthorityOption o where o.authorityKey = :authorityKey and o.companyKey = :dataProviderKey"
            + " and o.optionName = :optionName and (o.endDate is null or o.endDate >= :contentBeginDate)"
            + " and o.batchId = (select max(x.batchId) from SRCAuthorityOption x"
            + " where x.authorityOptionKey = o.authorityOptionKey and x.batchId <= :batchId)"
            + " and (o.activityCode is null or o.activityCode <> 'DELETE')"
            + " order by o.startDate")
    List<SRCAuthorityOption> findOrderedLatestAuthOptions(@Param("batchId") Long batchId,
                                                          @Param("authorityKey") String authorityKey,
                                                          @Param("dataProviderKey") String dataProviderKey,
                                                          @Param("optionName") String optionName,
                                                          @Param("contentBeginDate") LocalDateTime contentBeginDate);

    /**
     * Bulk JPQL delete of every row tagged with the batch; it skips the persistence context, so
     * entities already loaded stay in memory.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCAuthorityOption e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
