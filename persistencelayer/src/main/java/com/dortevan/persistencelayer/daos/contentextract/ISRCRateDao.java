/*
 * Finds the rates current at a batch whose validity overlaps a date window, caching the results,
 * and drops a batch's rows.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCRate;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

/**
 * getRates keeps a rate that starts on or before endDate and ends on or after startDate. For the
 * window day 10 to day 20, a rate starting on day 15 with no end matches, and one ending on day 9
 * does not. Each rateKey gives only its newest version at or below batchId. A null activityCode
 * makes the <> test unknown for every coded row, so only rows with a null code come back. The
 * cache key covers all eight arguments.
 */
public interface ISRCRateDao extends JpaRepository<SRCRate, Long> {

    /**
     * Current rates overlapping [startDate, endDate] (a null end is open), leaving out the given activity code.
     * The cast lets PostgreSQL type a null end date, which its driver sends untyped.
     */
    @Cacheable("rates")
    @Query("select r from SRCRate r where r.companyNKey = :companyNKey and r.authorityNKey = :authorityNKey"
            + " and r.rateCode = :rateCode and r.isLocal = :isLocal"
            + " and (cast(:endDate as timestamp) is null or r.startDate <= :endDate) and (r.endDate is null or r.endDate >= :startDate)"
            + " and r.batchId = (select max(x.batchId) from SRCRate x where x.rateKey = r.rateKey and x.batchId <= :batchId)"
            + " and (r.activityCode is null or r.activityCode <> :activityCode)"
            + " order by r.startDate")
    List<SRCRate> getRates(@Param("batchId") Long batchId,
                           @Param("companyNKey") Long companyNKey,
                           @Param("authorityNKey") Long authorityNKey,
                           @Param("rateCode") String rateCode,
                           @Param("isLocal") Boolean isLocal,
                           @Param("startDate") LocalDateTime startDate,
                           @Param("endDate") LocalDateTime endDate,
                           @Param("activityCode") ActivityCode activityCode);

    /**
     * A bulk delete keyed only on batchId. It does not clear the rates cache filled by getRates.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCRate e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
