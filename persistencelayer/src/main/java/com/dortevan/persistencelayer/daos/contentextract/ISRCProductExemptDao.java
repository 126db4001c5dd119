/*
 * Looks up the product exemption ranges that apply to a category, parent jurisdiction location and
 * authority as of a batch, and drops a batch's rows.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCProductExempt;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

/**
 * A row that carries an authority key matches only by that key, never through its type. If
 * authorityKey is passed as null, the equality is unknown, so only keyless rows match. Rows that
 * ended before contentBeginDate are dropped, and rows with a null end are kept. Each
 * productExemptKey contributes only its newest version at or below batchId, and nothing at all if
 * that version is marked DELETE. Results are sorted by start date, so the earliest range comes
 * first.
 */
public interface ISRCProductExemptDao extends JpaRepository<SRCProductExempt, Long> {

    /** Exempt and non-exempt rows of this authority key, of this authority type without a key, and zone-wide rows. */
    @Query("select e from SRCProductExempt e where e.productCategoryKey = :productCategoryKey"
            + " and e.taxParentJurLocKey = :taxParentJurLocKey"
            + " and (e.authorityKey = :authorityKey"
            + " or (e.authorityKey is null and (e.authorityType = :authorityType or e.authorityType is null)))"
            + " and (e.endDate is null or e.endDate >= :contentBeginDate)"
            + " and e.batchId = (select max(x.batchId) from SRCProductExempt x"
            + " where x.productExemptKey = e.productExemptKey and x.batchId <= :batchId)"
            + " and (e.activityCode is null or e.activityCode <> 'DELETE')"
            + " order by e.startDate")
    List<SRCProductExempt> getSrcProdExemptRanges(@Param("batchId") Long batchId,
                                                  @Param("productCategoryKey") String productCategoryKey,
                                                  @Param("taxParentJurLocKey") String taxParentJurLocKey,
                                                  @Param("authorityType") String authorityType,
                                                  @Param("authorityKey") String authorityKey,
                                                  @Param("contentBeginDate") LocalDateTime contentBeginDate);

    /**
     * Removes every row of one batch in a single statement, whatever their activity codes. A batch
     * with no rows deletes nothing.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCProductExempt e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
