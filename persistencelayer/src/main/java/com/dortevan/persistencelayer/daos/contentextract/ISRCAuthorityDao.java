/*
 * Spring Data JPA repository reading the latest non-deleted SRCAuthority version as of a batch,
 * and deleting all rows of a batch.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCAuthority;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Optional;

public interface ISRCAuthorityDao extends JpaRepository<SRCAuthority, Long> {

    /**
     * Cached in authorities under a key made from both arguments; deleteBatch does not evict it.
     * The Optional is empty when the latest version is a DELETE, and more than one matching row
     * makes Spring Data throw.
     */
    @Cacheable("authorities")
    @Query("select a from SRCAuthority a where a.authorityNKey = :authorityNKey"
            + " and a.batchId = (select max(x.batchId) from SRCAuthority x"
            + " where x.authorityNKey = a.authorityNKey and x.batchId <= :batchId)"
            + " and (a.activityCode is null or a.activityCode <> 'DELETE')")
    Optional<SRCAuthority> findLatestAuthority(@Param("batchId") Long batchId,
                                               @Param("authorityNKey") Long authorityNKey);

    /**
     * Bulk delete by batchId that bypasses the persistence context and the authorities cache.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCAuthority e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
