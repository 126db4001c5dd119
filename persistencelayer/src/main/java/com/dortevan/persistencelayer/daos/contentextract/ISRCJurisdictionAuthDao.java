/*
 * Spring Data JPA repository for SRCJurisdictionAuthority versions stored per batch: current links
 * of one jurisdiction, and bulk removal of a batch.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCJurisdictionAuthority;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface ISRCJurisdictionAuthDao extends JpaRepository<SRCJurisdictionAuthority, Long> {

    /**
     * The subquery takes the newest version of each jurisdictionAuthorityNKey at or below the
     * batch before the jurisdiction filter applies. An older row that still names this
     * jurisdiction is therefore ignored once a newer version exists.
     */
    @Query("select a from SRCJurisdictionAuthority a where a.jurisdictionNKey = :jurisdictionNKey"
            + " and a.batchId = (select max(x.batchId) from SRCJurisdictionAuthority x"
            + " where x.jurisdictionAuthorityNKey = a.jurisdictionAuthorityNKey and x.batchId <= :batchId)"
            + " and (a.activityCode is null or a.activityCode <> 'DELETE')")
    List<SRCJurisdictionAuthority> getLatestJurisdictionAuthorities(@Param("batchId") Long batchId,
                                                                    @Param("jurisdictionNKey") Long jurisdictionNKey);

    /**
     * Deletes every row carrying the batchId in one statement.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCJurisdictionAuthority e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
