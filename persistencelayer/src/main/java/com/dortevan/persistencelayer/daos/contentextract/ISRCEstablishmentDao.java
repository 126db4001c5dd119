/*
 * Spring Data JPA repository for per-batch SRCEstablishment versions, with one ordered lookup and
 * a bulk delete by batch.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCEstablishment;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The lookup keeps the latest version of each establishmentKey up to the batch and drops keys
 * whose latest version is a DELETE. A row counts when it names the given authorityKey, or when it
 * has no authorityKey and its authorityType is the given one or null. With authorityKey A and type
 * T, a row with key B is left out, and a keyless row of type T or with no type is kept. The row
 * must also end no earlier than contentBeginDate or have no end, and results are sorted by
 * startDate.
 */
public interface ISRCEstablishmentDao extends JpaRepository<SRCEstablishment, Long> {

    /** Rows of this authority key, of this authority type without a key, and zone-wide rows. */
    @Query("select e from SRCEstablishment e where e.taxParentJurLocKey = :taxParentJurLocKey and e.companyKey = :companyKey"
            + " and (e.authorityKey = :authorityKey"
            + " or (e.authorityKey is null and (e.authorityType = :authorityType or e.authorityType is null)))"
            + " and (e.endDate is null or e.endDate >= :contentBeginDate)"
            + " and e.batchId = (select max(x.batchId) from SRCEstablishment x"
            + " where x.establishmentKey = e.establishmentKey and x.batchId <= :batchId)"
            + " and (e.activityCode is null or e.activityCode <> 'DELETE')"
            + " order by e.startDate")
    List<SRCEstablishment> getOrderedLatestEstablishments(@Param("batchId") Long batchId,
                                                          @Param("taxParentJurLocKey") String taxParentJurLocKey,
                                                          @Param("companyKey") String companyKey,
                                                          @Param("authorityType") String authorityType,
                                                          @Param("authorityKey") String authorityKey,
                                                          @Param("contentBeginDate") LocalDateTime contentBeginDate);

    /**
     * Bulk delete by batchId; entities already loaded are not refreshed.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCEstablishment e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
