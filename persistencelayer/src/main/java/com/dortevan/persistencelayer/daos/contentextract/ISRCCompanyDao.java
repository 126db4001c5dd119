/*
 * Spring Data JPA repository returning a company as its latest non-deleted version up to a batch,
 * with a bulk delete by batch.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCCompany;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Optional;

public interface ISRCCompanyDao extends JpaRepository<SRCCompany, Long> {

    /**
     * Results are kept in the companies cache under both arguments, so a later change to a batch's
     * rows is not seen for a pair already cached. Several rows of one key in the same batch make
     * the Optional lookup throw.
     */
    @Cacheable("companies")
    @Query("select c from SRCCompany c where c.companyKey = :companyKey"
            + " and c.batchId = (select max(x.batchId) from SRCCompany x"
            + " where x.companyKey = c.companyKey and x.batchId <= :batchId)"
            + " and (c.activityCode is null or c.activityCode <> 'DELETE')")
    Optional<SRCCompany> getCurrentCompany(@Param("batchId") Long batchId, @Param("companyKey") String companyKey);

    /**
     * Removes the batch's rows in one statement without touching loaded entities or the companies
     * cache.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCCompany e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
