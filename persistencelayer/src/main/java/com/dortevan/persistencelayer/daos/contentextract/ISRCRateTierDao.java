/*
 * Reads the tiers of one rate as of a batch, caching the results, and drops a batch's rows.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCRateTier;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface ISRCRateTierDao extends JpaRepository<SRCRateTier, Long> {

    /**
     * Each rateTierKey contributes its newest version at or below batchId, which is dropped if its
     * code equals activityCode. A null activityCode leaves only rows with a null code. Tiers come
     * sorted by amountLow ascending, so the lowest bracket is first.
     */
    @Cacheable("ratetiers")
    @Query("select t from SRCRateTier t where t.rateKey = :rateKey"
            + " and t.batchId = (select max(x.batchId) from SRCRateTier x"
            + " where x.rateTierKey = t.rateTierKey and x.batchId <= :batchId)"
            + " and (t.activityCode is null or t.activityCode <> :activityCode)"
            + " order by t.amountLow")
    List<SRCRateTier> getRateTiers(@Param("batchId") Long batchId,
                                   @Param("rateKey") String rateKey,
                                   @Param("activityCode") ActivityCode activityCode);

    /**
     * A bulk delete of one batch; it does not touch the ratetiers cache.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCRateTier e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
