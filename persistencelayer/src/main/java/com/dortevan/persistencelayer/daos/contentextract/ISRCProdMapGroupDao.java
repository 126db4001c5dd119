/*
 * Spring Data JPA repository finding the current SRCProdMapGroup of a company by name as of a
 * batch, and deleting a batch's rows.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCProdMapGroup;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Optional;

/**
 * The subquery takes the newest version of each productMapGroupKey up to the batch, and only then
 * are companyKey and name compared. If that version was renamed, the old name finds nothing, even
 * though older rows still carry it.
 */
public interface ISRCProdMapGroupDao extends JpaRepository<SRCProdMapGroup, Long> {

    /** The batch id comes last. */
    @Query("select g from SRCProdMapGroup g where g.companyKey = :companyKey and g.name = :name"
            + " and g.batchId = (select max(x.batchId) from SRCProdMapGroup x"
            + " where x.productMapGroupKey = g.productMapGroupKey and x.batchId <= :batchId)"
            + " and (g.activityCode is null or g.activityCode <> 'DELETE')")
    Optional<SRCProdMapGroup> findLatestProdMapGroup(@Param("companyKey") String companyKey,
                                                     @Param("name") String name,
                                                     @Param("batchId") Long batchId);

    /**
     * Deletes the batch's rows in one JPQL statement that bypasses the persistence context.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCProdMapGroup e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}
