/*
 * Spring Data JPA repository for SRCJurisdictionAdminAuthority versions stored per batch: list the
 * current ones for a jurisdiction, or delete a batch.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCJurisdictionAdminAuthority;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

/**
 * Unlike the jurisdiction-location queries, rows are matched on jurisdictionNKey only, with no
 * company or date filter.
 */
public interface ISRCJurisdictionAdminAuthDao extends JpaRepository<SRCJurisdictionAdminAuthority, Long> {

    /**
     * The latest version is chosen per jurisdictionAdminAuthorityNKey and then filtered by
     * jurisdiction. If that version moved to another jurisdiction, the old jurisdiction no longer
     * lists it, and a DELETE as the latest version removes the link.
     */
    @Query("select a from SRCJurisdictionAdminAuthority a where a.jurisdictionNKey = :jurisdictionNKey"
            + " and a.batchId = (select max(x.batchId) from SRCJurisdictionAdminAuthority x"
            + " where x.jurisdictionAdminAuthorityNKey = a.jurisdictionAdminAuthorityNKey and x.batchId <= :batchId)"
            + " and (a.activityCode is null or a.activityCode <> 'DELETE')")
    List<SRCJurisdictionAdminAuthority> getLatestAdminJurisdictionAuthorities(@Param("batchId") Long batchId,
                                                                              @Param("jurisdictionNKey") Long jurisdictionNKey);

    /**
     * Bulk JPQL delete of the batch's rows, outside the persistence context.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCJurisdictionAdminAuthority e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
